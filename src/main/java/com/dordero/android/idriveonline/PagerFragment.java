package com.dordero.android.idriveonline;
import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.interfaces.RotateInterface;
import com.dordero.android.idriveonline.interfaces.ShowSDcardInterface;
import com.dordero.android.idriveonline.offline.OfflineActivity;
import com.dordero.android.idriveonline.offline.OfflineService;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.idriveonline.sharelist.ShareListActivity;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.CheckVersionInterface;
import com.dordero.android.idriveonline.util.CheckVersionTask;
import com.dordero.android.idriveonline.util.DownloadInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.DownloadProcessTask;
import com.dordero.android.idriveonline.util.DownloadTask;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FileInfo;
import com.dordero.android.idriveonline.util.GetStreamTokenShareTask;
import com.dordero.android.idriveonline.util.GetStreamTokenTask;
import com.dordero.android.idriveonline.util.GetTokenInterface;
import com.dordero.android.idriveonline.util.GetTokenShareInterface;
import com.dordero.android.idriveonline.util.ImageFetcher;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.MultipleDeleteTask;
import com.dordero.android.idriveonline.util.MyThreadPoolExecutor;
import com.dordero.android.idriveonline.util.OtherFileInfo;
import com.dordero.android.idriveonline.util.RotateImageTask;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.ShareTask;
import com.dordero.android.idriveonline.util.UpdateStarInterface;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.zoom.HackyViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.LinkedBlockingQueue;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

import android.app.Activity;
import java.util.concurrent.TimeUnit;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import permissions.dispatcher.PermissionUtils;
import android.content.ActivityNotFoundException;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import de.jockels.open.Environment2;
import de.jockels.open.NoSecondaryStorageException;
import java.util.List;
import com.dordero.android.idriveonline.download.DownloadService;
import com.dordero.android.idriveonline.util.ClipboardInterface;
import com.dordero.android.idriveonline.util.EmailInterface;
import androidx.core.content.FileProvider;
import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.share.ShareApi;
import com.dordero.android.idriveonline.util.ShareInfo;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import android.database.DatabaseUtils;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.interfaces.TargetFragmentInterface;
import com.dordero.android.idriveonline.twitter.TwitterPostDialog;
import com.dordero.android.idriveonline.util.FolderDetailsTask;
import com.dordero.android.idriveonline.util.SendNotificationTask;
import android.os.Environment;
import android.content.ContentValues;
import com.dordero.android.idriveonline.offline.OfflineInfoDB;
import com.dordero.android.idriveonline.util.FavInfoDB;
import com.dordero.android.idriveonline.util.FileInfoDB;
import com.dordero.android.idriveonline.util.SearchInfoDB;
import com.dordero.android.idriveonline.util.SyncFileInfoDB;
import com.dordero.android.idriveonline.util.ThumbnailManipulator;
import java.util.TimerTask;
import android.view.Gravity;
import android.widget.Button;
import androidx.annotation.NonNull;
import org.apache.commons.lang3.ArrayUtils;
import android.os.Parcelable;
import androidx.viewpager.widget.PagerAdapter;

/**
 * Displays files in detail view.
 */
public class PagerFragment extends Fragment implements
		 ViewPager.OnPageChangeListener, View.OnClickListener, MultipleDeleteInterFace, CommonShareInterface, ExportDialogFragment.ExportInterface, TwitterAuthenticateTask.TwitterAuthenticateTaskInterface, TweetTask.TweetTaskInterface, TwitterWebviewFragment.TwitterCallBackInterface, DownloadInterface, ShareSettingInterface, CheckVersionInterface, GetTokenInterface, FileVersionListingFragment.FileVersionClickListener, RotateInterface, ShowSDcardInterface, DownloadProcessInterface, PhotoViewAttacher.OnPhotoTapListener, GetTokenShareInterface, View.OnLongClickListener {

	/**
	 * Implemented by the host activity. onClick calls hideFragment for the hide button, then shows
	 * the right arrow when it returns true and the left arrow when it returns false.
	 */
	public interface SetHideFragment {
		boolean hideFragment();
	}
	
	/**
	 * Implemented by the host activity. onClick passes the current category when the thumbnail
	 * button is tapped while online.
	 */
	public interface LaunchThumbnailFragment {
		void launchThumbnailFragment(String category);
	}
	
	/**
	 * Implemented by the host activity. removePager is called in dual-pane mode when the last
	 * entry has been deleted or taken out of offline, and by setUpViewsForPager when the position
	 * lies outside the list.
	 */
	public interface LauncBrandingFragment{
		void removePager();
	}
	
	/**
	 * Implemented by the host activity to refresh its list pane. This class passes "star" after a
	 * failed star update and an empty string after deletes, offline changes and successful
	 * restores.
	 */
	public interface UpdateListView{
		void updateListview(String category);
	}

	/**
	 * Implemented by the host activity. It is called after an offline toggle in dual-pane mode
	 * outside the offline categories, and after a rotation completes.
	 */
	public interface UpdateListAdapterInterface {
		void updateListAdapter();
	}

	// A callback to inform the activity current selected position
	public interface OnImageSelectedListener1 {
		/**
		 * onPageSelected calls this in dual-pane mode on any API level but 13. It passes, in
		 * order, the position, the folder path ending in a slash, the file name, the entry's
		 * fileID and the full path.
		 */
		void onImageSelected(Integer action, String filepath, String filename, String filelast_modofied, String from_sync);
	}
	
	// FacebookSDK
	private CallbackManager callbackManager = null;
	/**
	 * Built in onCreate with shareCallback registered. showFBPostDialog shows link content with it
	 * whenever canPresentShareDialog is true.
	 */
	private ShareDialog shareDialog = null;
	/**
	 * Set once in onCreate from ShareDialog.canShow for link content and not rechecked. When it is
	 * false, showFBPostDialog posts through ShareApi instead, and only with a current profile and
	 * the publish_actions permission.
	 */
	private boolean canPresentShareDialog;
	private boolean canPresentShareDialogWithPhotos;
	/**
	 * Text of the last tweet, with every space-newline pair turned into a single space.
	 * onTweetTaskCompleted quotes it when the status is "retweet".
	 */
	private String toTweet;
	/**
	 * Last tweet task started by tweet; onTweetTaskCompleted reads its result.
	 */
	private TweetTask tweetTask;
	/**
	 * Twitter authentication task, started by authenticateWithTwitter when no user_token is
	 * stored.
	 */
	TwitterAuthenticateTask task;

	/**
	 * Which share action is running. copyPublicLink, emailLink, postOnWall, postOnFriendWall and
	 * twtMesg set it. It switches to POST_ON_WALL when the chosen app's name contains "facebook".
	 * onShareTaskCompleted reads it to decide what to do with the link.
	 */
	ShareType shareType;
	/**
	 * Most recent share task. onShareTaskCompleted reads its result, link, sync flag and device
	 * id, so a share started before an earlier one completes replaces the task those reads see.
	 */
	ShareTask shareTask;
	/**
	 * Stream token task for files in the user's own account; its result arrives in streamingFile.
	 */
	private GetStreamTokenTask getTokenTask;
	/**
	 * Stream token task for sharelist files; its result arrives in streamingShareFile.
	 */
	private GetStreamTokenShareTask getStreamTokenShareTask;
	/**
	 * Version check task, started by Streaming when an audio file already has a readable local
	 * copy.
	 */
	private CheckVersionTask versionTask;
	/**
	 * Local copy of the audio file as found by Streaming. When it is null or unreadable, a stream
	 * token is requested instead.
	 */
	private File toBeDisplayed;
	/**
	 * Reassigned by every instantiateItem call. It holds the PhotoView of the page created last,
	 * which may be a neighbour of the visible page.
	 */
	private PhotoView imageView;
	/**
	 * Intent returned by the chooser in doSomethingWithReceivedIntent. Export and open paths
	 * attach the file's content URI to it and start it, and the email share hands its component to
	 * the mail helper.
	 */
	Intent imageReturnedIntent;
	Set<String> pref_isfromsync;
	/**
	 * Set in onServiceConnected and null until the first bind completes. toggleOffline calls it to
	 * queue offline downloads.
	 */
	OfflineService mOfflineService;
	/**
	 * Server-side device id from the arguments. Downloads, deletes and streaming use it for the
	 * current file, and it is the fallback when list entries are absent.
	 */
	private String deviceServerID;

	/**
	 * Application context captured in onAttach. Toasts and preference reads in task callbacks use
	 * it.
	 */
	private Context mContext = null;
	// End FacebookSDK
	private String strComponentSelectedName = "";
	/**
	 * Root view from onCreateView, inflated from either the pager layout or the other-files
	 * layout. Both setUp methods find every view through it.
	 */
	private View oView = null;
	/**
	 * Pager counter. position 2 in a 10-entry list shows 3, then the "of" string, then 10.
	 */
	private TextView countView = null;
	/**
	 * Pager bound to MyPagerAdapter; it stays null on the details screen.
	 */
	HackyViewPager viewPager = null;
	
	/**
	 * Five core and five maximum threads over myLinkedBlockingQueue, with idle threads ending
	 * after 100 seconds. Created in setUpViewsForPager.
	 */
	MyThreadPoolExecutor myThreadPoolExecutor = null;
	
	ArrayList<FileInfo> imageDownLoadErrorList = new ArrayList<FileInfo>();

	/**
	 * Password of the primary account from preferences; setUpViewsForPager replaces it with the
	 * sync password for the sync category.
	 */
	String strPassword = "";
	/**
	 * Stored private key, decrypted in setUpViewsForPager when it is not empty. instantiateItem
	 * appends it to the thumbnail URLs of sharelist files shared with this user.
	 */
	private String strEncPass = "";
	/**
	 * Adapter of the pager. getItemPosition answers POSITION_NONE for every page, so each
	 * notifyDataSetChanged throws all pages away and instantiates them again.
	 */
	private MyPagerAdapter myPagerAdapter = null;
	/**
	 * Index of the current entry in filenameList, or in the offline list without thumbnails. -1
	 * marks a single file opened outside any list; strFileName, strFilePath and
	 * strSelectedDrivePath then describe that file.
	 */
	private int position = 0;
	/**
	 * List for the category taken from ArrayListContainer; removals in toggleOffline and the
	 * delete callback go through this reference. It is null on the details screen, and many
	 * methods use that to choose between selectedFile and selectedOtherFile.
	 */
	private ArrayList<FileInfo> filenameList = null;
	/**
	 * Shallow clone of filenameList taken before any removal. indexOf on it gives an entry's
	 * original index, which is recorded in the offline-removed and deleted index lists.
	 */
	private ArrayList<FileInfo> filenameList_copy = null;
	/**
	 * Preference file read in onCreateView; it holds credentials, server names and the syncEnabled
	 * value.
	 */
	private SharedPreferences settings = null;
	private LinkedBlockingQueue<Runnable> myLinkedBlockingQueue = null;

	/**
	 * Account name and server for the current category; setUpViewsForPager swaps in the sync
	 * account and server for the sync category.
	 */
	String strUsername = "";
	String strServerName = "";

	/**
	 * Entry shown in the pager. setUpViewsForPager and onPageSelected set it, and it stays null on
	 * the details screen.
	 */
	public FileInfo selectedFile = null;
	/**
	 * Offline entry shown on the details screen. setUpViewsForOtherFiles sets it, and only for
	 * offline categories.
	 */
	public OtherFileInfo selectedOtherFile = null;
	
	/**
	 * Source list of the file. offline is matched with startsWith everywhere; sharelist is matched
	 * with startsWith in some places and equalsIgnoreCase in others. The remaining values are
	 * compared whole, ignoring case.
	 */
	private String category = null;
	
	/**
	 * Callback for star updates. Success needs no redraw. Failure redraws the pager when a list
	 * entry is shown and refreshes the dual-pane list with the star category.
	 */
	UpdateStarInterface updateStarCallback = new UpdateStarInterface() {
		
		@Override
		public void onSuccess(String status, String[] messages) {
		
			
		}
		
		@Override
		public void onFailure(String status, String[] messages) {
		
			// A single file has no pager pages to redraw, so only the list pane is refreshed.
			if(position==-1) {
				if(isDualPane)
					oUpdateListView.updateListview("star");	
			}
			else {
				myPagerAdapter.notifyDataSetChanged();
				if(isDualPane)
					oUpdateListView.updateListview("star");
			}
		}
	};

	private OnImageSelectedListener1 oImageSelectedListener1 = null;

	private SetHideFragment oSetHideFragment = null;
	private LaunchThumbnailFragment oLaunchThumbnailFragment = null;
	private UpdateListView oUpdateListView = null;
	/**
	 * Footer holding the action buttons; hideBottomBar and showBottomBar change its visibility.
	 */
	private View bottomBar = null;
	 /**
	  * Pager header with counter and file name; it is hidden and shown together with bottomBar, in
	  * pager mode only.
	  */
	 View topBar = null;
	private ImageView Delete_button = null;
	private ImageView Share_button = null;
	private ImageView Save_button = null;
	private ImageView Export_button = null;
	private ImageView Thumbnail_button = null;
	private ImageView Offline_button = null;
	private ImageView Open_button = null;
	/**
	 * Visible only in dual-pane mode; its tap asks the host to hide or restore the list pane.
	 */
	private ImageButton hidefragmentButton = null;
	
	/**
	 * File name label. In pager mode it is the title over the pager; on the details screen it is
	 * the filedata label.
	 */
	public TextView textFileName = null;
	/**
	 * Two-pane flag from the arguments. When the shown list empties, it decides between removing
	 * the pager through the host and finishing the activity.
	 */
	private boolean isDualPane = false;
	
	 private LauncBrandingFragment launchBrandingFrag = null;
	
	private UpdateListAdapterInterface updatelistInterface = null;

	/**
	 * Delete task created by multipleDelete; onTaskMultipleDeleteCompleted reads its result.
	 */
	private MultipleDeleteTask omultipleDeleteTask = null;
	/**
	 * Server folder of the current file, from the arguments. For sharelist files onCreateView
	 * replaces it with the share reference path.
	 */
	private String strSelectedDrivePath="";
	String strSelectedDriveName="";
	/**
	 * True when the sharelist file was shared by this user. It selects credentials and URLs for
	 * sharelist thumbnails, streaming, save and download.
	 */
	private boolean isFromSharedByMe;
	/**
	 * True while an export is under way. export and exportFile set it, the share entry points and
	 * onDownloadTaskCompleted clear it, and doSomethingWithReceivedIntent reads it to choose
	 * between exporting the file and sharing a link.
	 */
	public boolean isExportCalled = false;
	/**
	 * Last-modified label of the details screen; it is filled but kept hidden.
	 */
	private TextView filelmd_textView = null;
	private ImageView fileicon_imageview = null;
	/**
	 * Download progress bar. On the details screen it belongs to that layout; in pager mode every
	 * instantiateItem replaces it with the bar of the page created last.
	 */
	private ProgressBar progressBar = null;

	private FragmentActivity oActivity=null;

	/**
	 * True only while onShareTaskCompleted runs.
	 */
	public Boolean isfacebookshare = false ; 
	
	/**
	 * Restore task started by showSDCardDialog; its outcome arrives in onDownloadProcessCompleted.
	 */
	public DownloadProcessTask downloadProcesstask = null;

	/**
	 * Copy of the syncEnabled preference, refreshed by the URL builders and by streamingFile.
	 */
	public String strSyncEnabled="";

	/**
	 * Last MyDialogFragment shown by showDialog; setProgress writes to its progress bar in pager
	 * mode.
	 */
	private MyDialogFragment newFragment = null;

	/**
	 * Folder and name of the file being exported or opened. doSomethingWithReceivedIntent and
	 * callOpenFile set them, and onDownloadTaskCompleted reads them back when the download ends.
	 */
	private String exportPath = "";
	private String exportFileName = "";
	/**
	 * Sync flag of the file being exported or opened, set together with exportPath.
	 */
	private String export_fromSync = "";
	/**
	 * Sync flag of the file being restored, set in showSDCardDialog.
	 */
	private String save_fromSync = "";

		/**
		 * Last value passed to setProgress.
		 */
		int progress = 0;

		/**
		 * File name, full path and last-modified date from the arguments. setUpViewsForPager sets
		 * strFileName to the entry at the starting position; onPageSelected leaves it unchanged.
		 */
		public String strFileName = "";
	public String strFilePath = "";
	public String strFileLMD = "";

	/**
	 * Sync flag passed to most lookups: "1" for files on the sync server, "0" or the entry's flag
	 * otherwise. onPageSelected updates it only for offline categories.
	 */
	public String strIsfromsync = "0";

	/**
	 * True when the pager layout was inflated. Download callbacks use it to choose between the
	 * chooser intent with a progress dialog and the details screen's own bar.
	 */
	public boolean isPagerView=false;
	
	ArrayList<ArrayList<String>> listFilePath = null; 
	
	/**
	 * Download started for an export, an open or the streaming fallback. onDestroyView cancels it,
	 * and onDownloadTaskCompleted reads its result.
	 */
	public DownloadTask downloadTask=null;
	
	/**
	 * Image fetcher taken from the host activity in onActivityCreated. onRotateImageTaskCompleted
	 * uses its hash keys to find and rename cached thumbnails.
	 */
	private ImageFetcher pagerImageFetcher = null;
	
	/**
	 * Rotation task started by rotateImage.
	 */
	private RotateImageTask rotateImageTask = null;
	
	/**
	 * Offline helper for local-copy lookups and for adding and removing offline entries.
	 */
	public OfflineUtility oOfflineUtility = new OfflineUtility();
	
	/**
	 * Timer that hides the bars after five seconds. startBtmTimer cancels any earlier one first,
	 * so at most one is pending.
	 */
	private Timer m_bottomBarTimer = null;
	
	   final int threshold = 50;

	 /**
	  * Created in onCreateView and filled by showSnackBar. Both places check isShowing so the
	  * dialog is never shown twice at once.
	  */
	 Dialog dialogForOpenSettings = null;
	 
		/**
		 * Both storage permissions. Every check and request treats the two together.
		 */
		private String[] storagePermissions = new String[] {

		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.READ_EXTERNAL_STORAGE };
		
		private boolean isNeverAskAgainPermission = false;
		/**
		 * Reloaded from the isNeverAskAgain preference before each permission check.
		 * onRequestPermissionsResult stores the value computed for the last storage permission.
		 */
		private boolean showRationale = true;
	
		/**
		 * True when a search result came from the sync search. It sets strIsfromsync to "1" for
		 * search entries and adds is_fromSync to the version dialog arguments.
		 */
		private boolean isfromSyncSearch = false;

	 /**
	  * Bound in onResume and unbound in onPause; it only captures the service instance from the
	  * binder.
	  */
	 ServiceConnection mConnection = new ServiceConnection() {

			public void onServiceConnected(ComponentName className, IBinder iBinder) {
				// The binder cast assumes OfflineService hands out its OfflineBinder.
				OfflineService.OfflineBinder myBinder = (OfflineService.OfflineBinder) iBinder;
				mOfflineService = myBinder.getService();
			}

			public void onServiceDisconnected(ComponentName arg0) {

			}

		};

		/**
		 * Registered with the share dialog and passed to ShareApi. Only success shows the
		 * posted-file toast; cancel and error just log.
		 */
		private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
		    @Override
		    public void onCancel() {
		        Log.d("sharecallback", "dialog got canceled");
		    }

		    @Override
		    public void onError(FacebookException exception) {
		        Log.d("sharecallback FbExc", "dialog got canceled");
		    }

		    @Override
		    public void onSuccess(Sharer.Result result) {
		    	Log.d("sharecallback FbExc", "dialog got canceled");
		    	Toast.makeText(PagerFragment.this.getContext(), PagerFragment.this.getContext().getResources().getString(R.string.SUCCESS_POST_FILE), Toast.LENGTH_SHORT).show();
		    }
		};

		/** Shows the progress dialog and starts the share task */
		Handler shareHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message message) {
				// shareCallBack posts the message after ShareTask.DELAY. This shows dialog id 11
				// and starts a share task with two empty values, the same canView and password
				// values that copy-link and wall posts use.
				showDialog(11);
				shareTask = new ShareTask(oActivity, PagerFragment.this, false);
				// The pool executor is used from API 14 on; older versions call execute.
				if (Build.VERSION.SDK_INT >= 14) {
					shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "", "" });
				} else {
					shareTask.execute(new String[] { "", "" });
				}
				return true;
			}
		});
		
		/**
		 * Only entry point that stores the arguments. onCreateView reads position, category,
		 * isDualPane, filename, filepath, filelmd, isfromSharedByme, drivepath, drivename,
		 * isfromSyncSearch and deviceserverID from them. It also reads hasThumbnails for offline
		 * files, and setUpViewsForOtherFiles reads isSyncFile for shortcuts.
		 */
		public static PagerFragment newInstance(Bundle extras) {
			PagerFragment fragment = new PagerFragment();
			fragment.setArguments(extras);
			return fragment;
		}

		  
		@Override
		public void onResume() {
			// Starts OfflineService when it is not running and binds to it either way, so
			// toggleOffline can reach mOfflineService once the bind completes. onPause undoes each
			// bind made here.
			super.onResume();
			Intent intent = new Intent(getActivity().getApplicationContext(),
					OfflineService.class);
			// The running check compares the service by its fully qualified class name, so this
			// string must follow the class if it is moved or renamed.
			final boolean serviceStarted = Utility
					.isMyServiceRunning(
							getActivity()
									.getApplicationContext(),
							"com.dordero.android.idriveonline.offline.OfflineService");

			if (!serviceStarted) {
				getActivity().startService(intent);
				getActivity().bindService(intent, mConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				getActivity().bindService(intent, mConnection,
						Context.BIND_AUTO_CREATE);

			}
			// Showing the bars again also restarts the auto-hide timer for image files.
			showBottomBar();
		}
		
		@Override
		public void onPause() {
			super.onPause();
			
			// Pairs with the bind in onResume; every resume binds, so every pause unbinds.
			getActivity().unbindService(mConnection);
		}

		@Override
		public void onDestroyView() {
		
			// Cancels the pending download and the bar timer as the views go away. The timer would
			// otherwise call hideBottomBar on views of a discarded layout. Failures are only
			// printed.
			try {
				super.onDestroyView();
				if(downloadTask!=null)
					downloadTask.cancel(true);
				clearBtmTimer();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Sets up the Facebook SDK for this fragment. The SDK is initialised before the
			// callback manager and share dialog are built, login results are only logged, and
			// share results go to shareCallback.
			super.onCreate(savedInstanceState);
			FacebookSdk.sdkInitialize(getActivity().getApplicationContext());

			callbackManager = CallbackManager.Factory.create();

			LoginManager.getInstance().registerCallback(callbackManager,

					new FacebookCallback<LoginResult>() {

						@Override
						public void onSuccess(LoginResult loginResult) {
							Log.e("", "");

						}

						@Override
						public void onCancel() {
							Log.e("", "");
						}

						@Override
						public void onError(FacebookException exception) {
							Log.e("", "");

						}
					});
			shareDialog = new ShareDialog(this);
			shareDialog.registerCallback(callbackManager, shareCallback);

			// Whether the native share dialog can show link content is decided here once per
			// fragment.
			canPresentShareDialog = ShareDialog.canShow(ShareLinkContent.class);
			canPresentShareDialogWithPhotos = ShareDialog
					.canShow(SharePhotoContent.class);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			// Puts the window in fullscreen and takes the image fetcher from the host, which may
			// be any of six activity types. For any other host, pagerImageFetcher stays null.
			super.onActivityCreated(savedInstanceState);
			
			// The same fullscreen flag is set whatever the API level.
			if (Build.VERSION.SDK_INT > 11)
				getActivity().getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			else
				getActivity().getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			// The checks are independent, so a host that is an instance of several of these
			// classes ends up with the fetcher of the last match.
			if(FileListActivity.class.isInstance(getActivity())) {
				pagerImageFetcher = ((FileListActivity)getActivity())
						.getImageFetcher();
			}
			if(SearchListActivity.class.isInstance(getActivity())) {
				
				pagerImageFetcher = ((SearchListActivity)getActivity())
						.getImageFetcher();
			}
			if(ShortcutActivity.class.isInstance(getActivity())) {
				
				pagerImageFetcher = ((ShortcutActivity)getActivity())
						.getImageFetcher();
			}
			if (PagerActivity.class.isInstance(getActivity())) {
				pagerImageFetcher = ((PagerActivity)getActivity())
						.getImageFetcher();
			}
			if(OfflineActivity.class.isInstance(getActivity())) {
				pagerImageFetcher = ((OfflineActivity)getActivity())
						.getImageFetcher();
			}
			if(ShareListActivity.class.isInstance(getActivity())) {
				pagerImageFetcher = ((ShareListActivity)getActivity())
						.getImageFetcher();
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Created here so that onRequestPermissionsResult and showSnackBar always have a
			// dialog to check and fill.
			dialogForOpenSettings = new Dialog(getActivity());
			// A new view starts outside any export.
			isExportCalled = false;
			Bundle bundle = getArguments();
			position = bundle.getInt("position");
			category = bundle.getString("category");
			isDualPane = bundle.getBoolean("isDualPane");
			strFileName = bundle.getString("filename");
			strFilePath = bundle.getString("filepath");
			strFileLMD = bundle.getString("filelmd");
			isFromSharedByMe=bundle.getBoolean("isfromSharedByme");
			strSelectedDrivePath = bundle.getString("drivepath");
			strSelectedDriveName=bundle.getString("drivename");
			isfromSyncSearch = bundle.getBoolean("isfromSyncSearch");
			deviceServerID = bundle.getString("deviceserverID");
			// Without a file name, the entry at position in the category's cached list supplies
			// one. An unknown category or a position outside that list leaves it null, which leads
			// to the pager branch further down.
			if(strFileName == null)
			{
				try
				{
					if(category.equalsIgnoreCase("gallery")){
						strFileName = ArrayListContainer.getGalleryFilesWithThumb().get(position).filename;
					}
					else if(category.equalsIgnoreCase("sync")){
						strFileName = ArrayListContainer.getSyncFilesWithThumb().get(position).filename;
					}
					else if(category.equalsIgnoreCase("offline")){
						strFileName = ArrayListContainer.getOfflineFilesWithThumb().get(position).filename;		
					}
					else if(category.equalsIgnoreCase("shortcut")){
						strFileName = ArrayListContainer.getFavFilesWithThumb().get(position).filename;		
					}
					else if(category.equalsIgnoreCase("search")){
						strFileName = ArrayListContainer.getSearchFilesWithThumb().get(position).filename;
					}
					else if(category.equalsIgnoreCase("sharelist")){
						strFileName = ArrayListContainer.getShareFilesWithThumb().get(position).filename;
					}
				}
				catch(IndexOutOfBoundsException outOfBoundsException)
				{
				      // position may be out of range of the cached list; the file name stays unset
				}
				
			}
			
			// For offline files the sync flag comes from the list without thumbnails when
			// hasThumbnails is "N", and from the thumbnail list otherwise, both indexed by
			// position. The step is skipped when the list without thumbnails is null or empty,
			// whichever list is read.
			if(category.startsWith("offline")) {
				if(ArrayListContainer.getOfflineFilesWithOutThumb()!=null){
					if(ArrayListContainer.getOfflineFilesWithOutThumb().size()>0) {
						if(bundle.getString("hasThumbnails").equalsIgnoreCase("N")) {
							strIsfromsync = ArrayListContainer.getOfflineFilesWithOutThumb().get(position).is_fromSync;
						}
						else {
							strIsfromsync = ArrayListContainer.getOfflineFilesWithThumb().get(position).is_fromSync;
						}
					}
				}
			}
			// Sharelist files are addressed through a reference path. oActivity is already set
			// here because onAttach runs before onCreateView.
			if(category.startsWith("sharelist")) {
				strSelectedDrivePath = Utility.getshareRefrencepath(oActivity.getApplicationContext(), strFileName, strSelectedDrivePath);
			}
			
			settings = getActivity().getSharedPreferences("IDrivePrefFile",
					Context.MODE_PRIVATE);
			// A known file name picks the layout by type; an unknown one always gets the pager.
			if (strFileName != null) {
				strSyncEnabled = settings.getString("syncEnabled", "");
				
				// Offline files without thumbnails always use the details screen.
				if (((category.startsWith("offline") && (bundle.getString("hasThumbnails")).equalsIgnoreCase("N")) )) {
					// Non viewable photo/video format/descrption goes here
					isPagerView = false;
					oView = inflater.inflate(R.layout.otherfiles_detailview,
							container, false);
					try {
						setUpViewsForOtherFiles();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else {
					// The && chain binds before ||. The details screen is used for any name at a
					// negative position. It is also used when the name is neither a thumbnail
					// video type, nor an image MIME type, nor a thumbnail photo type, even at
					// position 4.
					if((!Utility.willThumbFormForVideo(strFileName) && Utility.getMimeTypeFromExtension(strFileName).indexOf("image")==-1) && !Utility.willThumbFormForPhoto(strFileName) || position<0){
						isPagerView = false;
						oView = inflater.inflate(R.layout.otherfiles_detailview,
								container, false);
						try {
							setUpViewsForOtherFiles();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						isPagerView = true;
						oView = inflater.inflate(R.layout.myviewpager,
								container, false);
						// A failure while wiring views is only printed, and the partly set up view
						// is still returned.
						try {
							setUpViewsForPager();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			}
			
			else {
				isPagerView = true;
				oView = inflater.inflate(R.layout.myviewpager, container,
						false);
				try {
					setUpViewsForPager();
				} catch (Exception e) {
					e.printStackTrace();
				}
	
			}

			return oView;
		}

    /* Initialise View for Pager. */
    public void setUpViewsForPager() {
        // Picks the category's list, sets the sync flag and credentials, wires the bar buttons,
        // sets the offline icon for the starting entry and creates the adapter at position. An
        // unknown category leaves filenameList null, so the clone below throws, and onCreateView
        // catches that.
        if (category.equalsIgnoreCase("search"))
            filenameList = ArrayListContainer.getSearchFilesWithThumb();

        else if (category.equalsIgnoreCase("gallery"))
            filenameList = ArrayListContainer.getGalleryFilesWithThumb();
        else if (category.equalsIgnoreCase("sync"))
            filenameList = ArrayListContainer.getSyncFilesWithThumb();
        else if (category.equalsIgnoreCase("shortcut"))
            filenameList = ArrayListContainer.getFavFilesWithThumb();
        else if (category.startsWith("offline"))
            filenameList = ArrayListContainer.getOfflineFilesWithThumb();
        else if (category.startsWith("sharelist"))
            filenameList = ArrayListContainer.getShareFilesWithThumb();

        // Snapshot of the original order; indexOf on it later maps a removed entry to the index it
        // had before any removal.
        filenameList_copy = (ArrayList<FileInfo>) filenameList.clone();

        // Every sync list entry and every sync-search result is a sync file. Other lists carry the
        // flag on the entry at position.
        if (category.equalsIgnoreCase("sync"))
            strIsfromsync = "1";
        else if (category.equalsIgnoreCase("search")) {
            if (isfromSyncSearch)
                strIsfromsync = "1";
            else
                strIsfromsync = filenameList.get(position).is_fromSync;
        }

        else
            strIsfromsync = filenameList.get(position).is_fromSync;

        // Primary credentials come first; the sync category replaces them further down.
        strUsername = settings.getString("username", "");
        strPassword = settings.getString("password", "");
        strEncPass = settings.getString("encpassword", "");

        // Only a stored key is decrypted; an empty or null one is left as it is.
        if (null != strEncPass && !strEncPass.equalsIgnoreCase("")) {
            strEncPass = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), strEncPass);
        }

        strServerName = settings.getString("servername", "");

        topBar = oView.findViewById(R.id.topbar);

        bottomBar = oView.findViewById(R.id.id_footer);
        // The bars disappear five seconds after the pager opens.
        startBtmTimer();

        countView = (TextView) oView.findViewById(R.id.id_count_pager);
        textFileName = (TextView) oView.findViewById(R.id.id_pager_image_name);
        viewPager = (HackyViewPager) oView.findViewById(R.id.viewPager);
        hidefragmentButton = (ImageButton) oView.findViewById(R.id.id_hide_fragment);
        Delete_button = (ImageView) oView.findViewById(R.id.id_delete);
        Save_button = (ImageView) oView.findViewById(R.id.id_save);

        Share_button = (ImageView) oView.findViewById(R.id.id_share);
        Export_button = (ImageView) oView.findViewById(R.id.id_export);
        Open_button = (ImageView) oView.findViewById(R.id.id_open);
        Thumbnail_button = (ImageView) oView.findViewById(R.id.id_thumbnail);
        Offline_button = (ImageView) oView.findViewById(R.id.id_offline_icon);

        // The private configuration type hides sharing.
        SharedPreferences oPreferences = getActivity().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);

        String strConfigType = oPreferences.getString("configtype", "");

        if (strConfigType.equalsIgnoreCase("private")) {
            Share_button.setVisibility(View.GONE);
        }

        // The hide button is shown only in dual-pane mode.
        if (isDualPane)
            hidefragmentButton.setVisibility(View.VISIBLE);
        else
            hidefragmentButton.setVisibility(View.GONE);

        // Every bar button sends taps to onClick and long presses to onLongClick, which shows the
        // button's name.
        Delete_button.setOnClickListener(this);
        Save_button.setOnClickListener(this);
        Share_button.setOnClickListener(this);
        Export_button.setOnClickListener(this);
        Open_button.setOnClickListener(this);
        Thumbnail_button.setOnClickListener(this);

        hidefragmentButton.setOnClickListener(this);
        Offline_button.setOnClickListener(this);

        Delete_button.setOnLongClickListener(this);
        Save_button.setOnLongClickListener(this);
        Share_button.setOnLongClickListener(this);
        Export_button.setOnLongClickListener(this);
        Open_button.setOnLongClickListener(this);
        Thumbnail_button.setOnLongClickListener(this);
        hidefragmentButton.setOnLongClickListener(this);
        Offline_button.setOnLongClickListener(this);

        // Sharelist entries keep only the save and hide buttons.
        if (category.equalsIgnoreCase("sharelist")) {
            Delete_button.setVisibility(View.GONE);
            Share_button.setVisibility(View.GONE);
            Export_button.setVisibility(View.GONE);
            Open_button.setVisibility(View.GONE);
            Thumbnail_button.setVisibility(View.GONE);
            Offline_button.setVisibility(View.GONE);
        }

        if (category.equalsIgnoreCase("gallery") || category.equalsIgnoreCase("sync")) {
            String strCurrentFileStar = Utility.getStarredValFromFileTable(strFileName, strSelectedDrivePath,
                    getActivity().getApplicationContext(), strIsfromsync);
            if (strCurrentFileStar.equalsIgnoreCase("0")) {
                hidefragmentButton = (ImageButton) oView.findViewById(R.id.id_hide_fragment);
                Delete_button = (ImageView) oView.findViewById(R.id.id_delete);
                Save_button = (ImageView) oView.findViewById(R.id.id_save);

                Share_button = (ImageView) oView.findViewById(R.id.id_share);
                Export_button = (ImageView) oView.findViewById(R.id.id_export);
                Open_button = (ImageView) oView.findViewById(R.id.id_open);
                Thumbnail_button = (ImageView) oView.findViewById(R.id.id_thumbnail);
                Offline_button = (ImageView) oView.findViewById(R.id.id_offline_icon);

            }

            // The offline icon is filled when the offline table holds anything but "0" for the
            // entry at position.
            String strOfflinestar = OfflineUtility.getOfflineValFromOfflineTable(getActivity().getApplicationContext(),
                    filenameList.get(position).filename, filenameList.get(position).filepath, strIsfromsync);

            if (strOfflinestar.equalsIgnoreCase("0")) {
                Offline_button.setImageResource(R.drawable.addtooffline_pager);
            } else {
                Offline_button.setImageResource(R.drawable.addtooffline_fill_pager);
            }
        } else if (category.startsWith("offline")) {
            String strCurrentFileStar = OfflineUtility.getStarredValFromOfflineTable(
                    getActivity().getApplicationContext(), filenameList.get(position).filename,
                    filenameList.get(position).filepath, strIsfromsync);
            if (strCurrentFileStar.equalsIgnoreCase("0")) {
                Delete_button.setOnClickListener(this);
                Save_button.setOnClickListener(this);
                Share_button.setOnClickListener(this);
                Export_button.setOnClickListener(this);
                Open_button.setOnClickListener(this);
                Thumbnail_button.setOnClickListener(this);
                hidefragmentButton.setOnClickListener(this);
                Offline_button.setOnClickListener(this);
            }

            // Every entry of an offline list is already kept offline, so its icon is always the
            // filled one.
            Offline_button.setImageResource(R.drawable.addtooffline_fill_pager);
        } else if (category.equalsIgnoreCase("sharelist")) {
            Delete_button.setVisibility(View.GONE);
            Share_button.setVisibility(View.GONE);
            Export_button.setVisibility(View.GONE);
            Open_button.setVisibility(View.GONE);
            Thumbnail_button.setVisibility(View.GONE);
            Offline_button.setVisibility(View.GONE);
        } else if (category.equalsIgnoreCase("search")) {
            // Search and shortcut entries follow the same offline-icon rule as gallery and sync.
            String strOfflinestar = OfflineUtility.getOfflineValFromOfflineTable(getActivity().getApplicationContext(),
                    filenameList.get(position).filename, filenameList.get(position).filepath, strIsfromsync);
            if (strOfflinestar.equalsIgnoreCase("0")) {
                Offline_button.setImageResource(R.drawable.addtooffline_pager);
            } else {
                Offline_button.setImageResource(R.drawable.addtooffline_fill_pager);
            }
        } else if (category.equalsIgnoreCase("shortcut")) {

            String strOfflinestar = OfflineUtility.getOfflineValFromOfflineTable(getActivity().getApplicationContext(),
                    filenameList.get(position).filename, filenameList.get(position).filepath, strIsfromsync);
            if (strOfflinestar.equalsIgnoreCase("0")) {
                Offline_button.setImageResource(R.drawable.addtooffline_pager);
            } else {
                Offline_button.setImageResource(R.drawable.addtooffline_fill_pager);
            }

        }

        // The sync category uses the sync server and sync account; other categories keep the
        // primary server and account read earlier.
        if (category.equalsIgnoreCase("sync")) {
            strServerName = settings.getString("idrive_sync_server_address", "");
            strUsername = settings.getString("idrivesync_username", "");
            strPassword = settings.getString("idrivesync_password", "");
        } else {
            strServerName = settings.getString("servername", "");
        }

        myLinkedBlockingQueue = new LinkedBlockingQueue<Runnable>();
        myThreadPoolExecutor = new MyThreadPoolExecutor(5, 5, 100L, TimeUnit.SECONDS, myLinkedBlockingQueue);

        // The adapter is set before setCurrentItem so the pager has pages to move to.
        myPagerAdapter = new MyPagerAdapter();
        viewPager.setAdapter(myPagerAdapter);

        viewPager.setCurrentItem(position);

        // Counter and title show the starting entry. An IndexOutOfBoundsException here makes the
        // host remove the pager.
        try {
            selectedFile = filenameList.get(position);
            countView.setText(((position + 1) + getResources().getString(R.string.of) + filenameList.size()));

            textFileName.setText(selectedFile.filename);
            strFileName = selectedFile.filename;
        } catch (IndexOutOfBoundsException e) {
            launchBrandingFrag.removePager();
        }

        // The listener is attached after setCurrentItem, so the starting page does not pass
        // through onPageSelected.
        viewPager.setOnPageChangeListener(this);
    }

    /* Initialise views for other file other than image file. */
    public void setUpViewsForOtherFiles() {
        // Wires the details screen used for non-media files: labels, the large type icon, buttons,
        // the sync flag and the offline icon. Unlike the pager, it reads strFileName and
        // strSelectedDrivePath from the arguments for every lookup.
        textFileName = (TextView) oView.findViewById(R.id.filedata);
        filelmd_textView = (TextView) oView.findViewById(R.id.filelmd);
        fileicon_imageview = (ImageView) oView.findViewById(R.id.id_fileIcon);

        progressBar = (ProgressBar) oView.findViewById(R.id.progressBar_otherfiles);

        bottomBar = oView.findViewById(R.id.id_footer);
        Delete_button = (ImageView) oView.findViewById(R.id.id_delete);
        Save_button = (ImageView) oView.findViewById(R.id.id_save);
        Share_button = (ImageView) oView.findViewById(R.id.id_share);
        Export_button = (ImageView) oView.findViewById(R.id.id_export);
        Open_button = (ImageView) oView.findViewById(R.id.id_open);

        Offline_button = (ImageView) oView.findViewById(R.id.id_offline_icon);

        SharedPreferences oPreferences = getActivity().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);

        String strConfigType = oPreferences.getString("configtype", "");

        // Only offline categories have a list entry here. For all others selectedOtherFile stays
        // null, and the argument values describe the file.
        if (category.startsWith("offline")) {
            this.selectedOtherFile = (OtherFileInfo) ArrayListContainer.getOfflineFilesWithOutThumb().get(position);
        }

        // Sharelist files keep only save.
        if (category.equalsIgnoreCase("sharelist")) {
            Delete_button.setVisibility(View.GONE);
            Share_button.setVisibility(View.GONE);
            Export_button.setVisibility(View.GONE);
            Open_button.setVisibility(View.GONE);
            Offline_button.setVisibility(View.GONE);
        }

        // Sync flag: the offline entry's own flag if there is one, "1" for sync and sync-search
        // files, "0" for everything else.
        if (null != selectedOtherFile)
            strIsfromsync = selectedOtherFile.is_fromSync;
        else if (category.equalsIgnoreCase("sync"))
            strIsfromsync = "1";
        else if (category.equalsIgnoreCase("search")) {
            if (isfromSyncSearch)
                strIsfromsync = "1";
            else
                strIsfromsync = "0";
        } else
            strIsfromsync = "0";
        if (category.equalsIgnoreCase("shortcut")) {

            // Shortcuts first take the flag from the isSyncFile argument; the lookup just below
            // then replaces it with the value stored for the shortcut.
            strIsfromsync = getArguments().getString("isSyncFile");
        }
        if (category.equalsIgnoreCase("shortcut")) {
            strIsfromsync = Utility.isSync_Shortcut(oActivity.getApplicationContext(), strFileName,
                    strSelectedDrivePath);
        }

        // The private configuration type hides sharing here as well.
        if (strConfigType.equalsIgnoreCase("private")) {
            Share_button.setVisibility(View.GONE);
        }

        // Tapping the large icon opens or streams the file through the id_fileIcon case of
        // onClick.
        Delete_button.setOnClickListener(this);
        Save_button.setOnClickListener(this);
        Share_button.setOnClickListener(this);
        Export_button.setOnClickListener(this);
        Open_button.setOnClickListener(this);
        fileicon_imageview.setOnClickListener(this);
        Offline_button.setOnClickListener(this);

        Delete_button.setOnLongClickListener(this);
        Save_button.setOnLongClickListener(this);
        Share_button.setOnLongClickListener(this);
        Export_button.setOnLongClickListener(this);
        Open_button.setOnLongClickListener(this);
        fileicon_imageview.setOnLongClickListener(this);
        Offline_button.setOnLongClickListener(this);

        // The date is filled but hidden. The progress bar stays invisible until callOpenFile
        // starts a download.
        textFileName.setText(strFileName);
        filelmd_textView.setText(strFileLMD);
        filelmd_textView.setVisibility(View.GONE);
        progressBar.setVisibility(View.INVISIBLE);

        if (category.equalsIgnoreCase("gallery") || category.equalsIgnoreCase("sync")) {

            // Same offline-icon rule as the pager, applied to the file at strSelectedDrivePath:
            // filled unless the table says "0".
            String strOfflinestar = OfflineUtility.getOfflineValFromOfflineTable(getActivity().getApplicationContext(),
                    strFileName, strSelectedDrivePath, strIsfromsync);
            if (strOfflinestar.equalsIgnoreCase("0")) {
                Offline_button.setImageResource(R.drawable.addtooffline_pager);
            } else {
                Offline_button.setImageResource(R.drawable.addtooffline_fill_pager);
            }
        } else if (category.startsWith("offline")) {
            Offline_button.setImageResource(R.drawable.addtooffline_fill_pager);
        } else if (category.equalsIgnoreCase("search")) {
            String strOfflinestar = OfflineUtility.getOfflineValFromOfflineTable(getActivity().getApplicationContext(),
                    strFileName, strSelectedDrivePath, strIsfromsync);
            if (strOfflinestar.equalsIgnoreCase("0")) {
                Offline_button.setImageResource(R.drawable.addtooffline_pager);
            } else {
                Offline_button.setImageResource(R.drawable.addtooffline_fill_pager);
            }
        } else if (category.equalsIgnoreCase("shortcut")) {
            String strOfflinestar = OfflineUtility.getOfflineValFromOfflineTable(getActivity().getApplicationContext(),
                    strFileName, strSelectedDrivePath, strIsfromsync);
            if (strOfflinestar.equalsIgnoreCase("0")) {
                Offline_button.setImageResource(R.drawable.addtooffline_pager);
            } else {
                Offline_button.setImageResource(R.drawable.addtooffline_fill_pager);
            }
        }

        // The extension is whatever follows the last dot. A name with no dot yields the whole
        // name, because lastIndexOf returns -1 and the substring starts at 0. For example,
        // "notes.txt" gives "txt" and "README" gives "README".
        String strFileType = strFileName.substring(strFileName.lastIndexOf(".") + 1);
        fileicon_imageview.setImageResource(Utility.getDrawableIDLargeIcon(strFileType));
    }

    /* @param activity reference to parent activity */
    @Override
    public void onAttach(Activity activity) {

        // Keeps the activity and its application context, then casts the activity to the six
        // callback interfaces. A host missing any of them gets a ClassCastException naming the
        // activity.
        super.onAttach(activity);

        oActivity = (FragmentActivity) activity;
        mContext = activity.getApplicationContext();

        try {
            oImageSelectedListener1 = (OnImageSelectedListener1) activity;
            oSetHideFragment = (SetHideFragment) activity;
            oLaunchThumbnailFragment = (LaunchThumbnailFragment) activity;
            oUpdateListView = (UpdateListView) activity;

            launchBrandingFrag = (LauncBrandingFragment) activity;
            updatelistInterface = (UpdateListAdapterInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement all interface");
        }
    }

    /**
     * Adds the current file to offline storage or removes it, based on the value in the offline
     * table; offline categories always count as "1" and so always remove. Adding stores the
     * details row and queues a download on OfflineService; removing drops the pending download. In
     * offline categories the entry then leaves the list and the pager moves to a neighbour, or
     * closes when the list is empty. Without a connection only a toast appears.
     */
    public void toggleOffline(final View view) {
        if (Utility.isOnline(oActivity)) {

            String temp_strFileName = "";
            String temp_strFilePath = "";
            String offlineValue = "";
            String temp_device_server_id = "";
            // Position -1 uses the argument values. Otherwise the pager entry supplies name,
            // folder and device id, then the offline entry, then the arguments.
            int tempPosition = position;
            if (tempPosition == -1) {

                temp_strFileName = strFileName;
                temp_strFilePath = strSelectedDrivePath;
                temp_device_server_id = deviceServerID;
            } else {
                if (this.filenameList != null) {
                    temp_strFileName = this.filenameList.get(position).filename;
                    temp_strFilePath = this.filenameList.get(position).filepath;
                    temp_device_server_id = this.filenameList.get(position).deviceID;
                } else if (selectedOtherFile != null) {
                    temp_strFileName = this.selectedOtherFile.filename;
                    temp_strFilePath = this.selectedOtherFile.filepath;
                    temp_device_server_id = this.selectedOtherFile.deviceID;
                } else {
                    temp_strFileName = strFileName;
                    temp_strFilePath = strSelectedDrivePath;
                    temp_device_server_id = deviceServerID;
                }
            }
            if (this.category.startsWith("offline")) {

                offlineValue = "1";

            } else {
                // On the pager the entry's own sync flag is used; on the details screen,
                // strIsfromsync.
                if (this.filenameList != null) {
                    offlineValue = OfflineUtility
                            .getOfflineValFromOfflineTable(getActivity()
                                    .getApplicationContext(), temp_strFileName, temp_strFilePath, this.filenameList.get(position).is_fromSync);
                } else {
                    offlineValue = OfflineUtility
                            .getOfflineValFromOfflineTable(getActivity()
                                    .getApplicationContext(), temp_strFileName, temp_strFilePath, this.strIsfromsync);

                }

            }

            // "0" means not yet offline. The icon fills first, then the file's details come from
            // the search, shortcut or main table depending on the category.
            if (offlineValue.equalsIgnoreCase("0")) {
                Offline_button
                        .setImageResource(R.drawable.addtooffline_fill_pager);
                HashMap<String, String> hmap = null;
                if (this.category.equalsIgnoreCase("search")) {
                    hmap = Utility.getFileDetailsFromSearch(temp_strFileName,
                            temp_strFilePath, getActivity()
                                    .getApplicationContext());
                } else if (this.category.equalsIgnoreCase("shortcut")) {
                    hmap = Utility.getFileDetailsFromShortcut(temp_strFileName,
                            temp_strFilePath, getActivity()
                                    .getApplicationContext(), strIsfromsync);

                } else {
                    hmap = Utility.getFileDetails(temp_strFileName,
                            temp_strFilePath, getActivity()
                                    .getApplicationContext(), strIsfromsync);
                }

                // The starred value is copied into the offline row together with the details.
                String starvalue = Utility.getStarredValFromFileTable(
                        temp_strFileName, temp_strFilePath, getActivity()
                                .getApplicationContext(), strIsfromsync);
                boolean addtoofffine = oOfflineUtility.addToOffine(
                        getActivity().getApplicationContext(), hmap, starvalue,
                        strIsfromsync);

                // A download is queued only when the row was stored. Sync files pass true and no
                // device id; others pass false and the entry's device id. mOfflineService must
                // already be bound.
                if (addtoofffine) {
                    if (strIsfromsync.equalsIgnoreCase("1")) {
                        mOfflineService.addTasksWithpath(temp_strFilePath, temp_strFileName, true, "");
                    } else {
                        mOfflineService.addTasksWithpath(temp_strFilePath, temp_strFileName, false, temp_device_server_id);
                    }
                }
            } else if (offlineValue.equals("1")) {
                // "1" means already offline. The icon empties and the file leaves the offline
                // download list.
                Offline_button.setImageResource(R.drawable.addtooffline_pager);

                if (this.filenameList != null) {
                    oOfflineUtility.removeFileFromOfflineDownload(
                            getActivity(), temp_strFileName, temp_strFilePath,
                            this.filenameList.get(position).is_fromSync);
                } else {
                    oOfflineUtility.removeFileFromOfflineDownload(
                            getActivity(), temp_strFileName, temp_strFilePath,
                            strIsfromsync);

                }
                // When no offline downloads remain, the download notification with this fixed id
                // is cleared.
                if (OfflineUtility.getTotalFilesForDownload(getActivity()) <= 0) {

                    Utility.cancelNotificationswithId(getActivity(), 92345679);
                }

            }

            /**
             * updating the LaunchFragment
             */

            if (isDualPane && !this.category.startsWith("offline")) {
                // Outside offline categories, dual-pane mode redraws the list pane and, for a list
                // entry, the pager, so both show the new icon.
                updatelistInterface.updateListAdapter();

                if (position != -1 && (this.myPagerAdapter != null)) {
                    this.myPagerAdapter.notifyDataSetChanged();
                }
            }

            // In an offline category the file is no longer offline, so it leaves the list on
            // screen.
            if (this.category.startsWith("offline") && position != -1) {
                int totalImages = 0;
                int currentImagePosition = 0;
                // On the details screen the entry leaves the offline list without thumbnails. On
                // the pager it leaves filenameList, and its index in the untouched copy is
                // recorded among the removed offline indexes.
                if (this.filenameList == null) {

                    totalImages = ArrayListContainer.getOfflineFilesWithOutThumb()
                            .size();
                    currentImagePosition = ArrayListContainer.getOfflineFilesWithOutThumb()
                            .indexOf(selectedOtherFile);

                    ArrayListContainer.getOfflineFilesWithOutThumb().remove(
                            selectedOtherFile);

                } else {
                    totalImages = this.filenameList.size();
                    currentImagePosition = this.filenameList
                            .indexOf(selectedFile);

                    int index = filenameList_copy.indexOf(selectedFile);

                    this.filenameList.remove(selectedFile);

                    ArrayListContainer.getOfflineRemovedIndexes().add(index);
                    this.myPagerAdapter.notifyDataSetChanged();
                }

                if (this.filenameList != null) {

                    // An empty list closes the pager: dual-pane mode removes it through the host,
                    // single-pane mode finishes the activity.
                    if (this.filenameList.size() < 1) {

                        if (isDualPane) {
                            oUpdateListView.updateListview("");
                            launchBrandingFrag.removePager();
                        } else {
                            getActivity().finish();
                        }

                    } else {

                        oUpdateListView.updateListview("");

                        // If the removed entry was the last one, the new last entry is selected;
                        // otherwise the same index is selected. With 5 entries and the fifth
                        // removed, currentImagePosition is 4 and page 3 is selected. Removing the
                        // second entry selects index 1, which now holds the old third.
                        if (currentImagePosition == (totalImages - 1)) {
                            int newPosition = (totalImages - 2);
                            onPageSelected(newPosition);
                        } else {
                            onPageSelected(currentImagePosition);
                        }
                    }

                } else {

                    // The details screen holds a single file, so it always closes.
                    oUpdateListView.updateListview("");

                    if (isDualPane) {
                        launchBrandingFrag.removePager();
                    } else {
                        oActivity.finish();
                    }
                }

            } else if (this.category.startsWith("offline")) {
                // A single file (position -1) in an offline category closes the same way.
                oUpdateListView.updateListview("");
                if (isDualPane) {
                    launchBrandingFrag.removePager();
                } else {
                    oActivity.finish();
                }
            }

        } else {
            Toast.makeText(oActivity, Utility.getNoInternetErrorMessage(mContext), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPageSelected(final int position) {


        // Gallery and sync pages read the offline state of the new entry with the entry's own sync
        // flag.
        if (this.category.equalsIgnoreCase("gallery") || this.category.equalsIgnoreCase("sync")) {

            String offlinestarvalue = OfflineUtility
                    .getOfflineValFromOfflineTable(getActivity()
                                    .getApplicationContext(),
                            this.filenameList.get(position).filename,
                            this.filenameList.get(position).filepath, this.filenameList.get(position).is_fromSync);
            if (offlinestarvalue.equalsIgnoreCase("0")) {
                Offline_button.setImageResource(R.drawable.addtooffline_pager);
            } else {
                Offline_button
                        .setImageResource(R.drawable.addtooffline_fill_pager);
            }
        }

        // For offline categories both outcomes show the filled icon, and the sync flag follows the
        // new entry.
        if (this.category.startsWith("offline")) {

            String offlinestarvalue = OfflineUtility
                    .getStarredValFromOfflineTable(getActivity()
                                    .getApplicationContext(),
                            this.filenameList.get(position).filename,
                            this.filenameList.get(position).filepath, this.filenameList.get(position).is_fromSync);
            if (offlinestarvalue.equalsIgnoreCase("0")) {
                Offline_button
                        .setImageResource(R.drawable.addtooffline_fill_pager);
            } else {
                Offline_button
                        .setImageResource(R.drawable.addtooffline_fill_pager);
            }

            strIsfromsync = this.filenameList.get(position).is_fromSync;

        } else if (this.category.equalsIgnoreCase("search")) {

            String offlinestarvalue = OfflineUtility
                    .getOfflineValFromOfflineTable(getActivity()
                                    .getApplicationContext(),
                            this.filenameList.get(position).filename,
                            this.filenameList.get(position).filepath, this.filenameList.get(position).is_fromSync);

            if (offlinestarvalue.equalsIgnoreCase("0")) {
                Offline_button.setImageResource(R.drawable.addtooffline_pager);
            } else {
                Offline_button
                        .setImageResource(R.drawable.addtooffline_fill_pager);
            }

        } else if (this.category.equalsIgnoreCase("shortcut")) {

            String offlinestarvalue = OfflineUtility
                    .getOfflineValFromOfflineTable(getActivity()
                                    .getApplicationContext(),
                            this.filenameList.get(position).filename,
                            this.filenameList.get(position).filepath, filenameList.get(position).is_fromSync);
            if (offlinestarvalue.equalsIgnoreCase("0")) {
                Offline_button.setImageResource(R.drawable.addtooffline_pager);
            } else {
                Offline_button
                        .setImageResource(R.drawable.addtooffline_fill_pager);
            }
        }
        // The pages are redrawn around the new entry before the header changes.
        myPagerAdapter.notifyDataSetChanged();

        // Any error while updating the header is only printed.
        try {

            selectedFile = this.filenameList.get(position);
            this.position = position;

            countView.setText((this.position + 1) + getResources().getString(R.string.of) + this.filenameList.size());
            textFileName.setText(selectedFile.filename);

            String strFilePath = "";

            // The folder passed to the host always ends with one slash: "/photos" becomes
            // "/photos/" and "/" stays "/".
            if (this.filenameList.get(this.position).filepath.endsWith("/")) {
                strFilePath = this.filenameList.get(this.position).filepath;
            } else {
                strFilePath = this.filenameList.get(this.position).filepath + "/";
            }

            // The host is told only in dual-pane mode, and never on API level 13.
            if (Build.VERSION.SDK_INT != 13 && isDualPane) {
                oImageSelectedListener1.onImageSelected(this.position, strFilePath, this.filenameList.get(this.position).filename, this.filenameList.get(this.position).fileID,
                        strFilePath + this.filenameList.get(this.position).filename);
            }

            Utility.getMimeTypeFromExtension(this.filenameList.get(this.position).filename);

            // The open button is hidden on every page change.
            Open_button.setVisibility(View.GONE);

            zoomOutCurrentView();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View view) {
        // Dispatches the bar and page buttons. It first refreshes showRationale from the stored
        // isNeverAskAgain value, keeping the current value when none is stored. Most actions need
        // a connection and show the no-internet toast without one.
        showRationale = oActivity.getSharedPreferences("IDrivePremissionFile", Context.MODE_PRIVATE)
                .getBoolean("isNeverAskAgain", showRationale);
        switch (view.getId()) {
            case R.id.id_delete:
                try {
                    delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.id_export:
                try {
                    // Whatever the permission state, export runs through exportWithCheck. That
                    // call runs export when both storage permissions are held and requests them
                    // otherwise.
                    if (!PermissionUtils.hasSelfPermissions(
                            oActivity, storagePermissions)) {
                        if (PermissionUtils.shouldShowRequestPermissionRationale(oActivity,
                                storagePermissions)) {
                            PagerFragmentPermissionsDispatcher.exportWithCheck(this);
                        } else {
                            PagerFragmentPermissionsDispatcher.exportWithCheck(this);
                        }

                    } else {
                        PagerFragmentPermissionsDispatcher.exportWithCheck(this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.id_fileIcon: {
                // audio files, and any online file shown in the pager, are streamed
                if (Utility.getMimeTypeFromExtension(strFileName).indexOf("audio") != -1
                        || (!this.category.startsWith("offline") && position != -1)) {
                    // Offline audio plays only from its local copy; without a readable copy the
                    // OFFLINE_DOWNLOAD_MSG toast appears.
                    if (this.category.startsWith("offline")) {
                        File file = oOfflineUtility.doesFileExist(getActivity().getApplicationContext(),
                                strSelectedDrivePath, strFileName, strIsfromsync);
                        if (file != null && file.exists() && file.canRead()) {
                            openAudioVideoFile(file.getAbsolutePath(), strFileName);
                        } else {
                            Toast.makeText(oActivity, R.string.OFFLINE_DOWNLOAD_MSG, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                    // Other audio, and any online file from a list, streams when a connection is
                    // available.
                    if (Utility.isOnline(oActivity)) {
                        Streaming();
                    } else {
                        Toast.makeText(oActivity, Utility.getNoInternetErrorMessage(mContext), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                if (this.category.startsWith("offline")) {
                    // Offline non-audio files open with the version stored in the offline table.
                    String fileVersion = OfflineUtility.getFileVersion(getActivity(), strFileName,
                            strSelectedDrivePath, selectedOtherFile.is_fromSync);
                    openFile(strFileName, strFilePath, strSelectedDrivePath, fileVersion, "");
                    break;
                }
                String fileVersion;
                String fileLMD;
                // Version and last-modified date come from the table that matches the category.
                // Main and sync files share one lookup, split by the sync flag.
                if (this.category.equalsIgnoreCase("search")) {
                    fileVersion = Utility.getFileVersionFromSearchTable(getActivity(), strFileName,
                            strSelectedDrivePath);
                    fileLMD = Utility.getFileLMDFromSearchTable(getActivity(), strFileName,
                            strSelectedDrivePath);
                } else if (this.category.equalsIgnoreCase("shortcut")) {
                    fileVersion = Utility.getFileVersionFromShortcutTable(getActivity(), strFileName,
                            strSelectedDrivePath, strIsfromsync);
                    fileLMD = Utility.getFileLMDFromShortcutTable(getActivity(), strFileName,
                            strSelectedDrivePath, strIsfromsync);
                } else if (this.category.equalsIgnoreCase("sharelist")) {
                    fileVersion = Utility.getFileVersionFromSharelistTable(getActivity(),
                            strFileName, strSelectedDrivePath);
                    fileLMD = Utility.getFileLMDFromSharelistTable(getActivity(), strFileName,
                            strSelectedDrivePath);
                } else {
                    if (strIsfromsync.equalsIgnoreCase("1")) {
                        fileVersion = Utility.getFileVersion(getActivity(), strFileName, strSelectedDrivePath, true);
                    } else {
                        fileVersion = Utility.getFileVersion(getActivity(), strFileName, strSelectedDrivePath, false);
                    }
                    fileLMD = Utility.getFileLMD(getActivity(), strFileName, strSelectedDrivePath,
                            strIsfromsync);
                }
                // convert the last modified date to milliseconds
                if (fileLMD != null && !fileLMD.equals("") && !fileLMD.equals("0")) {
                    // The stored date has the pattern year/month/day hour:minute:second. It is
                    // parsed with an English locale into epoch milliseconds. Empty and "0" dates
                    // are skipped, and a date that fails to parse stays as text.
                    Locale locale = new Locale("en");
                    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", locale);
                    try {
                        fileLMD = Long.toString(format.parse(fileLMD).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                if (Utility.isOnline(oActivity)) {
                    try {
                        // Any version other than "1" or "0" leads to the version dialog, except
                        // sharelist files, which open without a version. Versions "1" and "0" open
                        // directly with that version.
                        if (!fileVersion.equals("1") && !fileVersion.equals("0")) {
                            if (this.category.equalsIgnoreCase("sharelist")) {
                                openFile(strFileName, strFilePath, strSelectedDrivePath, "", fileLMD);
                            } else {
                                showVersionDialog(strFileName, strFilePath, strSelectedDrivePath, fileLMD);
                            }
                        } else {
                            openFile(strFileName, strFilePath, strSelectedDrivePath, fileVersion, fileLMD);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                Toast.makeText(oActivity, Utility.getNoInternetErrorMessage(mContext), Toast.LENGTH_SHORT).show();
                break;
            }
            case R.id.id_hide_fragment:
                // Asks the host to toggle the list pane and sets the arrow to match the state it
                // returns.
                if (Utility.isOnline(oActivity)) {
                    if (oSetHideFragment.hideFragment()) {
                        hidefragmentButton.setImageResource(R.drawable.tap_btn_right_arrow);
                    } else {
                        hidefragmentButton.setImageResource(R.drawable.tap_btn_left_arrow);
                    }
                } else {
                    Toast.makeText(oActivity, Utility.getNoInternetErrorMessage(mContext), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.id_offline_icon:
                try {
                    // Errors while toggling are only printed.
                    toggleOffline(view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.id_open:
                try {
                    open();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.id_save:
                try {
                    // Sharelist files shared by others go through the permission check before
                    // dialog id 5 appears; files this user shared, and all other files, go to
                    // callSave.
                    if (this.category.equalsIgnoreCase("sharelist")) {
                        if (isFromSharedByMe) {
                            callSave();
                        } else if (!PermissionUtils.hasSelfPermissions(oActivity, storagePermissions)) {
                            if (PermissionUtils.shouldShowRequestPermissionRationale(oActivity,
                                    storagePermissions)) {
                                PagerFragmentPermissionsDispatcher.callShowDialogWithCheck(this);
                            } else {
                                PagerFragmentPermissionsDispatcher.callShowDialogWithCheck(this);
                            }
                        } else {
                            PagerFragmentPermissionsDispatcher.callShowDialogWithCheck(this);
                        }
                    } else {
                        callSave();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.id_share:
                // The share options need a connection.
                if (Utility.isOnline(oActivity)) {
                    try {
                        showShareDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(oActivity, Utility.getNoInternetErrorMessage(mContext), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.id_thumbnail:
                try {
                    // The thumbnail view needs a connection and receives the category.
                    if (Utility.isOnline(oActivity)) {
                        oLaunchThumbnailFragment.launchThumbnailFragment(this.category);
                    } else {
                        Toast.makeText(oActivity, Utility.getNoInternetErrorMessage(mContext), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.vdoIcon:
                // Play icon on a video page. An offline copy plays locally and a readable download
                // opens through openFile; otherwise a stream token is requested and the player
                // starts from streamingFile or streamingShareFile.
                if (Utility.willThumbFormForVideo(this.filenameList.get(position).filename)) {
                    if (this.category.startsWith("offline")) {
                        File file = oOfflineUtility.doesFileExist(getActivity().getApplicationContext(),
                                this.filenameList.get(position).filepath, this.filenameList.get(position).filename,
                                this.filenameList.get(position).is_fromSync);
                        if (file != null && file.exists() && file.canRead()) {
                            openAudioVideoFile(file.getAbsolutePath(), this.filenameList.get(position).filename);
                        } else {
                            Toast.makeText(oActivity, R.string.OFFLINE_DOWNLOAD_MSG, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                    File file = Utility.doesFileExist(getActivity().getApplicationContext(), strSelectedDrivePath,
                            this.filenameList.get(position).filename);
                    if (file != null && file.exists() && file.canRead()) {
                        openFile(this.filenameList.get(position).filename, this.filenameList.get(position).filepath,
                                strSelectedDrivePath, "", "");
                        break;
                    }
                    // The sharelist path joins strSelectedDrivePath with strFileName, not with the
                    // page's own entry name.
                    if (this.category != null && this.category.equalsIgnoreCase("sharelist")) {
                        GetStreamTokenShareTask shareTask = getStreamTokenShareTask = new GetStreamTokenShareTask(
                                getActivity().getApplicationContext(), this, isFromSharedByMe,
                                this.filenameList.get(position).deviceID);
                        String sharePath;
                        if (strSelectedDrivePath.endsWith("/")) {
                            sharePath = strSelectedDrivePath + strFileName;
                        } else {
                            sharePath = strSelectedDrivePath + "/" + strFileName;
                        }
                        // The three values are the full path, the media type and a "y" flag; the
                        // same trio is used for the account's own files below.
                        shareTask.execute(new String[]{sharePath, "video", "y"});
                        break;
                    }
                    String videoPath;
                    if (this.filenameList.get(position).filepath.endsWith("/")) {
                        videoPath = this.filenameList.get(position).filepath + this.filenameList.get(position).filename;
                    } else {
                        videoPath = this.filenameList.get(position).filepath + "/" + this.filenameList.get(position).filename;
                    }
                    getTokenTask = new GetStreamTokenTask(getActivity().getApplicationContext(), this,
                            this.filenameList.get(position).is_fromSync, this.filenameList.get(position).deviceID);
                    getTokenTask.execute(new String[]{videoPath, "video", "y"});
                }
                break;
            default:
                break;
        }
    }

	private void open() {
		File filePath = null;
		// Opens the current file. Audio, and any online file from a list, plays locally or
		// streams. Everything else goes through openFile; online, a version other than "1", "0" or
		// empty brings up the version list first, except for sharelist files.
		boolean isAudioFile = Utility.getMimeTypeFromExtension(strFileName).indexOf("audio") != -1 ? true : false;
		// Audio files, and online files with a selected position, are played or streamed
		if (isAudioFile || (! category.startsWith("offline") && position != -1))
		{
			if ( category.startsWith("offline")) {
				// Offline audio uses the local copy only.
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
				// Offline files open with an empty version and date.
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
					if (category.startsWith("sync")) {
						strVersionid = Utility.getFileVersion(getActivity(), strFileName, strSelectedDrivePath, true);
					} else {
						strVersionid = Utility.getFileVersion(getActivity(), strFileName, strSelectedDrivePath, false);
					}
				}
				// Without a connection nothing opens, even after the lookups above.
				if(Utility.isOnline(oActivity)){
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

	public void export() {
		// Export needs a connection. It marks the export and takes the MIME type from the single
		// file, the pager entry or the offline entry. The export dialog then lets the user pick
		// the target app.
		if(Utility.isOnline(oActivity)){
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
				// The fallback tests strFileName, the argument file name, rather than the entry at
				// position.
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

	private void delete() {
		// Delete needs a connection; online, it shows dialog id 0.
		if(Utility.isOnline(oActivity)){
			showDialog(0);
		}else{
			Toast.makeText(oActivity,Utility.getNoInternetErrorMessage(mContext),Toast.LENGTH_SHORT).show();
		}
	}

	public void save() {
		// Restore to device storage. With no saved download path, a mounted secondary card before
		// KitKat brings up the card choice dialog; KitKat and later, or no card, start the restore
		// at once. With a saved path the restore starts at once, after the path is cleared when no
		// card is mounted.
		if(Utility.isOnline(oActivity)){
			SharedPreferences oPreferences = mContext.getSharedPreferences(Utility.getPreferenceNameWithUsername(mContext), Context.MODE_PRIVATE);
			// Download settings live in a preference file named per user, not in the shared
			// preference file.
			if (oPreferences.getString("downloadpath", null) == null) {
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
				if (!strSdCardPath.equals("")) {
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
					oEditor.putString("downloadpath", null);
					oEditor.commit();
				}
				showSDCardDialog();
			}
		}else{
			Toast.makeText(oActivity,Utility.getNoInternetErrorMessage(mContext),Toast.LENGTH_SHORT).show();
		}
	}

	private void showVersionDialog(String strFileName,String strFilePath,String strSelectedDrivePath,String lmd) {
		// Refreshes showRationale, then calls the same dispatcher method whatever the permission
		// state. callShowVersionDialog runs once both storage permissions are held.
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

	private void Streaming() {
		// Audio with a readable local copy is sent to CheckVersionTask with its stored version,
		// folder and name; audio without one requests a stream token. Video with a readable
		// download opens through openFile; without one it requests a stream token. Other types do
		// nothing here.
		boolean isAudioFile = Utility.getMimeTypeFromExtension(strFileName).indexOf("audio") != -1 ? true : false;
		File filePath = null;
		if(isAudioFile){
			// Offline audio is looked up in offline storage, other audio in the download folder.
			if ( category.startsWith("offline")) {
				toBeDisplayed = oOfflineUtility.doesFileExist(getActivity().getApplicationContext(), strSelectedDrivePath, strFileName, strIsfromsync );
			}else {
				toBeDisplayed = Utility.doesFileExist(getActivity().getApplicationContext(), strSelectedDrivePath, strFileName);
			}
			if(toBeDisplayed != null && toBeDisplayed.exists() && toBeDisplayed.canRead()){
				String strVersionid = "";
				// The version of the local copy comes from the table matching the category.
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
				try {
					// Sharelist audio is addressed by its full path and by the device id of the
					// list entry at position. Other audio passes strFilePath with the "N" flag.
					if(category != null && category.equalsIgnoreCase("sharelist")){
						String strShareFilePath = "";
						if(strSelectedDrivePath.endsWith("/")){
							strShareFilePath = strSelectedDrivePath + strFileName;
						}else{
							strShareFilePath = strSelectedDrivePath + "/" + strFileName;
						}
						getStreamTokenShareTask = new GetStreamTokenShareTask(getActivity().getApplicationContext(),this,isFromSharedByMe,filenameList.get(position).deviceID);
						getStreamTokenShareTask.execute(strShareFilePath,"audio","N");
					}else{
						getTokenTask = new GetStreamTokenTask(getActivity().getApplicationContext(),this,strIsfromsync,deviceServerID);
						getTokenTask.execute(strFilePath,"audio","N");
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}else if(Utility.willThumbFormForVideo(strFileName)) {
			// Video looks only in the download folder, not in offline storage.
			filePath = Utility.doesFileExist(getActivity().getApplicationContext(), strSelectedDrivePath, strFileName);
			if (filePath != null && filePath.exists() && filePath.canRead()) {
				openFile(strFileName, strFilePath, strSelectedDrivePath,"","");
			} else {
				if(category != null && category.equalsIgnoreCase("sharelist")){
					getStreamTokenShareTask = new GetStreamTokenShareTask(getActivity().getApplicationContext(),this,isFromSharedByMe,filenameList.get(position).deviceID);
					// Sharelist video uses the share token task and the entry's device id; other
					// video uses the account's token task and deviceServerID. Both pass the full
					// path with one slash.
					getStreamTokenShareTask.execute(strSelectedDrivePath.endsWith("/")?strSelectedDrivePath+strFileName:strSelectedDrivePath+"/"+strFileName,"video","y");
				}  else{
					getTokenTask = new GetStreamTokenTask(getActivity().getApplicationContext(),this,strIsfromsync,deviceServerID);
					getTokenTask.execute(strSelectedDrivePath.endsWith("/")?strSelectedDrivePath+strFileName:strSelectedDrivePath+"/"+strFileName,"video","y");
				}
			}
		}
	}


	public void openAudioVideoFile(String strFileCompletePath, String strFileName) {
		// Opens a local audio or video file in an external player. The audio-or-video choice
		// follows this.strFileName, not the name argument. Audio goes through this app's
		// FileProvider authority with read permission granted; video passes the path as a plain
		// URI.
		Intent intent = null;
		String strExtension = strFileName.substring(strFileName.lastIndexOf(".") + 1);
		MimeTypeMap oMimetypeMap = MimeTypeMap.getSingleton();
		String mimeType = oMimetypeMap.getMimeTypeFromExtension(strExtension.toLowerCase(Locale.getDefault()));

		if (Utility.getMimeTypeFromExtension(this.strFileName).indexOf("audio") != -1) {
			intent = new Intent(Intent.ACTION_VIEW);

			intent.setDataAndType(FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", new File(strFileCompletePath)), "audio/*");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(strFileCompletePath), "video/*");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		try {
			// The handler check avoids starting an intent nobody handles. The no-handler case and
			// both catches show the same no-viewer toast.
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

	public void openFile(String strFileName,String strFilePath,String strSelectedDrivePath,String strVersionid,String lmd) {
		// Refreshes showRationale, then always calls callOpenFileWithCheck with the same five
		// values. That call runs callOpenFile once both storage permissions are held and requests
		// them otherwise.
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
		// Detaches any dialog tagged "dialog" and shows MyDialogfileFragment with id 10 under the
		// same tag.
		FragmentTransaction oFragTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		Fragment oPrevFragment = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
		if (oPrevFragment != null) oFragTransaction.detach(oPrevFragment);

		DialogFragment oDialog = new MyDialogfileFragment(this,getActivity(), 10);
		oDialog.show(oFragTransaction, "dialog");
	}

	private void promptSDCardDilog() {
		// Same pattern with id 30; save reaches it when a secondary card is mounted before KitKat.
		// The constructor receives the activity and fragment in the opposite order from
		// showShareDialog.
		FragmentTransaction oFragTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		Fragment oPrevFragment = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
		if (oPrevFragment != null) oFragTransaction.detach(oPrevFragment);

		DialogFragment oDialog = new MyDialogfileFragment(getActivity(),PagerFragment.this, 30);
		oDialog.show(oFragTransaction, "dialog");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go to the Facebook callback manager first, then to the default handling.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}


	private void showSDCardDialog() {

		// Starts a restore of the current file into the local download folder. It gathers folder,
		// name, version, size, last-modified date and device id from the category's table or the
		// list entry, then picks a local name. An existing file of the same size ends with the
		// already-restored toast; otherwise DownloadProcessTask starts.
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

		// The sync flag is the pager entry's when a list exists, otherwise strIsfromsync.
		if(filenameList != null){
			save_fromSync = filenameList.get(position).is_fromSync;
		}
		else
			save_fromSync = strIsfromsync;
		// A single file takes its details from the table of its category. A missing row defaults
		// to version "1", an empty date and an empty device id, and the size stays empty.
		// downloadType is "other".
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
					strFileVersion = "1";
					lastInfoUpdateDate = "";
					strDeviceServerId = "";
				}

			} else if (category.equalsIgnoreCase("shortcut")) {
				// Shortcut rows of sync files use the lookup with an extra table argument. A
				// device id is taken only for non-sync files whose row has one.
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
						if (sizeAndVersionMap.containsKey("device_id_byserver"))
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

			// A list entry supplies folder, name and device id from the pager entry or the offline
			// entry; the table then supplies only version, size and date.
			if (filenameList != null) {
				FileInfo oFileInfo = filenameList.get(position);
				strRemotePath = oFileInfo.filepath;
				strFileName = oFileInfo.filename;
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
				String reffpath = "";
				// Sharelist files are looked up by their reference path, which also becomes the
				// remote path for the download.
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

			// Any non-image type, audio included, is passed as "video".
			String mimeType = Utility.getMimeTypeFromExtension(strFileName);
			if (mimeType.indexOf("image") != -1) {
				downloadType = "image";

			} else {
				downloadType = "video";

			}
		}

		String strFullRemotePath;
		// The full remote path joins folder and name with exactly one slash: "/docs" with "a.txt"
		// gives "/docs/a.txt", and so does "/docs/".
		if (strRemotePath.endsWith("/"))
			strFullRemotePath = strRemotePath + strFileName;
		else
			strFullRemotePath = strRemotePath + "/" + strFileName;

		// The local folder mirrors the remote folder under the root download path.
		strLocalPath = Utility.getRootDownloadPath(getActivity()
				.getApplicationContext()) + strRemotePath;
		String newFileName = strFileName;

		// Find a free local name; an existing file of the same size counts as already restored
		do {
			// Each pass tests one candidate name. A missing file ends the search with that name.
			// An existing file of a different size moves on to the name built for increment 1,
			// then 2, and so on.
			File f = new File(strLocalPath + File.separator + newFileName);

			if (f.exists()) {
				isFileExist = true;
				String filePath = strLocalPath + File.separator + newFileName;
				String localSize = Utility.getFileSize(filePath);

				// Sizes are compared as strings, ignoring case.
				if (localSize.equalsIgnoreCase(fileSize)) {
					isFileExist = true;
					break;
				} else {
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
			// Sharelist restores pass 5 and 3, the share flag, isFromSharedByMe and "1" as the
			// sync value. All other restores pass 0 and 3 with the file's own sync flag.
			if(category != null && category.equalsIgnoreCase("sharelist")){
				downloadProcesstask = new DownloadProcessTask(getActivity(), this, 5, 3, true, isFromSharedByMe);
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
			// The restore-initiated toast appears as soon as the task starts, before its outcome
			// is known.
			String toast_dlpath = mContext.getResources().getString(R.string.RESTORE_INITIATED);
			Toast.makeText(oActivity.getApplicationContext(), toast_dlpath, Toast.LENGTH_LONG).show();

		} else {
			String toast_dlpath = mContext.getResources().getString(R.string.FILE_ALREADY_RESTORED);
			Toast.makeText(oActivity.getApplicationContext(), toast_dlpath, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onDownloadProcessCompleted(String strResult) {
		
		// On success DownloadService is started and the dual-pane list is refreshed; any other
		// result is ignored.
		if(strResult.equalsIgnoreCase("SUCCESS")){
			Intent download_serviceIntent = new Intent(oActivity.getApplicationContext(), DownloadService.class);
			oActivity.startService(download_serviceIntent);
			if(isDualPane)
			{
				oUpdateListView.updateListview("");
			}
		}
		
	}

	@Override
	public void copyPublicLink() {
		// Clears the export flag so the next chooser result counts as a share, marks a public-link
		// copy and starts the share task with empty values. onShareTaskCompleted copies the link.
		isExportCalled = false;
		shareType = ShareType.COPY_PUBLIC_LINK;

		setFileToShare();
		String username = "";
		String sharewith = "";
		launchShareTask(username, sharewith);

	}

	@Override
	public void emailLink() {
		// Marks a normal share and opens the chooser in mail mode. The picked app comes back
		// through doSomethingWithReceivedIntent, which starts the share task; onShareTaskCompleted
		// then hands the link to that app.
		isExportCalled = false;
		shareType = ShareType.NORMAL_SHARE;
		setFileToShare();
		onShareDirectSend("NO", "");
	}

	private void exportFile(String strMimeType) {
		// Marks an export and opens the export dialog with the MIME type in the mimetype argument.
		isExportCalled = true;
		Bundle bnd = new Bundle();
		bnd.putString("mimetype", strMimeType);
		showExportDialog(bnd);

	}

	@Override
	public void postOnWall() {
		// The bottom bar is hidden while the wall post is prepared; onShareTaskCompleted shows it
		// again.
		bottomBar.setVisibility(View.INVISIBLE);
		isExportCalled = false;
		shareType = ShareType.POST_ON_WALL;

		setFileToShare();
		String username = "";
		String sharewith = "";
		launchShareTask(username, sharewith);

	}

	@Override
	public void postOnFriendWall() {
		// Only records the share type and the file; nothing is started here.
		isExportCalled = false;
		shareType = ShareType.POST_ON_FRIENDS_WALL;

		setFileToShare();

	}

	@Override
	public void twtMesg() {

		// Records a tweet share, then authenticates. With a stored token the share task starts at
		// once; otherwise Twitter login runs first.
		isExportCalled = false;
		shareType = ShareType.TWEET;
		setFileToShare();

		authenticateWithTwitter();

	}

	@Override
	public void onShareTaskCompleted(String[] sharelink) {

		// Handles the share task result, doing nothing once the activity is finishing. On success
		// the link is used according to shareType. Credential, unconfigured-account and
		// authentication failures clear all stored data; other failures show a message, and an
		// invalid server address or an empty result shows nothing.
		if(oActivity.isFinishing())
			return;

		isfacebookshare = true;
		if (bottomBar != null)
			bottomBar.setVisibility(View.VISIBLE);

		// The progress dialog from launchShareTask closes before the link is used.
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
				// A single file posts strFilePath, the full path from the arguments. A list entry
				// has its folder and name joined with one slash.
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
				// Friend-wall posts open the friend picker with the same path rules as wall posts
				// but no device id.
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
				// A null link leaves the clipboard untouched.
				if (content_url != null)
					ClipboardInterface.copyLink(mContext, content_url);

			} else if (shareType == ShareType.TWEET) {
				// The tweet dialog opens with the link as its starting text.
				showTwitterPostDialog(content_url);
			} else if (shareType == ShareType.NORMAL_SHARE) {
				// The link goes to the app picked in the chooser, whose component is kept in
				// imageReturnedIntent.
				EmailInterface.openMailIntentForShare(
						imageReturnedIntent.getComponent(),getActivity(),sharelink);
			}

		} else {
			// The message is lower-cased with the default locale before the search for the
			// invalid-credentials text.
			if ((result.toLowerCase(Locale.getDefault())
					.indexOf("invalid username or password") != -1)
					|| result.equalsIgnoreCase("INVALID PASSWORD")) {

				// Credential problems clear all stored data before the message appears.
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
		// This fragment is set as the dialog's target with request code 4000.
		newFragment.setArguments(bnd);
		newFragment.setTargetFragment(PagerFragment.this, 4000);
		newFragment.show(ft, "dialog");
	}

	public void shareCallBack() {
		// Waits ShareTask.DELAY before shareHandler shows the dialog and starts the share;
		// onTwitterAuthenticationFinished calls it after a successful login.
		shareHandler.sendEmptyMessageDelayed(0, ShareTask.DELAY);

	}

	public void removeExportDialog() {
		// Dismisses the dialog tagged "dialog" if there is one; any failure is ignored.
		try {
			DialogFragment frag = (DialogFragment) getFragmentManager()
					.findFragmentByTag("dialog");
			if (null != frag)
				frag.dismiss();
		} catch (Exception e) {
		}

	}
	
	@Override
	public void doSomethingWithReceivedIntent(Intent intent) {
		// Receives the app picked in the export or share chooser. For an export it locates the
		// file and either sends a local copy straight to the app or downloads it first, with
		// onDownloadTaskCompleted finishing the hand-off. For a share it starts the share task
		// with the view setting and password from the extras.
		removeExportDialog();
		imageReturnedIntent = intent;
		Bundle b = intent.getExtras();
		strComponentSelectedName = b.getString("name");
		// A name containing "facebook" turns any share into a wall post.
		if(strComponentSelectedName.indexOf("facebook") != -1){
			shareType = ShareType.POST_ON_WALL;
		}
		if (isExportCalled) {
			Intent exportIntent = intent;
			imageReturnedIntent = intent;
			if(Utility.isOnline(getActivity().getApplicationContext())){
				intent.getComponent().getPackageName();
				
				// Export source: the single file, else the pager entry, else the offline entry.
				if (position == -1) {
					exportPath = strSelectedDrivePath;
					exportFileName = strFileName;
				} else {
					if (selectedFile != null) {
						exportPath = selectedFile.filepath;
						exportFileName = selectedFile.filename;
					} else {
						exportPath = selectedOtherFile.filepath;
						exportFileName = selectedOtherFile.filename;
					}
				}

				// Sync flag for the export: the pager entry's flag first, then the offline entry's
				// in offline categories, or strIsfromsync elsewhere.
				if (category.startsWith("offline")) {
					if (selectedFile != null)
						export_fromSync = selectedFile.is_fromSync;
					else
						export_fromSync = selectedOtherFile.is_fromSync;
				} else {
					if (selectedFile != null)
						export_fromSync = selectedFile.is_fromSync;
					else
						export_fromSync = strIsfromsync;
				}

				// Offline lookups fetch only the version, so strLastModifiedDate stays empty for
				// them.
				String fileVersion = "", strLastModifiedDate = "";
				if (category.equalsIgnoreCase("search")) {

					fileVersion = Utility.getFileVersionFromSearchTable(getActivity(),
							exportFileName, exportPath);
					strLastModifiedDate = Utility.getFileLMDFromSearchTable(
							getActivity(), exportFileName, exportPath);

				} else if (category.equalsIgnoreCase("shortcut")) {
					fileVersion = Utility.getFileVersionFromShortcutTable(
							getActivity(), exportFileName, exportPath,
							export_fromSync);
					strLastModifiedDate = Utility
							.getFileLMDFromShortcutTable(getActivity(),
									exportFileName, exportPath,export_fromSync);

				} else if (category.startsWith("offline")) {
					fileVersion = OfflineUtility.getFileVersion(getActivity(),
							exportFileName, exportPath, export_fromSync);
				} else {
					if (category.equalsIgnoreCase("sync"))
						fileVersion = Utility.getFileVersion(getActivity(),
								exportFileName, exportPath, true);
					else
						fileVersion = Utility.getFileVersion(getActivity(),
								exportFileName, exportPath, false);

					strLastModifiedDate = Utility.getFileLMD(getActivity(),
							exportFileName, exportPath, export_fromSync);
				}

				// Offline files always take the local-copy route. Other files ask
				// checkVersionForDownload with folder, date and name.
				boolean blnCanDownload = category.startsWith("offline") ? true
						: Utility.checkVersionForDownload(exportPath,
								strLastModifiedDate, exportFileName,
								getActivity().getApplicationContext());
						if (blnCanDownload) {
							File fileToExport;
							if (category.startsWith("offline"))
								fileToExport = oOfflineUtility.doesFileExist(
										getActivity().getApplicationContext(),
										exportPath, exportFileName, export_fromSync);
							else
								fileToExport = Utility.doesFileExist1(getActivity().getApplicationContext(), exportPath, exportFileName, export_fromSync);
							// A local copy goes to the chosen app as a content URI from this app's
							// FileProvider, with read permission granted.
							if (fileToExport != null) {
								Uri fileUri = FileProvider.getUriForFile(
										mContext,
										mContext.getApplicationContext().getPackageName() + ".provider",
										fileToExport);
								
					            exportIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
					            exportIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					            startActivity(exportIntent);
						    } else {
						    	// With no local copy, media files from a list download first and
						    	// are handed over in onDownloadTaskCompleted. Other offline files
						    	// download too, and anything else opens through openFile.
						    	if ((Utility.willThumbFormForVideo(strFileName)
										|| Utility.getMimeTypeFromExtension(strFileName)
												.indexOf("image") != -1 || Utility
											.willThumbFormForPhoto(strFileName))
										&& position >= 0) {
									if (category.startsWith("offline"))
										downloadTask = new DownloadTask(
												getActivity().getApplicationContext(),
												this, false, export_fromSync,
												strLastModifiedDate, deviceServerID);
									else
										downloadTask = new DownloadTask(
												getActivity().getApplicationContext(),
												this, false, export_fromSync,
												strLastModifiedDate, deviceServerID);
									// The download path joins folder and name with one slash; the
									// pool executor is used from Ice Cream Sandwich on.
									if (exportPath.endsWith("/")) {
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
											downloadTask.executeOnExecutor(
													AsyncTask.THREAD_POOL_EXECUTOR,
													new String[] {
															exportFileName,
															exportPath + exportFileName,
															fileVersion });
										} else {
											downloadTask
													.execute(new String[] {
															exportFileName,
															exportPath
																	+ exportFileName,
															fileVersion });
										}
									} else {
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
											downloadTask.executeOnExecutor(
													AsyncTask.THREAD_POOL_EXECUTOR,
													new String[] {
															exportFileName,
															exportPath + "/"
																	+ exportFileName,
															fileVersion });
										} else {
											downloadTask
													.execute(new String[] {
															exportFileName,
															exportPath
																	+ "/"
																	+ exportFileName,
															fileVersion });
										}
									}
								}else if (category.startsWith("offline")) {
									if (category.startsWith("offline"))
										downloadTask = new DownloadTask(
												getActivity().getApplicationContext(),
												this, false, export_fromSync,
												strLastModifiedDate,
												deviceServerID);
									else
										downloadTask = new DownloadTask(
												getActivity().getApplicationContext(),
												this, false, export_fromSync,
												strLastModifiedDate,
												deviceServerID);
									if (exportPath.endsWith("/")) {
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
											downloadTask
													.executeOnExecutor(
															AsyncTask.THREAD_POOL_EXECUTOR,
															new String[] {
																	exportFileName,
																	exportPath
																			+ exportFileName,
																	fileVersion });
										} else {
											downloadTask
													.execute(new String[] {
															exportFileName,
															exportPath
																	+ exportFileName,
															fileVersion });
										}
									} else {
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
											downloadTask
													.executeOnExecutor(
															AsyncTask.THREAD_POOL_EXECUTOR,
															new String[] {
																	exportFileName,
																	exportPath
																			+ "/"
																			+ exportFileName,
																	fileVersion });
										} else {
											downloadTask
													.execute(new String[] {
															exportFileName,
															exportPath
																	+ "/"
																	+ exportFileName,
															fileVersion });
										}
									}
								} else {
									try {
										openFile(strFileName, strFilePath,
												strSelectedDrivePath, "",
												strLastModifiedDate);
									} catch (Exception e1) {
										e1.printStackTrace();
									}
								}
							}
						} else { // download the file if it is a media file
									// otherwise openFile
									
							if ((Utility.willThumbFormForVideo(strFileName)
										|| Utility.getMimeTypeFromExtension(strFileName).indexOf("image") != -1 
										|| Utility	.willThumbFormForPhoto(strFileName))
										&& position >= 0) {
								// The same media rule applies when checkVersionForDownload says
								// no: media files from a list download, everything else goes to
								// openFile.
								if (category.startsWith("offline"))
									downloadTask = new DownloadTask(
											getActivity().getApplicationContext(),
											this, false, export_fromSync, strLastModifiedDate,
											deviceServerID);
								else
									downloadTask = new DownloadTask(
											getActivity().getApplicationContext(),
											this, false, export_fromSync, strLastModifiedDate,
											deviceServerID);
								if (exportPath.endsWith("/")) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
										downloadTask.executeOnExecutor(
												AsyncTask.THREAD_POOL_EXECUTOR,
												new String[] { exportFileName,
														exportPath + exportFileName,
														fileVersion });
									} else {
										downloadTask.execute(new String[] {
												exportFileName,
												exportPath + exportFileName,
												fileVersion });
									}
								} else {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

										downloadTask.executeOnExecutor(
												AsyncTask.THREAD_POOL_EXECUTOR,
												new String[] {
														exportFileName,
														exportPath + "/"
																+ exportFileName,
														fileVersion });
									} else {
										downloadTask.execute(new String[] {
												exportFileName,
												exportPath + "/"
														+ exportFileName,
												fileVersion });
									}

								}
							} else
								openFile(strFileName, strFilePath, strSelectedDrivePath, "",
										strLastModifiedDate);
					}
				}else{
					// The export stops here without a connection.
					Utility.showToast(getActivity().getApplicationContext(),
							Utility.getNoInternetErrorMessage(mContext));
				}
		} else {
			// For a share, the extras carry the view setting and password chosen in the dialog,
			// passed on unchanged.
			String strShareCanview = b.getString("sharecanview");
			String strSharePwd = b.getString("sharepassword");

			launchShareTask(strShareCanview, strSharePwd);
		}

	}

	void launchShareTask(String canView, String shareWithPassword) {

		// Shows dialog id 3 and starts a share task with the view setting and password; the result
		// arrives in onShareTaskCompleted.
		showDialog(3);
		shareTask = new ShareTask(getActivity(), this, false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new String[] { canView, shareWithPassword });
		} else {
			shareTask.execute(new String[] { canView, shareWithPassword });

		}

	}
	void setFileToShare() {
		// Fills the share list with one ShareInfo for the current file: full path, type "file",
		// name, a sync-check marker, version, sync flag and device id. The parent folder for the
		// version lookup is cut from the full path.
		String strCheckSync = "N", strFileName = "", strFilePath = null, strVersion = null, deviceServerID = "";
		// A single file takes path, name and device id from the arguments, with a null device id
		// turned into an empty one; the marker stays "N".
		if (position == -1) {
			strFilePath = this.strFilePath;
			strFileName = this.strFileName;
			deviceServerID = this.deviceServerID == null ? "" : this.deviceServerID;
			String strParentPath = "";
			// The parent folder is everything before the first occurrence of the name, minus the
			// separating slash. "/docs/a.txt" with "a.txt" gives "/docs"; "/a.txt" gives an empty
			// string, which becomes "/".
			if (strFilePath != null && strFilePath.contains(strFileName)) {
				strParentPath = strFilePath.substring(0, strFilePath.indexOf(strFileName) - 1);
			}
			strParentPath = strParentPath.equals("") ? "/" : strParentPath;
			if (category.equalsIgnoreCase("search")) {
				strVersion = Utility.getFileVersionFromSearchTable(getActivity(),
						strFileName, strParentPath);
			} else if (category.equalsIgnoreCase("shortcut")) {
				String strSyncValue = strIsfromsync;
				if (filenameList != null)
					strSyncValue = filenameList.get(position).is_fromSync;
				strVersion = Utility.getFileVersionFromShortcutTable(getActivity(),
						strFileName, strParentPath, strSyncValue);
			} else if (category.startsWith("offline")) {
				String strSyncValue = strIsfromsync;
				if (filenameList != null)
					strSyncValue = filenameList.get(position).is_fromSync;
				strVersion = OfflineUtility.getFileVersion(getActivity(),
						strFileName, strParentPath, strSyncValue);
			} else {
				if (category.equalsIgnoreCase("sync"))
					strVersion = Utility.getFileVersion(getActivity(), strFileName,
							strParentPath, true);
				else
					strVersion = Utility.getFileVersion(getActivity(), strFileName,
							strParentPath, false);
			}
		} else {
			// Pager entries set the marker to "Y", offline entries keep "N", and with neither it
			// becomes empty.
			if (selectedFile != null) {
				strCheckSync = "Y";
				strFileName = selectedFile.filename;
				deviceServerID = this.selectedFile.deviceID;
			} else if (selectedOtherFile != null) {
				strFileName = selectedOtherFile.filename;
				deviceServerID = this.selectedOtherFile.deviceID;
			} else {
				strCheckSync = "";
			}

			if (selectedFile != null) {
				if (selectedFile.filepath.endsWith("/"))
					strFilePath = selectedFile.filepath + selectedFile.filename;
				else
					strFilePath = selectedFile.filepath + "/"
							+ selectedFile.filename;
			} else if (selectedOtherFile != null) {
				if (selectedOtherFile.filepath.endsWith("/"))
					strFilePath = selectedOtherFile.filepath
							+ selectedOtherFile.filename;
				else
					strFilePath = selectedOtherFile.filepath + "/"
							+ selectedOtherFile.filename;
			}

			String strParentPath = "";
			if (strFilePath != null && strFilePath.contains(strFileName)) {
				strParentPath = strFilePath.substring(0, strFilePath.indexOf(strFileName) - 1);
			}
			strParentPath = strParentPath.equals("") ? "/" : strParentPath;
			if (category.equalsIgnoreCase("search")) {
				strVersion = Utility.getFileVersionFromSearchTable(getActivity(),
						strFileName, strParentPath);
			} else if (category.equalsIgnoreCase("shortcut")) {
				String strSyncValue = strIsfromsync;
				if (filenameList != null)
					strSyncValue = filenameList.get(position).is_fromSync;
				strVersion = Utility.getFileVersionFromShortcutTable(getActivity(),
						strFileName, strParentPath, strSyncValue);
			} else if (category.startsWith("offline")) {
				String strSyncValue = strIsfromsync;
				if (filenameList != null)
					strSyncValue = filenameList.get(position).is_fromSync;
				strVersion = OfflineUtility.getFileVersion(getActivity(),
						strFileName, strParentPath, strSyncValue);
			} else {
				if (category.equalsIgnoreCase("sync"))
					strVersion = Utility.getFileVersion(getActivity(), strFileName,
							strParentPath, true);
				else
					strVersion = Utility.getFileVersion(getActivity(), strFileName,
							strParentPath, false);
			}
		}

		// The share list is set to null and then filled through getFilesForShare with this one
		// entry.
		ArrayListContainer.setFilesForShare(null);
		// The pager entry's own sync flag takes precedence over strIsfromsync.
		String strSyncFlag = strIsfromsync;
		if (filenameList!=null)
			strSyncFlag = filenameList.get(position).is_fromSync;

		ArrayListContainer.getFilesForShare().add(
				new ShareInfo(strFilePath, "file", strFileName, strCheckSync,
						strVersion, strSyncFlag,deviceServerID));
		
	}

	void showFacebookFriendList(String strFilePath, String strFileType, String fileName, String fileLink, String isSynced) {
		// Opens the friend picker activity with the file's path, type, name, link and sync flag as
		// extras.
		Intent intent = new Intent(this.getActivity(), FbFriendShareActivity.class);
		Bundle b = new Bundle();
		b.putString("filepath", strFilePath);
		b.putString("filetype", strFileType);
		b.putString("fileName", fileName);
		b.putString("fileLink", fileLink);
		b.putString("isSyncFile", isSynced);
		intent.putExtras(b);
		startActivity(intent);
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	private String getImageURL(String strFileName, String strFilePath, String isSync, String hasThumbnails, String version, String deviceId){
		SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		String username = "";
		String password = "";
		String servername = "";		
		if(isSync.equalsIgnoreCase("1")){
			servername = prefs.getString("idrive_sync_server_address", "");
			username = prefs.getString("idrivesync_username", "");
			password = prefs.getString("idrivesync_password", "");
		}else{
			username = prefs.getString("username", "");
			password = prefs.getString("password", "");
			servername = prefs.getString("servername", "");
		}
		String thumbURL = "https://" + servername + "/sc/evs/getThumbnail";
		String encodedPath = null;
		try {
			if(!Utility.isDedubServer(mContext).equalsIgnoreCase("yes")){
				if (strFilePath.endsWith("/"))
					encodedPath = URLEncoder.encode(strFilePath+strFileName, "UTF-8");
				else
					encodedPath = URLEncoder.encode(strFilePath + "/" + strFileName, "UTF-8");
			}else if(isSync.equalsIgnoreCase("1")){
				if (strFilePath.endsWith("/"))
					encodedPath = URLEncoder.encode(strFilePath+strFileName, "UTF-8");
				else
					encodedPath = URLEncoder.encode(strFilePath + "/" + strFileName, "UTF-8");
			}
		} catch(java.io.UnsupportedEncodingException ex){
			ex.printStackTrace();
		}
		username = URLEncoder.encode(username);
		password = URLEncoder.encode(password);

		if(deviceId == null || deviceId.isEmpty()){
			thumbURL = new String(thumbURL+
					"?p="+encodedPath+
					"&thumbnail_type=I&version="+version);
		}else{
			String filePathforShare = null;
			if (strFilePath.endsWith("/"))
				filePathforShare = Utility.getFilePathforDedupUsers(strFilePath+strFileName);
			else
				filePathforShare = Utility.getFilePathforDedupUsers(strFilePath + "/" + strFileName);
			try {
				filePathforShare = URLEncoder.encode(filePathforShare, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			thumbURL = new String(thumbURL+"?p="+filePathforShare+
					"&thumbnail_type=I&version="+version+"&device_id="+deviceId);
		}
		return thumbURL;
	}
	
	void showFBPostDialog(String strFilePath, String strFileType, String strFileName, String strFileLink, String isSync, String deviceId){
		// Builds Facebook link content titled with the file name and described with the app's via
		// string. It then shows the native dialog when possible, posts directly with a profile and
		// publish permission otherwise, and does nothing when neither holds. Any failure is only
		// printed.
		Bundle parms = new Bundle();
		try {
			//Find hasthumbnail for the file
			String hasthumbnail = null;
			String version = "", lastModifiedDate = "";
			HashMap<String, String> oFileDetails = null;
			// File details come from the main table, then the search table, then the shortcut
			// table, always under strSelectedDrivePath.
			oFileDetails = Utility.getFileDetails(strFileName,strSelectedDrivePath,getActivity().getApplicationContext(),isSync);
			if(oFileDetails == null)
				oFileDetails = 	Utility.getFileDetailsFromSearch(strFileName,strSelectedDrivePath,getActivity().getApplicationContext());
			if(oFileDetails == null)
				oFileDetails = Utility.getFileDetailsFromShortcut(strFileName,strSelectedDrivePath,getActivity().getApplicationContext(),isSync);
			if(oFileDetails != null){
				hasthumbnail = oFileDetails.get("hasthumbnail");
				lastModifiedDate = oFileDetails.get("lastmodifieddate");
				version = oFileDetails.get("version");
			}
			// Without a stored flag, thumbnail photo and video types count as having a thumbnail.
			if(hasthumbnail == null){
				if (Utility.willThumbFormForPhoto(strFileName) || Utility.willThumbFormForVideo(strFileName)){
					hasthumbnail = "y";
				} else {
					hasthumbnail = "n";
				}
			}
			//Current Facebook profile
			ShareLinkContent content = null;
			Profile profile = Profile.getCurrentProfile();
			
			// The image is the thumbnail URL for files with a thumbnail, a fixed folder image for
			// folders, and an image for the file's extension otherwise.
			if(hasthumbnail.equalsIgnoreCase("y")){
				content = new ShareLinkContent.Builder()
			    .setContentTitle(strFileName)
			    .setContentDescription(getResources().getString(R.string.via_idrive))
			    .setImageUrl(Uri.parse(getImageURL(strFileName,strSelectedDrivePath, isSync, hasthumbnail, version, deviceId)))
			    .setContentUrl(Uri.parse(strFileLink))
			    .build();
			}else if(strFileType.equalsIgnoreCase("folder")){
				content = new ShareLinkContent.Builder()
			    .setContentTitle(strFileName)
			    .setContentDescription(getResources().getString(R.string.via_idrive))
			    .setImageUrl(Uri.parse("https://www.cloudvault.example/mailer/images/folder.png"))
			    .setContentUrl(Uri.parse(strFileLink))
			    .build();
			}else{
				content = new ShareLinkContent.Builder()
			    .setContentTitle(strFileName)
			    .setContentDescription(getResources().getString(R.string.via_idrive))
			    .setImageUrl(Uri.parse(Utility.getURLForFileTypes(strFileName.substring(strFileName.lastIndexOf(".") + 1))))
			    .setContentUrl(Uri.parse(strFileLink))
			    .build();
			}
			
			//Finally show the dialog
			if(canPresentShareDialog){
				shareDialog.show(content);
			}else if (profile != null && hasPublishPermission()) {
				ShareApi.share(content, shareCallback);
		    }
		} catch (Exception e) {
			e.printStackTrace();
				}

	}
	
	private boolean hasPublishPermission() {
	    // True only with a current access token that includes publish_actions.
	    AccessToken accessToken = AccessToken.getCurrentAccessToken();
	    return accessToken != null && accessToken.getPermissions().contains("publish_actions");
	}

    void showDialog(int dialog) {
        // Shows MyDialogFragment with the given id and keeps it in newFragment. The lookup for an
        // older dialog uses the id as its tag, but every new one is added under "dialog", which is
        // the tag removeDialog looks for.
        try {
            FragmentTransaction ft = oActivity.getSupportFragmentManager()
                    .beginTransaction();
            Fragment prev = oActivity.getSupportFragmentManager()
                    .findFragmentByTag(String.valueOf(dialog));
            if (prev != null)
                ft.detach(prev);
            newFragment = new MyDialogFragment(this, dialog);
            newFragment.show(ft, "dialog");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeDialog() {
        // Dismisses whatever dialog is tagged "dialog", including those from showDialog; failures
        // are ignored.
        try {
            DialogFragment prev = (DialogFragment) oActivity.getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                prev.dismiss();
            }
        } catch (Exception e) {
        }
    }

    void multipleDelete() {
        // Deletes the current file on the server. It builds the file's full path, shows dialog id
        // 4 and runs MultipleDeleteTask with a one-element path array; the result arrives in
        // onTaskMultipleDeleteCompleted.
        try {
            FileInfo objstat = null;
            int deleteCount = 1;
            String iDriveFilePath = null;
            if (position == -1) {
                iDriveFilePath = strFilePath;
            } else {
                if (filenameList != null) {
                    objstat = filenameList.get(position);
                    if (objstat.filepath.endsWith("/")) {
                        iDriveFilePath = objstat.filepath + objstat.filename;
                    } else {
                        iDriveFilePath = objstat.filepath + "/" + objstat.filename;
                    }
                } else {

                    if (selectedOtherFile.filepath.endsWith("/")) {
                        iDriveFilePath = selectedOtherFile.filepath + selectedOtherFile.filename;
                    } else {
                        iDriveFilePath = selectedOtherFile.filepath + "/" + selectedOtherFile.filename;

                    }

                }
            }
            // deleteCount is 1, so the array holds exactly the current path.
            String trimmedIdrivePaths[] = new String[deleteCount];
            for (int i = 0; i < trimmedIdrivePaths.length; i++) {
                trimmedIdrivePaths[i] = iDriveFilePath;
            }

            showDialog(4);

            // Offline deletes pass the entry's own sync flag and device id. Elsewhere a non-empty
            // argument device id is used; otherwise the pager entry's device id, and without an
            // entry the argument value as it is.
            if (category.startsWith("offline")) {
                /** Delete offline files from server and offline folder **/
                if (filenameList != null) {
                    omultipleDeleteTask = new MultipleDeleteTask(
                            getActivity().getApplicationContext(), this,
                            objstat.is_fromSync, objstat.deviceID);

                } else {
                    omultipleDeleteTask = new MultipleDeleteTask(
                            getActivity().getApplicationContext(), this,
                            selectedOtherFile.is_fromSync, selectedOtherFile.deviceID);
                }

            } else if (deviceServerID != null) {
                if (!deviceServerID.isEmpty()) {
                    omultipleDeleteTask = new MultipleDeleteTask(getActivity()
                            .getApplicationContext(), this, strIsfromsync,
                            deviceServerID);
                } else {
                    omultipleDeleteTask = new MultipleDeleteTask(getActivity()
                            .getApplicationContext(), this, strIsfromsync,
                            (objstat != null) ? objstat.deviceID : deviceServerID);
                }
            } else {
                omultipleDeleteTask = new MultipleDeleteTask(getActivity()
                        .getApplicationContext(), this, strIsfromsync,
                        (objstat != null) ? objstat.deviceID : deviceServerID);

            }
            // The pool executor is used from API 14 on; older versions call execute.
            if (Build.VERSION.SDK_INT >= 14)
                omultipleDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, trimmedIdrivePaths);
            else
                omultipleDeleteTask.execute(trimmedIdrivePaths);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void authenticateWithTwitter() {

        // Preference mode 0 is private mode. A stored user_token means Twitter is already
        // authorised, so the share task starts at once.
        SharedPreferences pref = getActivity().getSharedPreferences("IDrivePrefFile", 0);

        if (pref.contains("user_token")) {
            launchShareTask("", "");
        } else {
            ((TargetFragmentInterface) getActivity()).setFragmentToCall(getClass().getName());
            showDialog(13);
            task = new TwitterAuthenticateTask(this.getActivity(), this);
            if (Build.VERSION.SDK_INT >= 14)
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                task.execute();

        }
    }

    @Override
    public void onTaskMultipleDeleteCompleted(String category,
                                              ArrayList<String> filestobedeleted, String deviceIdByServer,
                                              boolean isfromSync) {
        try {
            if (position == -1) {
                removeDialog();
                String result = omultipleDeleteTask.getResult();
                if (result.equalsIgnoreCase("SUCCESS")) {
                    // Sync deletes start a notification task; deletes outside offline categories
                    // refresh the folder details.
                    if (this.category.equalsIgnoreCase("sync")) {
                        new SendNotificationTask(mContext).execute("", "1004");
                    }

                    if (!this.category.startsWith("offline")) {
                        FolderDetailsTask omakeDatabaseTask = new FolderDetailsTask(
                                mContext);
                        if (Build.VERSION.SDK_INT >= 14)
                            omakeDatabaseTask.executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            omakeDatabaseTask.execute();
                    }
                    // Each deleted path splits at its last slash. "/docs/a.txt" gives folder
                    // "/docs" and name "a.txt"; "/a.txt" gives an empty folder, which becomes "/".
                    for (String s : filestobedeleted) {
                        int indexPos = s.lastIndexOf("/");
                        String filename = s.substring(indexPos + 1);
                        String filepath = s.substring(0, indexPos);
                        if (filepath.equalsIgnoreCase(""))
                            filepath = "/";
                        if (this.category.equalsIgnoreCase("search")) {
                            Utility.deleteSearchDataForDelete(getActivity()
                                    .getApplicationContext(), filepath, filename);
                        }
                        // Only non-sync files have timeline rows. They are matched by full source
                        // path, escaped for SQL, and by device id too when isDedubServer answers
                        // "yes".
                        if (strIsfromsync.equals("0")) {
                            String wherequery = "sourcepath"
                                    + " = "
                                    + DatabaseUtils.sqlEscapeString(s);
                            if (Utility.isDedubServer(getActivity()).equalsIgnoreCase("yes")) {
                                wherequery = wherequery + " AND " + "device_id_byserver" + "="
                                        + DatabaseUtils.sqlEscapeString(deviceIdByServer);
                            }

                            getActivity()
                                    .getContentResolver()
                                    .delete(MyIDriveOnlineProvider.CONTENT_URI_TIMELINEVIEW_INFO_TABLE,
                                            wherequery, null);
                        }
                        // The file then leaves the main, favourites and offline tables under its
                        // sync flag.
                        Utility.deleteFileDataForDelete(getActivity()
                                .getApplicationContext(), filepath, filename, strIsfromsync);

                        Utility.deleteFileDataForFav(filepath, filename, getActivity()
                                .getApplicationContext(), strIsfromsync);
                        OfflineUtility.deleteFileDataForOffline(getActivity().getApplicationContext(), filepath, filename, strIsfromsync);
                        // Each host type keeps its own download list. A failure here is printed
                        // and the loop goes on.
                        try {
                            if (FileListActivity.class.isInstance(getActivity())) {
                                ((FileListActivity) getActivity())
                                        .removeFileFromDownloadList(s);
                            }
                            if (SearchListActivity.class
                                    .isInstance(getActivity())) {
                                ((SearchListActivity) getActivity())
                                        .removeFileFromDownloadList(s);
                            }
                            if (ShortcutActivity.class
                                    .isInstance(getActivity())) {
                                ((ShortcutActivity) getActivity())
                                        .removeFileFromDownloadList(s);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // A quota-full flag that reads "true", including a missing one, is set to
                    // "false" for the sync or primary account. apply writes it in the background.
                    SharedPreferences pref = getActivity().getSharedPreferences("IDrivePrefFile", 0);
                    SharedPreferences.Editor editor = pref.edit();
                    if (strIsfromsync.equals("1")) {
                        if (pref.getString("issyncquotafull", "true")
                                .equalsIgnoreCase("true")) {
                            editor.putString("issyncquotafull", "false");
                        }
                    } else {
                        if (pref.getString("isquotafull", "true")
                                .equalsIgnoreCase("true")) {
                            editor.putString("isquotafull", "false");
                        }
                    }
                    editor.apply();

                    Toast.makeText(getActivity().getApplicationContext(),
                            R.string.SUCCESS_DELETE_ITEM_SINGLE,
                            Toast.LENGTH_SHORT).show();

                    // The list pane is refreshed in both layouts before the pager closes.
                    oUpdateListView.updateListview("");

                    if (isDualPane) {
                        launchBrandingFrag.removePager();

                    } else {
                        getActivity().finish();
                    }
                } else {
                    // Failure messages: an empty result shows the generic delete error.
                    // Credential, cancelled, blocked, unconfigured and authentication failures
                    // clear all data. An invalid server address shows nothing, and any other
                    // non-empty text is shown as is.
                    if (result.equals("")) {
                        Toast.makeText(getActivity().getApplicationContext(),
                                R.string.ERROR_DELETE, Toast.LENGTH_SHORT).show();
                    } else if (result.toLowerCase(Locale.getDefault()).indexOf(
                            "invalid username or password") != -1
                            || result.equalsIgnoreCase("INVALID PASSWORD")) {
                        Utility.deleteAlldata(getActivity().getApplicationContext());
                        Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
                    } else if (result
                            .equalsIgnoreCase("you are trying to access a canceled account.")) {
                        Utility.deleteAlldata(getActivity().getApplicationContext());
                        Utility.showToast(getActivity().getApplicationContext(), getResources().getString(
                                R.string.try_to_access_cancelled_account));

                    } else if (result != null) {

                        int pos = result.indexOf("ACCOUNT IS BLOCKED");
                        if (pos != -1) {

                            Utility.deleteAlldata(getActivity().getApplicationContext());
                            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(
                                    R.string.account_blocked));
                        } else {
                            int loc = result.indexOf("INVALID SERVER ADDRESS");
                            if (loc == -1) {
                                int s = result.indexOf("ACCOUNT NOT YET CONFIGURED");
                                if (s != -1) {
                                    Utility.deleteAlldata(getActivity().getApplicationContext());
                                    Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(
                                            R.string.accountnotyetconfigured));

                                } else {
                                    if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                                        Utility.showLongToast(getActivity().getApplicationContext(), getResources().getString(
                                                R.string.ERROR_ACCOUNT_MAINTENANCE));
                                    } else if (result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                                        Utility.showToast(getActivity().getApplicationContext(), getResources().getString(
                                                R.string.server_error_connection_msg));
                                    } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                                        Utility.deleteAlldata(getActivity().getApplicationContext());
                                        Utility.showToast(getActivity().getApplicationContext(),  getActivity().getResources().getString(
                                                R.string.MSG_AUTHEHTICATION_FAILED));
                                    } else if (!result.equalsIgnoreCase("")) {
                                        Toast.makeText(
                                                getActivity().getApplicationContext(), result,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // The entry leaves the list, and its original index from the untouched copy is
                // recorded as deleted, before the result is read.
                int currentPos = 0;
                int lmt = 0;

                if (filenameList != null) {
                    lmt = filenameList.size();
                    currentPos = filenameList.indexOf(selectedFile);
                    int indexRemove = filenameList_copy.indexOf(selectedFile);
                    filenameList.remove(selectedFile);
                    ArrayListContainer.getdeletedIndexes().add(indexRemove);

                    myPagerAdapter.notifyDataSetChanged();
                } else {
                    // On the details screen the offline entry leaves the list without thumbnails.
                    lmt = ArrayListContainer.getOfflineFilesWithOutThumb().size();
                    currentPos = ArrayListContainer.getOfflineFilesWithOutThumb().indexOf(selectedOtherFile);
                    ArrayListContainer.getOfflineFilesWithOutThumb().remove(selectedOtherFile);
                }

                removeDialog();
                String result = omultipleDeleteTask.getResult();
                if (result.equalsIgnoreCase("SUCCESS")) {
                    for (String s1 : filestobedeleted) {
                        int indexPos = s1.lastIndexOf("/");
                        String filename = s1.substring(indexPos + 1);
                        String filepath = s1.substring(0, indexPos);
                        if (filepath.equalsIgnoreCase(""))
                            filepath = "/";
                        if (this.category.equalsIgnoreCase("search")) {
                            Utility.deleteSearchDataForDelete(getActivity()
                                    .getApplicationContext(), filepath, filename);
                        }
                        if (strIsfromsync.equals("0")) {
                            String wherequery = "sourcepath"
                                    + " = "
                                    + DatabaseUtils.sqlEscapeString(s1);
                            if (Utility.isDedubServer(getActivity()).equalsIgnoreCase("yes")) {
                                wherequery = wherequery + " AND " + "device_id_byserver" + "="
                                        + DatabaseUtils.sqlEscapeString(deviceIdByServer);
                            }

                            getActivity()
                                    .getContentResolver()
                                    .delete(MyIDriveOnlineProvider.CONTENT_URI_TIMELINEVIEW_INFO_TABLE,
                                            wherequery, null);
                        }
                        Utility.deleteFileDataForDelete(getActivity()
                                .getApplicationContext(), filepath, filename, strIsfromsync);

                        Utility.deleteFileDataForFav(filepath, filename, getActivity()
                                .getApplicationContext(), strIsfromsync);
                        OfflineUtility.deleteFileDataForOffline(getActivity().getApplicationContext(), filepath, filename, strIsfromsync);

                        try {
                            if (FileListActivity.class.isInstance(getActivity())) {
                                ((FileListActivity) getActivity())
                                        .removeFileFromDownloadList(s1);
                            }
                            if (SearchListActivity.class
                                    .isInstance(getActivity())) {
                                ((SearchListActivity) getActivity())
                                        .removeFileFromDownloadList(s1);
                            }
                            if (ShortcutActivity.class
                                    .isInstance(getActivity())) {
                                ((ShortcutActivity) getActivity())
                                        .removeFileFromDownloadList(s1);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    Toast.makeText(getActivity().getApplicationContext(),
                            R.string.SUCCESS_DELETE_ITEM_SINGLE,
                            Toast.LENGTH_SHORT).show();

                    // For list entries the list pane is refreshed only in dual-pane mode.
                    if (isDualPane) {
                        oUpdateListView.updateListview("");
                    }
                    // Same neighbour rule as toggleOffline: removing the last entry selects the
                    // new last one; otherwise the same index, which now holds the next entry.
                    if (filenameList != null) {
                        if (filenameList.size() < 1) {
                            if (isDualPane) {
                                launchBrandingFrag.removePager();
                            } else {
                                getActivity().finish();
                            }
                        } else if (currentPos == (lmt - 1)) {
                            onPageSelected(lmt - 2);
                        } else {
                            onPageSelected(currentPos);
                        }
                    } else if (ArrayListContainer.getOfflineFilesWithOutThumb() != null) {

                        // The details screen shows a single entry, so it closes.
                        if (isDualPane) {
                            launchBrandingFrag.removePager();
                        } else {
                            getActivity().finish();
                        }
                    }
                } else {
                    // Failure messages follow the same rules as for a single file.
                    if (result.equals("")) {
                        Toast.makeText(getActivity().getApplicationContext(),
                                R.string.ERROR_DELETE, Toast.LENGTH_SHORT).show();
                    } else if (result.toLowerCase(Locale.getDefault()).indexOf(
                            "invalid username or password") != -1
                            || result.equalsIgnoreCase("INVALID PASSWORD")) {
                        Utility.deleteAlldata(getActivity().getApplicationContext());
                        Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
                    } else if (result
                            .equalsIgnoreCase("you are trying to access a canceled account.")) {
                        Utility.deleteAlldata(getActivity().getApplicationContext());
                        Utility.showToast(getActivity().getApplicationContext(), getResources().getString(
                                R.string.try_to_access_cancelled_account));

                    } else if (result != null) {

                        int pos = result.indexOf("ACCOUNT IS BLOCKED");
                        if (pos != -1) {

                            Utility.deleteAlldata(getActivity().getApplicationContext());
                            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(
                                    R.string.account_blocked));
                        } else {
                            int loc = result.indexOf("INVALID SERVER ADDRESS");
                            if (loc == -1) {
                                int s1 = result.indexOf("ACCOUNT NOT YET CONFIGURED");
                                if (s1 != -1) {
                                    Utility.deleteAlldata(getActivity().getApplicationContext());
                                    Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(
                                            R.string.accountnotyetconfigured));

                                } else {
                                    if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                                        Utility.deleteAlldata(getActivity().getApplicationContext());
                                        Utility.showToast(getActivity().getApplicationContext(),  getActivity().getResources().getString(
                                                R.string.MSG_AUTHEHTICATION_FAILED));
                                    } else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                                        Utility.showLongToast(getActivity().getApplicationContext(), getResources().getString(
                                                R.string.ERROR_ACCOUNT_MAINTENANCE));
                                    } else if (result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                                        Utility.showToast(getActivity().getApplicationContext(), getResources().getString(
                                                R.string.server_error_connection_msg));
                                    } else if (!result.equalsIgnoreCase("")) {
                                        Toast.makeText(
                                                oActivity.getApplicationContext(), result,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }

                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void openTwitterWebview(String url) {
        // Twitter login continues in a web page: the progress dialog closes and the URL opens in
        // TwitterWebviewFragment.
        removeDialog();
        Bundle args = new Bundle();
        args.putString("url", url);
        showTwitterAuthenticatonDialog(args);

    }

    void showTwitterAuthenticatonDialog(Bundle args) {
        // Replaces any dialog tagged "dialog" with the login web view under the same tag.
        FragmentTransaction ft = this.getFragmentManager().beginTransaction();
        Fragment prev = this.getFragmentManager().findFragmentByTag("dialog");
        if (prev != null)
            ft.detach(prev);
        DialogFragment newFragment = new TwitterWebviewFragment(getActivity(),
                this, args.getString("url"));
        newFragment.show(ft, "dialog");
    }


    @Override
    public void tweet(String tweet) {
        // Ignores text that is blank after trimming. Otherwise it closes the current dialog, shows
        // dialog id 12 and sends the tweet.
        toTweet = tweet;
        toTweet = toTweet.replace(" \n", " ");
        if (toTweet.trim().length() > 0) {
            removeDialog();
            this.showDialog(12);
            tweetTask = new TweetTask(getActivity(), this);
            if (Build.VERSION.SDK_INT >= 14)
                tweetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        toTweet);
            else
                tweetTask.execute(toTweet);

        }
    }

    @Override
    public void onTweetTaskCompleted() {
        // A null status shows nothing. SUCCESS shows a toast, Authenticate restarts the login, and
        // retweet quotes the rejected text. Any other status is shown when online, or the
        // no-internet message when not.
        removeDialog();
        String status = tweetTask.getResult();
        if (status != null) {
            if (status.equalsIgnoreCase("SUCCESS")) {
                Utility.showToast(mContext, getResources().getString(R.string.SUCCESS_TWEET));
            } else if (status.equalsIgnoreCase("Authenticate")) {
                authenticateWithTwitter();
            } else if (status.equalsIgnoreCase("retweet")) {
                Utility.showLongToast(
                        getActivity(),
                        mContext.getResources().getString(
                                R.string.THE_TWEET)
                                + toTweet
                                + mContext.getResources().getString(
                                R.string.CAN_NOT_SENT));

            } else {
                if (Utility.isOnline(getActivity())) {
                    Utility.showToast(mContext, status);
                } else {
                    Utility.showToast(mContext, Utility.getNoInternetErrorMessage(mContext));
                }
            }

        }
    }

    void showTwitterPostDialog(String prefillText) {
        // Replaces any dialog tagged "dialog" with the tweet editor, prefilled with the link.
        FragmentTransaction ft = getActivity().getSupportFragmentManager()
                .beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager()
                .findFragmentByTag("dialog");
        if (prev != null)
            ft.detach(prev);
        DialogFragment newFragment = new TwitterPostDialog(getActivity(),
                prefillText, this);
        newFragment.show(ft, "dialog");
    }

    @Override
    public void onTwitterAuthenticationFinished(Integer returnCode) {
        // Only a successful login continues; the share task then starts after the delay in
        // shareCallBack.
        removeDialog();

        if (returnCode != null && returnCode.intValue() == TwitterAuthenticateTask.AUTH_SUCCESS) {
            shareCallBack();
        }

    }

    @Override
    public void onDownloadTaskCompleted(String shareCanView, String sharePassword) {
        // Finishes a download for an export, an open or the streaming fallback. The details
        // screen's own bar is hidden and reset first.
        if (!isPagerView) {
            progressBar.setVisibility(View.GONE);
            progressBar.setProgress(0);
        }

        removeDialog();

        // file Download completed
        String result = "";
        // With no task the result stays empty, which ends in the generic download error.
        if (downloadTask != null)
            result = downloadTask.getResult();

        // On success the local file is found at the export location or at the argument location.
        if (result.equalsIgnoreCase("SUCCESS")) {
            File file = null;
            if ((exportPath != "") && (exportPath != ""))
                file = Utility.doesFileExist1(getActivity().getApplicationContext(), exportPath,
                        exportFileName, export_fromSync);
            else
                file = Utility.doesFileExist1(getActivity().getApplicationContext(), strSelectedDrivePath,
                        strFileName, strIsfromsync);

            if (file != null) {
                // In pager mode the chooser intent always gets the file. On the details screen it
                // gets the file only during an export, which this also ends; otherwise the file
                // opens in a viewer.
                if (isPagerView) {
                    Uri uri = FileProvider.getUriForFile(mContext,
                            mContext.getApplicationContext().getPackageName() + ".provider", file);
                    imageReturnedIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    imageReturnedIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(imageReturnedIntent);
                } else if (isExportCalled) {
                    isExportCalled = false;
                    Uri uri = FileProvider.getUriForFile(mContext,
                            mContext.getApplicationContext().getPackageName() + ".provider", file);
                    imageReturnedIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    imageReturnedIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(imageReturnedIntent);
                } else {

                    Uri uri = FileProvider.getUriForFile(mContext,
                            mContext.getApplicationContext().getPackageName() + ".provider", file);
                    if ((exportPath != "") && (exportPath != "")) {
                        openFileIntent(exportPath, exportFileName, uri);
                    } else {
                        openFileIntent(strSelectedDrivePath, strFileName, uri);
                    }

                }
            }

            // update Cache DB
            if (Utility.isFileExistsinCacheDB(exportFileName, exportPath,
                    getActivity().getApplicationContext())) {
                // file data already present in Cached DB, call update API
                Utility.updateDataToCacheDB(exportFileName, exportPath, shareCanView, sharePassword,
                        getActivity().getApplicationContext());

            } else {
                // insert data to CacheDB
                Utility.insertDataToCacheDB(exportFileName, exportPath, shareCanView, sharePassword,
                        getActivity().getApplicationContext());

            }

        } else if (result.toLowerCase(Locale.getDefault()).indexOf("invalid username or password") != -1
                || result.equalsIgnoreCase("INVALID PASSWORD")) {
            // User changed the password.Delete The user data and show a
            // message
            Utility.deleteAlldata(getActivity().getApplicationContext());
            // Credential, cancelled, blocked, unconfigured and authentication failures clear all
            // stored data. Maintenance, connection and no-internet messages show their own text,
            // and anything else shows the generic download error.
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();

        } else if (result.equalsIgnoreCase("you are trying to access a canceled account.")) {
            // User tried to login with cancelled account,show an error and
            // delete user data
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();

        } else if (result != null && result.indexOf("ACCOUNT IS BLOCKED") != -1) {
            // user tried to use a blocked account,delete user data and show
            // message

            Utility.deleteAlldata(getActivity().getApplicationContext());
            Toast.makeText(getActivity().getApplicationContext(), R.string.account_blocked,
                    Toast.LENGTH_SHORT).show();

        } else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
            // nothing is shown for an invalid server address
        } else if (result.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
            // user tried to use a ACCOUNT NOT YET CONFIGURED Account,delete
            // user data and show message
            Utility.deleteAlldata(getActivity().getApplicationContext());

            Utility.showToast(getActivity().getApplicationContext(),
                    getActivity().getResources().getString(R.string.accountnotyetconfigured));


        } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            // Invalid Credentials .
            Utility.deleteAlldata(getActivity().getApplicationContext());

            Utility.showToast(getActivity().getApplicationContext(),
                    getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));


        } else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {

            Utility.showLongToast(getActivity().getApplicationContext(),
                    getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));


        } else if (result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {

            Utility.showToast(getActivity().getApplicationContext(),
                    getResources().getString(R.string.server_error_connection_msg));


        } else if (result.equalsIgnoreCase(getResources().getString(R.string.NO_INTERNET_CONNECTION))) {

            Utility.showLongToast(getActivity().getApplicationContext(),
                    getResources().getString(R.string.NO_INTERNET_CONNECTION));
        } else {
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.ERROR_DOWNLOADING_FILE, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showMyDialog() {
        // Progress dialog id 14 appears only in pager mode; the details screen shows its own bar.
        if (isPagerView)
            showDialog(14);
    }

    @Override
    public void setProgress(Integer value) {
        // Progress goes to the details screen's bar, or in pager mode to the bar of the last
        // dialog shown, when it has one.
        if (!isPagerView) {
            progress = value;
            progressBar.setProgress(value.intValue());
        } else {
            progress = value;
            if ((newFragment != null) && (newFragment.progressBar != null)) {
                newFragment.progressBar.setProgress(value.intValue());
            }
        }
    }

    // open file with external viewer
    private void openFileIntent(String filePath, String strFileName, Uri uri) {

        // Needs mounted external media. The MIME type from the name becomes the intent type, and a
        // null type or a missing viewer shows the no-viewer toast.
        if (Utility.checkExternalMedia().equals(Environment.MEDIA_MOUNTED)) {
            String strExtension = Utility.getMimeTypeFromExtension(strFileName);
            if (strExtension == null) {
                Utility.showToast(getActivity().getApplicationContext(),
                        getResources().getString(R.string.ERROR_NO_VIEWER));
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, strExtension);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Utility.showToast(getActivity().getApplicationContext(),
                        getResources().getString(R.string.ERROR_NO_VIEWER));

            } catch (Exception e) {

                Utility.showToast(getActivity().getApplicationContext(),
                        getResources().getString(R.string.ERROR_NO_VIEWER));
            }
        } else {
            Utility.showToast(getActivity().getApplicationContext(),
                    getResources().getString(R.string.ERROR_MEDIA_NOT_CONNECTED));
        }

    }

    public void onShareDirectSend(String shareCanView, String sharePassword) {
        // Opens the export dialog for text in mail and share mode, carrying the view setting and
        // password; emailLink calls it with "NO" and an empty password.
        Bundle bundle = new Bundle();
        bundle.putString("mimetype", "text/*");
        bundle.putString("mail", "yes");
        bundle.putString("share", "yes");
        bundle.putString("sharecanview", shareCanView);
        bundle.putString("sharepassword", sharePassword);
        showExportDialog(bundle);

    }

    @Override
    public void onShareSettingDilaogClosed(String shareCanView, String sharePassword) {
        // Same dialog as onShareDirectSend, opened when the share settings dialog closes with the
        // chosen view setting and password.
        Bundle bundle = new Bundle();
        bundle.putString("mimetype", "text/*");
        bundle.putString("mail", "yes");
        bundle.putString("share", "yes");
        bundle.putString("sharecanview", shareCanView);
        bundle.putString("sharepassword", sharePassword);
        showExportDialog(bundle);

    }

    /**
     * get server URl to fetch thumbnail
     *
     * @param fileinfo
     * @return server URL
     */
    public String getServerURL(FileInfo fileinfo) {
        // Builds the getThumbnail URL for a pager entry with account name, password, encoded path,
        // thumbnail type I, version and private key. Sync entries use the sync server and account.
        // With the dedup preference "yes", other entries pass the path through
        // getFilePathforDedupUsers and add device_id.
        SharedPreferences prefs = getActivity().getSharedPreferences(
                "IDrivePrefFile", 0);
        strSyncEnabled = prefs.getString("syncEnabled", "");
        String strPath = "/";
        String strFullPath = "";
        if (fileinfo.filepath.endsWith("/")) {
            strFullPath = fileinfo.filepath + fileinfo.filename;
        } else
            strFullPath = fileinfo.filepath + "/" + fileinfo.filename;
        // The folder is the full path up to the last occurrence of the name, minus the slash:
        // "/docs/a.txt" gives "/docs", and "/a.txt" gives an empty string that becomes "/".
        if (!(strFullPath.equals("/"))) {
            int position = strFullPath.lastIndexOf(fileinfo.filename);
            strPath = strFullPath.substring(0, position - 1);
        }
        if (strPath.equals(""))
            strPath = "/";
        String username = "";
        String password = "";
        String pvtkey = "";
        // password and private key are only read once the value before them was encoded
        try {
            username = URLEncoder.encode(prefs.getString("username", ""), "UTF-8");
            try {
                password = URLEncoder.encode(prefs.getString("password", ""), "UTF-8");
                try {
                    pvtkey = prefs.getString("encpassword", "");
                    if ((pvtkey != null) && (!pvtkey.equalsIgnoreCase(""))) {
                        pvtkey = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), pvtkey);
                    }
                    pvtkey = URLEncoder.encode(pvtkey, "UTF-8");
                } catch (Exception e) {
                    // keep the key as far as it was read
                }
            } catch (Exception e) {
                password = "";
            }
        } catch (Exception e) {
            // credentials stay empty
        }
        // The version comes from the table matching the category, keyed by the entry's name,
        // folder and, where the table needs it, sync flag.
        String version;
        if (category.equalsIgnoreCase("search"))

            version = Utility.getFileVersionFromSearchTable(getActivity(), fileinfo.filename,
                    strPath);

        else if (category.equalsIgnoreCase("shortcut"))
            version = Utility.getFileVersionFromShortcutTable(getActivity(), fileinfo.filename, strPath,
                    fileinfo.is_fromSync);
        else if (category.startsWith("offline"))
            version = OfflineUtility.getFileVersion(getActivity(), fileinfo.filename, strPath,
                    fileinfo.is_fromSync);
        else if (category.equalsIgnoreCase("sync"))
            version = Utility.getFileVersion(getActivity(), fileinfo.filename, strPath, true);
        else
            version = Utility.getFileVersion(getActivity(), fileinfo.filename, strPath, false);
        String URL = "";
        String device_id = "";
        String serveraddress = "";
        // Sync entries replace the primary account read above with the sync account.
        if (fileinfo.is_fromSync.equalsIgnoreCase("1")) {
            serveraddress = prefs.getString("idrive_sync_server_address", "");
            username = prefs.getString("idrivesync_username", "");
            password = prefs.getString("idrivesync_password", "");

        } else
            serveraddress = prefs.getString("servername", "");

        URL = "https://" + serveraddress + "/sc/evs/getThumbnail";
        String strAddDeviceId = "no";
        strAddDeviceId = prefs.getString("dedup", "no");
        device_id = fileinfo.deviceID;
        if ((strAddDeviceId.equalsIgnoreCase("yes"))
                && (!fileinfo.is_fromSync.equalsIgnoreCase("1"))) {
            String strFilePathforDedup = Utility.getFilePathforDedupUsers(strFullPath);
            try {
                strFilePathforDedup = URLEncoder.encode(strFilePathforDedup, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The dedup form carries device_id as well; both forms send the path encoded as UTF-8.
            URL = new String(URL + "?uid=" + username + "&pwd=" + password + "&p="
                    + strFilePathforDedup + "&thumbnail_type=I" + "&version=" + version + "&pvtkey="
                    + pvtkey + "&device_id=" + device_id);

        } else {

            try {
                strFullPath = URLEncoder.encode(strFullPath, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            URL = new String(URL + "?uid=" + username + "&pwd=" + password + "&p=" + strFullPath
                    + "&thumbnail_type=I" + "&version=" + version + "&pvtkey=" + pvtkey);
        }
        return URL;
    }

    // get server URl for actual file download
    public String getServerDownloadURL(FileInfo fileinfo) {
        // Same as getServerURL but for the downloadFile endpoint and without a thumbnail type.
        // instantiateItem uses it for GIFs, so the file itself loads instead of a still thumbnail.
        SharedPreferences prefs = getActivity().getSharedPreferences(
                "IDrivePrefFile", 0);
        strSyncEnabled = prefs.getString("syncEnabled", "");
        String strPath = "/";
        String strFullPath = "";
        if (fileinfo.filepath.endsWith("/")) {
            strFullPath = fileinfo.filepath + fileinfo.filename;
        } else
            strFullPath = fileinfo.filepath + "/" + fileinfo.filename;
        if (!(strFullPath.equals("/"))) {
            int position = strFullPath.lastIndexOf(fileinfo.filename);
            strPath = strFullPath.substring(0, position - 1);
        }
        if (strPath.equals(""))
            strPath = "/";
        String username = "";
        String password = "";
        String pvtkey = "";
        // password and private key are only read once the value before them was encoded
        try {
            username = URLEncoder.encode(prefs.getString("username", ""), "UTF-8");
            try {
                password = URLEncoder.encode(prefs.getString("password", ""), "UTF-8");
                try {
                    pvtkey = prefs.getString("encpassword", "");
                    if ((pvtkey != null) && (!pvtkey.equalsIgnoreCase(""))) {
                        pvtkey = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), pvtkey);
                    }
                    pvtkey = URLEncoder.encode(pvtkey, "UTF-8");
                } catch (Exception e) {
                    // keep the key as far as it was read
                }
            } catch (Exception e) {
                password = "";
            }
        } catch (Exception e) {
            // credentials stay empty
        }
        String version;
        if (category.equalsIgnoreCase("search"))

            version = Utility.getFileVersionFromSearchTable(getActivity(), fileinfo.filename,
                    strPath);

        else if (category.equalsIgnoreCase("shortcut"))
            version = Utility.getFileVersionFromShortcutTable(getActivity(), fileinfo.filename, strPath,
                    fileinfo.is_fromSync);
        else if (category.startsWith("offline"))
            version = OfflineUtility.getFileVersion(getActivity(), fileinfo.filename, strPath,
                    fileinfo.is_fromSync);
        else if (category.equalsIgnoreCase("sync"))
            version = Utility.getFileVersion(getActivity(), fileinfo.filename, strPath, true);
        else
            version = Utility.getFileVersion(getActivity(), fileinfo.filename, strPath, false);
        String URL = "";
        String device_id = "";
        String serveraddress = "";
        if (fileinfo.is_fromSync.equalsIgnoreCase("1")) {
            serveraddress = prefs.getString("idrive_sync_server_address", "");
            username = prefs.getString("idrivesync_username", "");
            password = prefs.getString("idrivesync_password", "");

        } else
            serveraddress = prefs.getString("servername", "");

        URL = "https://" + serveraddress + "/sc/evs/downloadFile";
        String strAddDeviceId = "no";
        strAddDeviceId = prefs.getString("dedup", "no");
        device_id = fileinfo.deviceID;
        if ((strAddDeviceId.equalsIgnoreCase("yes"))
                && (!fileinfo.is_fromSync.equalsIgnoreCase("1"))) {
            String strFilePathforDedup = Utility.getFilePathforDedupUsers(strFullPath);
            try {
                strFilePathforDedup = URLEncoder.encode(strFilePathforDedup, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            URL = new String(URL + "?uid=" + username + "&pwd=" + password + "&p="
                    + strFilePathforDedup + "&version=" + version + "&pvtkey=" + pvtkey
                    + "&device_id=" + device_id);

        } else {

            try {
                strFullPath = URLEncoder.encode(strFullPath, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            URL = new String(URL + "?uid=" + username + "&pwd=" + password + "&p=" + strFullPath
                    + "&version=" + version + "&pvtkey=" + pvtkey);
        }
        return URL;
    }

    // get server URl of the thumbnail after rotate changes
    public String getServerURLForRatateChanges(FileInfo fileinfo, String strType) {
        SharedPreferences prefs = getActivity().getSharedPreferences(
                "IDrivePrefFile", 0);
        String strPath = "/";
        String strFullPath = "";

        if (fileinfo.filepath.endsWith("/")) {
            strFullPath = fileinfo.filepath + fileinfo.filename;
        } else
            strFullPath = fileinfo.filepath + "/" + fileinfo.filename;

        if (!(strFullPath.equals("/"))) {
            int position = strFullPath.lastIndexOf(fileinfo.filename);
            strPath = strFullPath.substring(0, position - 1);
        }
        if (strPath.equals(""))
            strPath = "/";
        String username = "";
        String password = "";
        String pvtkey = "";

        String version;
        // password, private key and path are only encoded once the value before them was encoded
        try {
            username = URLEncoder.encode(prefs.getString("username", ""), "UTF-8");
            try {
                password = URLEncoder.encode(prefs.getString("password", ""), "UTF-8");
                try {
                    prefs.getString("servername", "");
                    pvtkey = prefs.getString("encpassword", "");
                    if ((pvtkey != null) && (!pvtkey.equalsIgnoreCase(""))) {
                        pvtkey = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), pvtkey);
                    }

                    pvtkey = URLEncoder.encode(pvtkey, "UTF-8");
                    strFullPath = URLEncoder.encode(strFullPath, "UTF-8");

                } catch (Exception e) {
                    // keep the values as far as they were read
                }
            } catch (Exception e) {
                password = "";
            }
        } catch (Exception e) {
            // credentials stay empty
        }

        if (category.equalsIgnoreCase("search"))

            version = Utility.getFileVersionFromSearchTable(getActivity(), fileinfo.filename,
                    strPath);

        else if (category.equalsIgnoreCase("shortcut"))
            version = Utility.getFileVersionFromShortcutTable(getActivity(), fileinfo.filename, strPath,
                    fileinfo.is_fromSync);
        else if (category.startsWith("offline"))
            version = OfflineUtility.getFileVersion(getActivity(), fileinfo.filename, strPath,
                    fileinfo.is_fromSync);
        else if (category.equalsIgnoreCase("sync"))
            version = Utility.getFileVersion(getActivity(), fileinfo.filename, strPath, true);
        else
            version = Utility.getFileVersion(getActivity(), fileinfo.filename, strPath, false);
        String URL = "";

        String serveraddress = "";
        if (fileinfo.is_fromSync.equalsIgnoreCase("1")) {
            serveraddress = prefs.getString("idrive_sync_server_address", "");
            username = prefs.getString("idrivesync_username", "");
            password = prefs.getString("idrivesync_password", "");

        } else
            serveraddress = prefs.getString("servername", "");
        URL = "https://" + serveraddress + "/sc/evs/getThumbnail";

        // A stored version that is not a number makes Integer.valueOf throw NumberFormatException
        // in the two version-plus-one branches.
        if (strType.equalsIgnoreCase("Tiny")) {
            URL = new String(URL + "?uid=" + username + "&pwd=" + password + "&p=" + strFullPath
                    + "&thumbnail_type=T" + "&version=" + version + "&pvtkey=" + pvtkey);
        } else if (strType.equalsIgnoreCase("version")) {
            int ver = Integer.valueOf(version);
            ver = ver + 1;
            URL = new String(URL + "?uid=" + username + "&pwd=" + password + "&p=" + strFullPath
                    + "&thumbnail_type=I" + "&version=" + String.valueOf(ver) + "&pvtkey=" + pvtkey);
        } else if (strType.equalsIgnoreCase("versionTiny")) {
            int ver = Integer.valueOf(version);
            ver = ver + 1;
            URL = new String(URL + "?uid=" + username + "&pwd=" + password + "&p=" + strFullPath
                    + "&thumbnail_type=T" + "&version=" + String.valueOf(ver) + "&pvtkey=" + pvtkey);
        } else {
            URL = new String(URL + "?uid=" + username + "&pwd=" + password + "&p=" + strFullPath
                    + "&thumbnail_type=I" + "&version=" + version + "&pvtkey=" + pvtkey);
        }
        return URL;
    }

	private String getfileversion(FileInfo pagerFileInfo) {

		String fullPathObtained = "";
		String version = "1";

		String vpath = pagerFileInfo.filepath;
		String drivePathFromEvs;
		if (vpath.endsWith("/")) {
			fullPathObtained = pagerFileInfo.filepath + pagerFileInfo.filename;
		} else {
			fullPathObtained = pagerFileInfo.filepath + "/" + pagerFileInfo.filename;
		}

		if (!fullPathObtained.equals("/")) {
			// The folder is the full path up to the last occurrence of the name, minus the slash;
			// an empty folder becomes "/".
			drivePathFromEvs = fullPathObtained.substring(0, fullPathObtained.lastIndexOf(pagerFileInfo.filename) - 1);
		} else {
			drivePathFromEvs = "";
		}

		if (drivePathFromEvs.equals("")) {
			drivePathFromEvs = "/";
		}

		if(category.equalsIgnoreCase("search")){
			version = Utility.getFileVersionFromSearchTable(getActivity(), pagerFileInfo.filename,drivePathFromEvs);
		}
		else if(category.equalsIgnoreCase("shortcut")){
			version = Utility.getFileVersionFromShortcutTable(getActivity(), pagerFileInfo.filename,drivePathFromEvs,pagerFileInfo.is_fromSync);
		}
		else if(category.startsWith("offline")){
			version = OfflineUtility.getFileVersion(getActivity(), pagerFileInfo.filename, drivePathFromEvs,pagerFileInfo.is_fromSync);
		}else if(category.equalsIgnoreCase("sync")){
			version = Utility.getFileVersion(getActivity(), pagerFileInfo.filename, drivePathFromEvs,true);
		}else{
			version = Utility.getFileVersion(getActivity(), pagerFileInfo.filename,drivePathFromEvs,false);
		}
		return version;
	}

	@Override
	public void streamingFile(String strResulttext, String strMediaType,String strToken, String strFName, String mp4_stream,String isfromsync) {

		// Receives a stream token. On success it builds a datafiles URL from the encoded file name
		// and the token, on the sync server when isfromsync is "1" and on the primary server
		// otherwise, and opens it in a player. Failures clear stored data for credential,
		// cancelled, blocked, unconfigured and authentication errors.
		if(null!=strResulttext&&strResulttext.equalsIgnoreCase("SUCCESS")){
			{	String stremaurl="";
				String encodeFName=strFName;
				SharedPreferences settings = mContext.getSharedPreferences(
						"IDrivePrefFile", Context.MODE_PRIVATE);

				String fName=settings.getString("servername", "");
				//extracting the extension from the file name.
				String ext=strFName.substring(strFName.lastIndexOf(".")+1);

				MimeTypeMap mtm=null;
				String enviromentDirParam="";

				String contentType="";

				try {
					encodeFName=URLEncoder.encode(strFName,"UTF-8");
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}

				strSyncEnabled = settings.getString("syncEnabled","");
				if(isfromsync.equalsIgnoreCase("1"))
				{
					fName=settings.getString("idrive_sync_server_address","");
				}

				fName = "https://"+fName;
				// Only the encoded file name goes into the path, followed by the token.
				enviromentDirParam="/evs/datafiles/"+encodeFName+"?token="+strToken+"";

				mtm = MimeTypeMap.getSingleton();
				contentType=mtm.getMimeTypeFromExtension(ext.toLowerCase(Locale.getDefault()));

				Intent intent = new Intent(Intent.ACTION_VIEW);
				if(strMediaType.equalsIgnoreCase("audio")){
					stremaurl=fName+enviromentDirParam;
					intent.setDataAndType(Uri.parse(stremaurl), contentType);
				}
				else {
					if (mp4_stream.equalsIgnoreCase("y") || strMediaType.equalsIgnoreCase("video")) {
						stremaurl = fName + enviromentDirParam + "&mp4_stream=yes";
					} else {
						stremaurl = fName + enviromentDirParam;
					}
					intent.setDataAndType(Uri.parse(stremaurl), "video/*");
				}


				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				try{
					final PackageManager packageManager = mContext.getPackageManager();
					final List<ResolveInfo> listApps = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
					if(listApps.size() <= 0){
						// no app can stream the file, so download it instead
						String version="";
						String lastModifiedDate="";

						// Version and date come from the category's table; categories other than
						// search, shortcut and sync, offline included, use the main lookup. Dialog
						// id 1 then shows while DownloadTask fetches the file, and
						// onDownloadTaskCompleted opens it.
						if(category.equalsIgnoreCase("search")){
							version = Utility.getFileVersionFromSearchTable(mContext, strFileName,strSelectedDrivePath);
							lastModifiedDate = Utility.getFileLMDFromSearchTable(mContext, strFileName, strSelectedDrivePath);
						}
						else if(category.equalsIgnoreCase("shortcut")){
							version = Utility.getFileVersionFromShortcutTable(mContext, strFileName,strSelectedDrivePath,strIsfromsync);
							lastModifiedDate= Utility.getFileLMDFromShortcutTable(mContext, strFileName, strSelectedDrivePath, strIsfromsync);
						}
						else if(category.equalsIgnoreCase("sync")){
							version = Utility.getFileVersion(mContext, strFileName,strSelectedDrivePath,true);
							lastModifiedDate=Utility.getFileLMD(mContext, strFileName, strSelectedDrivePath, strIsfromsync);
						}else{
							version = Utility.getFileVersion(mContext, strFileName,strSelectedDrivePath,false);
							lastModifiedDate = Utility.getFileLMD(mContext, strFileName, strSelectedDrivePath, strIsfromsync);
						}
						showDialog(1);
						downloadTask=new DownloadTask(mContext, this,false,strIsfromsync,lastModifiedDate,deviceServerID);
						downloadTask.execute(strFileName,strFilePath,version);
					}
					else{
						startActivity(intent);
					}
				}
				catch (ActivityNotFoundException e) {
					Toast.makeText(mContext, R.string.ERROR_NO_VIEWER, Toast.LENGTH_SHORT).show();
				}
				catch (Exception e) {
					Toast.makeText(mContext, R.string.ERROR_NO_VIEWER, Toast.LENGTH_SHORT).show();
				}
			}}
		else{

			if (strResulttext.toLowerCase(Locale.getDefault()).indexOf("invalid username or password") != -1)
			{
				Utility.deleteAlldata(mContext);
				Toast.makeText(mContext, R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
			}
			else if (strResulttext.equalsIgnoreCase("INVALID PASSWORD"))
			{
				Utility.deleteAlldata(mContext);
				Toast.makeText(mContext, R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
			}
			else if(strResulttext.equalsIgnoreCase("you are trying to access a canceled account.")){
				Utility.deleteAlldata(mContext);
				Toast.makeText(mContext, R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();
			}
			else if(strResulttext!=null&&strResulttext.indexOf("ACCOUNT IS BLOCKED")!=-1){
				Utility.deleteAlldata(mContext);
				Utility.showToast(mContext, mContext.getResources().getString(R.string.account_blocked));
			}
			else if(strResulttext.indexOf("INVALID SERVER ADDRESS")!=-1){}
			else if(strResulttext.indexOf("ACCOUNT NOT YET CONFIGURED")!=-1){
				Utility.deleteAlldata(mContext);
				Utility.showToast(mContext, mContext.getResources().getString(R.string.accountnotyetconfigured));
			}
			else if(strResulttext.equalsIgnoreCase("AUTHENTICATION FAILED")){
				Utility.deleteAlldata(mContext);
				Utility.showToast(mContext, mContext.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
			}
			else{
				Toast.makeText(mContext, strResulttext, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void showDailogStreaming(){
		// Progress dialog id 1 is shown while a stream token is fetched.
		showDialog(1);
	}

	@Override
	public void removeDailogStreaming(){
		removeDialog();
	}

	@Override
	public void onFileVersionClickReload(String downloadPath, String downloadFName, String version, String lastModifiedDate, String fileContentLength) {


		// Reopens the file through openFile, passing the five values in the order received.
		openFile(downloadPath, downloadFName, version, lastModifiedDate, fileContentLength);
	}

	@Override
	public void rotateLeft() {
		// Left rotation is sent as 270 degrees and right rotation as 90.
		rotateImage(270);
	}

	@Override
	public void rotateRight() {
		rotateImage(90);
	}

	@Override
	public void onRotateImageTaskCompleted(String downloadPath,String modifiedDate, String version, String fileContentLength, String degree) {

		// Updates local state after a server-side rotation. Cache keys are the image fetcher's
		// hashes of the URLs with ".0" appended; the "version" and "versionTiny" keys carry the
		// stored version plus one.
		String mainKey = pagerImageFetcher.getHashKey(getServerURLForRatateChanges(selectedFile,""))+".0";
		String srcTinyKey = pagerImageFetcher.getHashKey(getServerURLForRatateChanges(selectedFile,"Tiny"))+".0";
		String destTinyKey = pagerImageFetcher.getHashKey(getServerURLForRatateChanges(selectedFile,"versionTiny"))+".0";
		String destGridKey = pagerImageFetcher.getHashKey(getServerURLForRatateChanges(selectedFile,"version"))+".0";

		// Each cached thumbnail is rotated under its old key before it is renamed to its new key.
		ThumbnailManipulator.rotateIntermediateThumbnail(getActivity(), mainKey, Integer.valueOf(degree));
		ThumbnailManipulator.renameIntermediateThumbnail(getActivity(), mainKey, destGridKey);
		ThumbnailManipulator.rotateTinyThumbnail(getActivity(), srcTinyKey, Integer.valueOf(degree));
		ThumbnailManipulator.rotateSmallThumbnail(getActivity(), mainKey, Integer.valueOf(degree));
		ThumbnailManipulator.rotateCommomThumbnail(getActivity(), mainKey, Integer.valueOf(degree));

		ThumbnailManipulator.renameTinyThumbnail(getActivity(), srcTinyKey, destTinyKey);
		ThumbnailManipulator.renameSmallThumbnail(getActivity(), mainKey, destGridKey);
		ThumbnailManipulator.renameCommomThumbnail(getActivity(), mainKey, destGridKey);

		String newVersion = version;
		// no version reported by the server: derive it from the stored one
		if(null!= newVersion &&  newVersion.equalsIgnoreCase("")) {
			// An empty version becomes the stored version plus one, so stored "7" gives "8". A
			// null version stays null and leaves the version column of every table unchanged.
			newVersion = getfileversion(selectedFile);
			newVersion = String.valueOf(Integer.valueOf(newVersion) + 1);
			if (newVersion != null) {
				if (newVersion.equalsIgnoreCase("31")) {
				}
			}
		}

		if (category.equalsIgnoreCase("sync"))
		{
			SendNotificationTask task = new SendNotificationTask(mContext);
			task.execute(" ","1001");
		}

		// The new date, version and size go to the main or sync table, the search table, the
		// favourites table and the offline table.
		updateFileDataForFileInfo(selectedFile.filepath,selectedFile.filename,modifiedDate,newVersion,fileContentLength,selectedFile.is_fromSync);
		updateFileDataForSearch(selectedFile.filepath,selectedFile.filename,modifiedDate,newVersion,fileContentLength);
		updateFileDataForFav(selectedFile.filepath,selectedFile.filename,modifiedDate,newVersion,fileContentLength,selectedFile.is_fromSync);
		updateFileDataForOfflineInfo(selectedFile.filepath,selectedFile.filename,modifiedDate,newVersion,fileContentLength,selectedFile.is_fromSync);

		// Pager and list are redrawn so they use the new keys.
		myPagerAdapter.notifyDataSetChanged();
		updatelistInterface.updateListAdapter();
		removeDialog();
	}

	void rotateImage(Integer degree)
	{
		// Shows dialog id 1 and sends the full path and degrees to RotateImageTask with the
		// entry's sync flag; it needs a selected pager entry.
		showDialog(1);

		String downloadPath;

		if(selectedFile.filepath.endsWith("/"))
			downloadPath = selectedFile.filepath+selectedFile.filename;
		else
			downloadPath = selectedFile.filepath+"/"+selectedFile.filename;

		if (category.startsWith("offline"))
			rotateImageTask = new RotateImageTask(mContext, this,selectedFile.is_fromSync);
		else
			rotateImageTask = new RotateImageTask(mContext, this ,selectedFile.is_fromSync);
		rotateImageTask.execute(downloadPath, degree.toString());
	}

	private void startBtmTimer() {
		// Replaces any pending timer with a fresh one that hides the bars after 5000 ms.
		clearBtmTimer();
		m_bottomBarTimer = new Timer();
		m_bottomBarTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				hideBottomBar();
			}
		}, 5000L);
	}

	private void hideBottomBar() {
		// The timer calls this from its own thread, so the visibility changes are posted to the UI
		// thread. Any exception there is printed.
		try{
			if (bottomBar != null) {
				oActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try{
							bottomBar.setVisibility(View.INVISIBLE);
							countView.setVisibility(View.INVISIBLE);
							textFileName.setVisibility(View.INVISIBLE);
							topBar.setVisibility(View.INVISIBLE);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				});
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void showBottomBar() {
		// Shows the bars, plus the header in pager mode, then restarts the auto-hide timer.
		// Offline details entries return before the timer.
		if (bottomBar != null) {
			bottomBar.setVisibility(View.VISIBLE);
			if(isPagerView){
				countView.setVisibility(View.VISIBLE);
				textFileName.setVisibility(View.VISIBLE);
				topBar.setVisibility(View.VISIBLE);
			}

			if (null != selectedOtherFile)
				return;

			boolean b_canshowaction = true;
			/* auto-hide the bars only for images */
			if (position == -1 || Utility.willThumbFormForVideo(strFileName)) {
				// The checks use strFileName, the argument file, not the current page.
				b_canshowaction = false;
			}

			if (b_canshowaction && !Utility.getMimeTypeFromExtension(strFileName).contains("image")) {
				b_canshowaction = false;
			}

			if (b_canshowaction) {
				startBtmTimer();
			}
		}
	}

	private void toggleBtmBarVisibility() {
		// A photo tap flips the bars: invisible becomes visible, and any other state hides them.
		if (bottomBar != null) {
			if (bottomBar.getVisibility() == View.INVISIBLE) {
				showBottomBar();
			} else {
				hideBottomBar();
			}
		}
	}

	protected void updateFileDataForSearch(String filePath,
			String filename,String lastModifiedDate,String version,String sablContentLength) {

		// Writes the new date, size and, when it is not null, version into the search table row
		// for the file; failures are only printed.
		try {
			ContentValues contentValuesData= new ContentValues();
			contentValuesData.put("lastmodifieddate", lastModifiedDate);
			if(version!=null){
				contentValuesData.put("version", version);
			}
			contentValuesData.put("contentlength", sablContentLength);

			SearchInfoDB database=new SearchInfoDB(mContext);
			database.updateFileDetails(contentValuesData,filePath ,filename);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void updateFileDataForFav(String filePath,
			String filename, String lastModifiedDate, String version,
			String sablContentLength, String isFromSync) {

		// Same for the favourites table, which is also matched by sync flag; the number of updated
		// rows is printed.
		try {
			ContentValues contentValuesData= new ContentValues();
			contentValuesData.put("lastmodifieddate", lastModifiedDate);

			if (null != version) {
				contentValuesData.put("version", version);
			}

			contentValuesData.put("contentlength", sablContentLength);

			FavInfoDB database=new FavInfoDB(mContext);
			int count=database.updateFileDetails(contentValuesData, filePath,
					filename, isFromSync);

			System.out.println("no of rows updated after rotation in Fav TAble"+count);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void updateFileDataForFileInfo(String filePath,
			String filename,String lastModifiedDate,String version,String sablContentLength, String isfromsync) {

		// Sync files update the sync file table, others the main file table, with the same three
		// columns.
		try {
			ContentValues contentValuesData= new ContentValues();
			if(isfromsync.equalsIgnoreCase("1")){
				contentValuesData.put("lastmodifieddate", lastModifiedDate);

				if(version!=null){
					contentValuesData.put("version", version);
				}

				contentValuesData.put("contentlength", sablContentLength);

				SyncFileInfoDB database=new SyncFileInfoDB(mContext);
				database.updateFileDetails(contentValuesData,filePath ,filename);
			}else{
				contentValuesData.put("lastmodifieddate", lastModifiedDate);

				if(version!=null){
					contentValuesData.put("version", version);
				}

				contentValuesData.put("contentlength", sablContentLength);

				FileInfoDB database=new FileInfoDB(mContext);
				database.updateFileDetails(contentValuesData,filePath ,filename);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void updateFileDataForOfflineInfo(String filePath,
			String filename,String lastModifiedDate,String version,String sablContentLength, String isfromsync) {

		// Same for the offline table, matched by name, folder and sync flag.
		try {
			ContentValues contentValuesData= new ContentValues();
			contentValuesData.put("lastmodifieddate", lastModifiedDate);

			if(version!=null){
				contentValuesData.put("version", version);
			}

			contentValuesData.put("contentlength", sablContentLength);

			OfflineInfoDB database=new OfflineInfoDB(mContext);
			database.updateFileDetails(filename, filePath, isfromsync, contentValuesData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void bottomBarHideAction() {
		// Photo taps pass through here to the bar toggle.
		toggleBtmBarVisibility();
	}

	private void clearBtmTimer() {
		// Cancels and purges the timer and drops it, so a later startBtmTimer starts clean; a null
		// timer is ignored.
		if (m_bottomBarTimer != null) {
			m_bottomBarTimer.cancel();
			m_bottomBarTimer.purge();
			m_bottomBarTimer = null;
		}
	}

	@Override
	public void onPhotoTap(View view, float x, float y) {
		// A photo tap toggles the bars and keeps the window fullscreen. Below API 11 the flag is
		// always set; from 11 on, only while the action bar is hidden. A missing action bar throws
		// NullPointerException, which is caught.
		bottomBarHideAction();	

		try{
			if (Build.VERSION.SDK_INT < 11){
				getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}else{
				/* full screen mode for the pager view */
				if(!getActivity().getActionBar().isShowing()){
					getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
					getActivity().getWindow().getDecorView().setSystemUiVisibility(8);
				}

			}
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}

	@Override
	public void path_InternalMemory() {
		// Stores a download folder under primary external storage in the per-user preferences,
		// marks it as internal, and restarts the restore.
		File internalFile = Environment.getExternalStorageDirectory();
		SharedPreferences.Editor editor = getActivity().getSharedPreferences(Utility.getPreferenceNameWithUsername(mContext), 0).edit();
		editor.putString("downloadpath", internalFile.getAbsolutePath() + "/" + "Idrive_download");
		editor.putString("intextmemory", "int");
		editor.commit();
		showSDCardDialog();
	}

	@Override
	public void path_ExternalMemory() {
		// Uses the secondary card when Environment2 reports it mounted and primary external
		// storage otherwise, stores the matching "ext" or "int" marker, then restarts the restore.
		String sdcardpath = "";

		try {
			Environment2.updateDevices(); 

			if (Environment2.getSecondaryExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
				File sdcardFile = Environment2.getSecondaryExternalStorageDirectory();
				sdcardpath = sdcardFile.getAbsolutePath();
			} else {
				sdcardpath = "";
			}

		} catch (NoSecondaryStorageException e) {
			e.printStackTrace();
			sdcardpath = "";
		}

		SharedPreferences.Editor editor = getActivity().getSharedPreferences(Utility.getPreferenceNameWithUsername(mContext), 0).edit();

		if (!sdcardpath.equals("")) {
			editor.putString("downloadpath", sdcardpath + "/" + "Idrive_download");
			editor.putString("intextmemory", "ext");
			editor.commit();
		} else {
			editor.putString("downloadpath", Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "Idrive_download");
			editor.putString("intextmemory", "int");
			editor.commit();
		}

		showSDCardDialog();
	}

    @Override
    public void streamingShareFile(String result, String fileType,
                                   String authToken, String filePath, String mp4Stream, boolean useServerName) {
        // Receives a stream token for a sharelist file. It builds a datafiles URL from the encoded
        // full path and the token, on the primary server when useServerName is true and on the
        // share server otherwise, then opens a player or shows the no-viewer toast.
        if (result.equalsIgnoreCase("SUCCESS")) {

            try {
                filePath = URLEncoder.encode(filePath, "UTF-8");
            } catch (UnsupportedEncodingException e) {

                e.printStackTrace();
            }
            SharedPreferences oPrefs = getActivity().getSharedPreferences(
                    "IDrivePrefFile",
                    Context.MODE_PRIVATE);
            // The extension is taken from the encoded path; URLEncoder leaves dots alone, so
            // "/docs/a.mp3" still gives "mp3".
            String extension = filePath.substring(filePath.lastIndexOf(".") + 1);
            String streamingServer;
            if (useServerName)
                streamingServer = oPrefs.getString("servername", "");
            else
                streamingServer = oPrefs.getString("shareevsserver", "");

            String url = "https://" + streamingServer + "/evs/" + "datafiles/"
                    + filePath + "?token=" + authToken;


            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    extension.toLowerCase(Locale.getDefault()));

            Intent shareIntent = new Intent(Intent.ACTION_VIEW);

            if (fileType.equalsIgnoreCase("audio")) {
                shareIntent.setDataAndType(Uri.parse(url), type);
            } else {
                if (mp4Stream.equalsIgnoreCase("y") || fileType.equalsIgnoreCase("video")) {
                    url += "&mp4_stream=yes";
                }
                shareIntent.setDataAndType(Uri.parse(url), "video/*");
            }

            shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                List<ResolveInfo> list_external = getActivity()
                        .getPackageManager().queryIntentActivities(shareIntent,
                                PackageManager.MATCH_DEFAULT_ONLY);
                if (list_external.size() <= 0) {
                    Toast.makeText(mContext, R.string.ERROR_NO_VIEWER,
                            Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    startActivity(shareIntent);
                }
            } catch (ActivityNotFoundException oActNotFound) {
                Toast.makeText(mContext, R.string.ERROR_NO_VIEWER,
                        Toast.LENGTH_SHORT).show();

            } catch (Exception oEx) {
                Toast.makeText(mContext, R.string.ERROR_NO_VIEWER,
                        Toast.LENGTH_SHORT).show();
            }
        } else if (result.toLowerCase(Locale.getDefault()).indexOf(
                "invalid username or password") != -1
                || result.equalsIgnoreCase("INVALID PASSWORD")) {
            // Credential, blocked, cancelled, unconfigured and authentication failures clear all
            // stored data. An invalid server address shows nothing, and any other text is shown as
            // is.
            Utility.deleteAlldata(mContext);
            Toast.makeText(mContext, R.string.ERROR_PASSWORD_CHANGE,
                    Toast.LENGTH_SHORT).show();
        } else if (result != null
                && result.indexOf("ACCOUNT IS BLOCKED") != -1) {
            Utility.deleteAlldata(mContext);
            Toast.makeText(mContext, R.string.account_blocked,
                    Toast.LENGTH_SHORT).show();
        } else if (result
                .equalsIgnoreCase("you are trying to access a canceled account.")) {
            Utility.deleteAlldata(mContext);
            Toast.makeText(mContext, R.string.try_to_access_cancelled_account,
                    Toast.LENGTH_SHORT).show();
        } else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
            // an invalid server address shows nothing
        } else if (result.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
            Utility.deleteAlldata(mContext);
            Utility.showToast(
                    mContext,
                    mContext.getResources().getString(
                            R.string.accountnotyetconfigured));
        } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            Utility.deleteAlldata(mContext);
            Utility.showToast(mContext, mContext
                    .getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));

        } else if (result
                .equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
            Utility.showLongToast(mContext, getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        } else if (result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
            Utility.showToast(mContext, getResources().getString(
                    R.string.server_error_connection_msg));
        } else {
            Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Long presses show the button's name as a horizontally centred toast. Returning false
        // leaves the press unconsumed.
        switch (v.getId()) {

            case R.id.id_delete:
                Toast toastDelete = Toast.makeText(oActivity,
                        R.string.delete, Toast.LENGTH_SHORT);
                toastDelete.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                toastDelete.show();
                break;

            case R.id.id_export:
                Toast toastMenu = Toast.makeText(oActivity,
                        R.string.menu_export, Toast.LENGTH_SHORT);
                toastMenu.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                toastMenu.show();
                break;

            case R.id.id_hide_fragment:
                Toast toastTab = Toast.makeText(oActivity,
                        R.string.FULL_VIEW, Toast.LENGTH_SHORT);
                toastTab.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                toastTab.show();
                break;

            case R.id.id_offline_icon:
                Toast toastOff = Toast.makeText(oActivity,
                        R.string.btn_offline, Toast.LENGTH_SHORT);
                toastOff.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                toastOff.show();
                break;

            case R.id.id_open:
                Toast toastOpen = Toast.makeText(oActivity, R.string.OPEN,
                        Toast.LENGTH_SHORT);
                toastOpen.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                toastOpen.show();
                break;

            case R.id.id_save:
                Toast toastSave = Toast.makeText(oActivity, R.string.save,
                        Toast.LENGTH_SHORT);
                toastSave.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                toastSave.show();
                break;

            case R.id.id_share:
                Toast toastShare = Toast.makeText(oActivity, R.string.share,
                        Toast.LENGTH_SHORT);
                toastShare.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                toastShare.show();
                break;

            case R.id.id_thumbnail:
                Toast toastthumb = Toast.makeText(oActivity,
                        R.string.THUMBNAIL, Toast.LENGTH_SHORT);
                toastthumb.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                toastthumb.show();
                break;

            default:
                break;
        }
        return false;
    }

    public void callSave() {
        // Restore always goes through saveWithCheck, which runs save once both storage permissions
        // are held.
        if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(oActivity, storagePermissions)) {
            if (permissions.dispatcher.PermissionUtils.shouldShowRequestPermissionRationale(oActivity, storagePermissions)) {
                PagerFragmentPermissionsDispatcher.saveWithCheck(PagerFragment.this);
            } else {
                PagerFragmentPermissionsDispatcher.saveWithCheck(PagerFragment.this);
            }
        } else {
            PagerFragmentPermissionsDispatcher.saveWithCheck(PagerFragment.this);
        }
    }

    public void callShowDialog() {
        // Shows dialog id 5; the sharelist save path reaches it after the permission check.
        showDialog(5);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Handles the storage permission answer. When anything was denied, it finds the storage
        // permissions refused with no rationale left, stores the rationale flag, and offers the
        // app settings dialog if any were refused that way; otherwise the dispatcher handles the
        // result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Context ctx = mContext;
        SharedPreferences.Editor editor = ctx.getSharedPreferences("IDrivePremissionFile", Context.MODE_PRIVATE).edit();

        if ((grantResults.length > 0) && ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
            List<String> permissionRequested = new ArrayList<>();
            List<String> requestPermissionlist = new ArrayList<>();
            if (PermissionUtils.shouldShowRequestPermissionRationale(oActivity, storagePermissions)) {
                for (int i = 0; i < storagePermissions.length; i++)
                    requestPermissionlist.add(storagePermissions[i]);

                for (int i = 0; i < permissions.length; i++)
                    permissionRequested.add(permissions[i]);

                // requestPermissionlist starts as the storage permissions not in this request and
                // then gains the ones just granted, so it lists every storage permission not
                // denied now.
                requestPermissionlist.removeAll(permissionRequested);

                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_DENIED) {
                        requestPermissionlist.add(permissions[i]);
                    }
                }
                // A storage permission counts as permanently refused when no rationale would be
                // shown and it is not in that list. For example, READ denied with never-ask-again
                // while WRITE is granted puts only READ in deniedWPermission.
                List<String> deniedWPermission = new ArrayList<>();
                for (int sPermission = 0; sPermission < storagePermissions.length; sPermission++) {
                    String mPer = storagePermissions[sPermission];
                    showRationale = shouldShowRequestPermissionRationale(mPer);
                    if (!showRationale && !requestPermissionlist.contains(mPer)) {
                        deniedWPermission.add(storagePermissions[sPermission]);
                    }
                }
                // Only the flag of the last storage permission checked is stored.
                editor.putBoolean("isNeverAskAgain", showRationale);
                editor.commit();
                if (deniedWPermission.size() > 0) {
                    //Show Dialog
                    if (dialogForOpenSettings.isShowing())
                        return;
                    // The settings dialog is offered unless it is already on screen.
                    showSnackBar();
                } else {
                    PagerFragmentPermissionsDispatcher.onRequestPermissionsResult(PagerFragment.this, requestCode, grantResults);
                }
                return;
            } else {
                // The same computation runs when no rationale is due for the pair.
                for (int i = 0; i < storagePermissions.length; i++)
                    requestPermissionlist.add(storagePermissions[i]);

                for (int i = 0; i < permissions.length; i++)
                    permissionRequested.add(permissions[i]);

                requestPermissionlist.removeAll(permissionRequested);

                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_DENIED) {
                        requestPermissionlist.add(permissions[i]);
                    }
                }
                List<String> deniedWPermission = new ArrayList<>();
                for (int sPermission = 0; sPermission < storagePermissions.length; sPermission++) {
                    String mPer = storagePermissions[sPermission];
                    showRationale = shouldShowRequestPermissionRationale(mPer);
                    if (!showRationale && !requestPermissionlist.contains(mPer)) {
                        deniedWPermission.add(storagePermissions[sPermission]);
                    }
                }
                editor.putBoolean("isNeverAskAgain", showRationale);
                editor.commit();
                if (deniedWPermission.size() > 0) {
                    //Show Dialog
                    if (dialogForOpenSettings.isShowing())
                        return;
                    showSnackBar();
                } else {
                    PagerFragmentPermissionsDispatcher.onRequestPermissionsResult(PagerFragment.this, requestCode, grantResults);
                }
                return;
            }
        }
        // Results with nothing denied go straight to the dispatcher, which runs the pending
        // action.
        PagerFragmentPermissionsDispatcher.onRequestPermissionsResult(PagerFragment.this, requestCode, grantResults);
    }

    private void showSnackBar() {
        // Fills the reused dialog with the storage rationale and an open-settings button; the
        // button dismisses the dialog and opens this app's details screen. It returns early when
        // the dialog is already showing.
        dialogForOpenSettings.setContentView(R.layout.permission_open_settings_dialog);
        TextView rationale_txt = dialogForOpenSettings.findViewById(R.id.textView);
        if (dialogForOpenSettings.isShowing())
            return;
        rationale_txt.setText(R.string.permission_deny_storage_rationale);

        Button openbtn = dialogForOpenSettings.findViewById(R.id.button);
        openbtn.setText(R.string.open_settings);
        openbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogForOpenSettings.dismiss();
                Utility.startInstalledAppDetailsActivity(oActivity);
            }
        });
        dialogForOpenSettings.show();
    }


    public void callOpenFile(String source, String filePath, String userEmailId,
                             String openVerison, String serverVersionForOpen) {
        // Opens the file after the permission check. It finds the file's version, then hands a
        // local copy to the chooser intent or a viewer, or downloads the file so
        // onDownloadTaskCompleted can finish the open. Without a connection, only offline
        // categories can open a local copy.
        if (Utility.isOnline(getActivity().getApplicationContext())) {
            try {
                // A single file, or any video, uses the argument name and folder even on a pager
                // page. Otherwise the pager entry supplies them, then the offline entry, then the
                // arguments.
                if (position == -1 || Utility.willThumbFormForVideo(strFileName)) {
                    exportPath = strSelectedDrivePath;
                    exportFileName = strFileName;
                } else {
                    if (this.selectedFile != null) {
                        exportPath = this.selectedFile.filepath;
                        exportFileName = this.selectedFile.filename;
                    } else if (this.selectedOtherFile != null) {
                        exportPath = this.selectedOtherFile.filepath;
                        exportFileName = this.selectedOtherFile.filename;
                    } else {
                        exportPath = strSelectedDrivePath;
                        exportFileName = strFileName;
                    }
                }
            } catch (Exception e) {

                e.printStackTrace();
            }

            if (category.startsWith("offline")) {
                if (this.selectedFile != null) {
                    export_fromSync = this.selectedFile.is_fromSync;
                } else
                    export_fromSync = selectedOtherFile.is_fromSync;
            } else {
                if (this.selectedFile != null) {
                    export_fromSync = this.selectedFile.is_fromSync;
                } else
                    export_fromSync = strIsfromsync;
            }
            // A null version becomes empty, and an empty version is looked up in the category's
            // table.
            String version = "";
            if (openVerison == null)
                openVerison = version;
            else
                version = openVerison;
            if (version.equals("")) {
                if (category.equalsIgnoreCase("search")) {
                    version = Utility.getFileVersionFromSearchTable(getActivity(),
                            exportFileName, exportPath);
                } else if (category.equalsIgnoreCase("shortcut")) {
                    version = Utility.getFileVersionFromShortcutTable(
                            getActivity(), exportFileName, exportPath,
                            strIsfromsync);
                } else if (category.startsWith("offline")) {
                    version = OfflineUtility.getFileVersion(
                            getActivity(), exportFileName, exportPath,
                            strIsfromsync);
                } else if (category.startsWith("sharelist")) {
                    version = Utility
                            .getFileVersionFromSharelistTable(getActivity(),
                                    exportFileName, exportPath);
                } else if (category.equalsIgnoreCase("sync")) {
                    version = Utility.getFileVersion(getActivity(), exportFileName,
                            exportPath, true);
                } else {
                    version = Utility.getFileVersion(getActivity(), exportFileName,
                            exportPath, false);
                }
            }
            // When checkVersionForDownload passes, an existing local copy opens and a missing one
            // downloads. When it fails the file downloads again, except in offline categories,
            // which only open the local copy.
            boolean check = Utility
                    .checkVersionForDownload(exportPath, serverVersionForOpen,
                            exportFileName, getActivity().getApplicationContext());

            if (check) {
                File file = null;
                if (category.startsWith("offline"))
                    file = oOfflineUtility.doesFileExist(
                            getActivity().getApplicationContext(),
                            exportPath, exportFileName, strIsfromsync);
                else
                    file = Utility.doesFileExist1(getActivity()
                                    .getApplicationContext(), exportPath, exportFileName,
                            strIsfromsync);
                if (file != null) {
                    if (isPagerView) {
                        Uri uriForFile = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", file);
                        imageReturnedIntent.putExtra(Intent.EXTRA_STREAM,
                                uriForFile);
                        startActivity(imageReturnedIntent);
                    } else {
                        Uri uriForFile = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", file);
                        openFileIntent(exportPath, exportFileName, uriForFile);
                    }
                } else {
                    // The bar shows during the download; in pager mode it is the bar of the page
                    // created last.
                    progressBar.setVisibility(View.VISIBLE);

                    // Offline downloads pass an empty date; others pass the value given to
                    // openFile.
                    if (category.startsWith("offline")) {
                        downloadTask = new DownloadTask(getActivity()
                                .getApplicationContext(), PagerFragment.this, false,
                                export_fromSync, "", deviceServerID);
                    } else {
                        downloadTask = new DownloadTask(getActivity()
                                .getApplicationContext(), PagerFragment.this, false,
                                export_fromSync, serverVersionForOpen, deviceServerID);
                    }

                    if (exportPath.endsWith("/")) {
                        if (android.os.Build.VERSION.SDK_INT >= 14) {
                            downloadTask.executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                    new String[]{exportFileName,
                                            exportPath + exportFileName, version});
                        } else {
                            downloadTask
                                    .execute(new String[]{exportFileName,
                                            exportPath + (exportFileName), version});
                        }
                    } else {
                        if (android.os.Build.VERSION.SDK_INT >= 14) {
                            downloadTask.executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                    new String[]{
                                            exportFileName,
                                            exportPath + "/" + (exportFileName),
                                            version});
                        } else {
                            downloadTask.execute(new String[]{exportFileName,
                                    exportPath + "/" + (exportFileName),
                                    version});
                        }
                    }
                }
            } else {
                if (progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);
                if (category.startsWith("offline")) {
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                    File file = oOfflineUtility.doesFileExist(
                            getActivity().getApplicationContext(),
                            exportPath, exportFileName, strIsfromsync);
                    if (file != null) {
                        if (isPagerView) {
                            Uri uriForFile = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", file);
                            imageReturnedIntent.putExtra(Intent.EXTRA_STREAM,
                                    uriForFile);
                            startActivity(imageReturnedIntent);
                        } else {
                            Uri uriForFile = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", file);
                            openFileIntent(exportPath, exportFileName, uriForFile);
                        }
                    } else {
                        Utility.showToast(getActivity().getApplicationContext(),
                                getResources().getString(
                                        R.string.OFFLINE_DOWNLOAD_MSG));
                    }
                } else {
                    // Sharelist downloads use the constructor that takes a boolean: false for
                    // files this user shared, true for files shared with them.
                    if (category.equalsIgnoreCase("sharelist")) {
                        if (isFromSharedByMe) {
                            downloadTask = new DownloadTask(getActivity()
                                    .getApplicationContext(), PagerFragment.this, false,
                                    false, serverVersionForOpen, deviceServerID);
                        } else {
                            downloadTask = new DownloadTask(getActivity()
                                    .getApplicationContext(), PagerFragment.this, false,
                                    true, serverVersionForOpen, deviceServerID);
                        }

                    } else {
                        downloadTask = new DownloadTask(getActivity()
                                .getApplicationContext(), PagerFragment.this, false,
                                export_fromSync, serverVersionForOpen, deviceServerID);
                    }
                    if (exportPath.endsWith("/")) {
                        if (android.os.Build.VERSION.SDK_INT >= 14) {
                            downloadTask.executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                    new String[]{exportFileName,
                                            exportPath + exportFileName, version});
                        } else {
                            downloadTask
                                    .execute(new String[]{exportFileName,
                                            exportPath + (exportFileName), version});
                        }
                    } else {
                        if (android.os.Build.VERSION.SDK_INT >= 14) {
                            downloadTask.executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                    new String[]{
                                            exportFileName,
                                            exportPath + "/" + (exportFileName),
                                            version});
                        } else {
                            downloadTask.execute(new String[]{exportFileName,
                                    exportPath + "/" + (exportFileName), version});
                        }
                    }
                }
            }
        } else {
            if (category.startsWith("offline")) {
                // Without a connection, offline categories open the local copy of the details
                // entry; everything else shows the no-internet toast.
                exportPath = this.selectedOtherFile.filepath;
                exportFileName = this.selectedOtherFile.filename;
                File file = null;

                if (category.startsWith("offline"))
                    file = oOfflineUtility.doesFileExist(
                            getActivity().getApplicationContext(),
                            exportPath, exportFileName, strIsfromsync);
                else
                    file = Utility.doesFileExist1(getActivity()
                                    .getApplicationContext(), exportPath, exportFileName,
                            strIsfromsync);
                if (file != null) {
                    if (isPagerView) {
                        Uri uriForFile = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", file);
                        imageReturnedIntent.putExtra(Intent.EXTRA_STREAM,
                                uriForFile);
                        startActivity(imageReturnedIntent);
                    } else {
                        Uri uriForFile = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", file);
                        openFileIntent(exportPath, exportFileName, uriForFile);
                    }
                } else {
                    Utility.showToast(getActivity().getApplicationContext(),
                            getResources().getString(R.string.FILE_NOT_AVAIL_MSG));
                }
            } else {
                Utility.showToast(getActivity().getApplicationContext(),
                        Utility.getNoInternetErrorMessage(mContext));
            }
        }
    }

	public void callShowVersionDialog(String versionFileName, String versionFilePath,String versionDrivePath,String lmd) {
		// Builds the version list arguments from the fragment's own name, path, drive path and
		// device id plus lmd. is_fromSync is added for offline, shortcut, sync and sync-search
		// files.
		final Bundle args = new Bundle();
		args.putString("filename", strFileName);
		args.putString("filepath", strFilePath);
		args.putString("drivepath", strSelectedDrivePath);
		args.putString("deviceserverID", deviceServerID);
		if(category.startsWith("offline")){
			args.putString("is_fromSync",strIsfromsync);
		}
		if(category.startsWith("shortcut")){
			args.putString("is_fromSync", strIsfromsync);
		}
		if(category.startsWith("sync")){
			args.putString("is_fromSync", strIsfromsync);
		}
		if(category.equalsIgnoreCase("search")){
			if(isfromSyncSearch){
				args.putString("is_fromSync", strIsfromsync);
			}
		}

		args.putString("lmd", lmd);

		final FragmentTransaction fragmentTransaction = getFragmentManager()
				.beginTransaction();
		final Fragment fragment = getFragmentManager().findFragmentByTag(
				"dialog");

		if (fragment != null) {
			fragmentTransaction.detach(fragment);
		}
		// The dialog is shown on a later pass of the current thread's looper through a Handler
		// post. Sharelist files get the share variant.
		if (category.startsWith("sharelist")) {
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					FileVersionListingShareFragment.getInstance(args).show(fragmentTransaction, "dialog");
				}
			});
		} else {
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					FileVersionListingFragment.getInstance(args).show(fragmentTransaction, "dialog");
				}
			});
		}
	}

	/**
	 * Sets the data for adapter of ViewPager
	 * 
	 */

	private class MyPagerAdapter extends PagerAdapter {
		/**
		 * Inflater taken from the first page's context and kept for later pages.
		 */
		LayoutInflater inflater;
		/**
		 * Icons and message of the page created last; each instantiateItem replaces them.
		 */
		ImageView vdoIcon,gifIcon;
		TextView textMiddle;

		@Override
		public int getCount() {
			// The page count follows filenameList, so a removal there shrinks the pager on the
			// next notifyDataSetChanged.
			return filenameList.size();
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			// The bitmap is cleared before the page view leaves the pager.
			View view = (View) object;
			PhotoView image = (PhotoView) view.findViewById(R.id.imgView1);
			image.setImageBitmap(null);
			((HackyViewPager) container).removeView(view);

		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public Object instantiateItem(View view, int position) {
			// Builds one page. It inflates the item layout, sends play-icon taps to onClick and
			// photo taps to onPhotoTap, then loads the page entry's image from its server URL or
			// shows the large type icon.
			zoomOutCurrentView();
			if (inflater == null) {
				inflater = (LayoutInflater) view.getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
			}
			ViewGroup nullparent = (ViewGroup) view.findViewById(R.id.container);
			View view1 = inflater.inflate(R.layout.viewpageritem, nullparent,
					false);
			progressBar = (ProgressBar) view1.findViewById(R.id.progress_pager);
			progressBar.setVisibility(View.GONE);
			vdoIcon = (ImageView) view1.findViewById(R.id.vdoIcon);
			vdoIcon.setOnClickListener(PagerFragment.this);
			gifIcon = (ImageView) view1.findViewById(R.id.gifIcon);

			imageView = (PhotoView) view1.findViewById(R.id.imgView1);
			imageView.setOnPhotoTapListener(PagerFragment.this);
			textMiddle = (TextView) view1.findViewById(R.id.textMesg);
			FileInfo f = filenameList.get(position);

			textMiddle.setText("");

			String filenameWithExt = f.filename;

			// A position equal to the list size is pulled back to the last index: 5 with a
			// five-entry list becomes 4.
			if (PagerFragment.this.position == filenameList.size()) {
				PagerFragment.this.position = PagerFragment.this.position - 1;
			}
			Utility.getMimeTypeFromExtension(filenameWithExt);

			String fileExt = filenameWithExt.substring(filenameWithExt.lastIndexOf(".") + 1);
			boolean isVideo = Utility.willThumbFormForVideo(filenameList.get(position).filename);

			// Thumbnails are loaded only when the selected file is a video or photo
			if (Utility.willThumbFormForVideo(strFileName)
					|| Utility.getMimeTypeFromExtension(strFileName).indexOf("image") != -1 || Utility.willThumbFormForPhoto(strFileName)) {
				String filepath = filenameList.get(position).filepath;
				String deviceGUID = filenameList.get(position).deviceID;
				if (!category.equalsIgnoreCase("sharelist")) {
					String url;
					boolean isGIF=false;
					// GIFs load the whole file from downloadFile with isGIF set; other types load
					// the getThumbnail image.
					if (fileExt.equals("gif") || fileExt.equals("GIF")) {
						url=getServerDownloadURL(f);
						isGIF=true;
					}else{
						url=getServerURL(f);
					}
					Utility.loadImage(getActivity(),imageView,url,isGIF, gifIcon,progressBar,isVideo);
				} else {
					// Sharelist URLs use the version from the share table and the entry name under
					// strSelectedDrivePath.
					String shareFileversion = Utility.getFileVersionFromSharelistTable(oActivity, f.filename, strSelectedDrivePath);
					String sharefilePath="";
					if(strSelectedDrivePath.endsWith("/")){
						sharefilePath=strSelectedDrivePath+f.filename;
					}
					else{
						sharefilePath=strSelectedDrivePath + "/" + f.filename;
					}

					String url;
					boolean isGIF=false;
					try{
						// For files this user shared, the sync account is used when the share
						// server is the sync server. Otherwise the primary account is used, with
						// the dedup path and device_id when isDedubServer answers "yes".
						if(isFromSharedByMe){
							String evsServerIP=settings.getString("servername", "");
							String syncServerAddr = settings.getString("idrive_sync_server_address", "");
							String shareEVSServer = settings.getString("shareevsserver", "");
							final String encPassword = settings.getString("encpassword", "");
							if(shareEVSServer.equalsIgnoreCase(syncServerAddr)){
								final String syncUserName = settings.getString("idrivesync_username", "");
								final String syncPassword = settings.getString("idrivesync_password", "");
								if (fileExt.equals("gif") || fileExt.equals("GIF")) {
									isGIF=true;
									url = "https://" + shareEVSServer + "/sc/evs/downloadFile?uid="
											+ URLEncoder.encode(syncUserName, "UTF-8") + "&pwd="
											+ URLEncoder.encode(syncPassword, "UTF-8") + "&p="
											+ URLEncoder.encode(sharefilePath, "UTF-8") + "&version="
											+ shareFileversion + "&pvtkey="
											+ URLEncoder.encode(encPassword, "UTF-8");
								}else{
									url = "https://" + shareEVSServer + "/sc/evs/getThumbnail?uid="
											+ URLEncoder.encode(syncUserName, "UTF-8") + "&pwd="
											+ URLEncoder.encode(syncPassword, "UTF-8") + "&p="
											+ URLEncoder.encode(sharefilePath, "UTF-8") + "&thumbnail_type=I&version="
											+ shareFileversion + "&pvtkey="
											+ URLEncoder.encode(encPassword, "UTF-8");
								}
							}else{
								String userName = settings.getString("username", "");
								String password = settings.getString("password", "");

								if (Utility.isDedubServer(mContext).equalsIgnoreCase("yes")) {
									String tempFilename = Utility.getFilePathforDedupUsers(sharefilePath);
									if (fileExt.equals("gif") || fileExt.equals("GIF")) {
										isGIF = true;
										url = "https://" + evsServerIP + "/sc/evs/downloadFile?uid="
												+ URLEncoder.encode(userName, "UTF-8") + "&pwd="
												+ URLEncoder.encode(password, "UTF-8") + "&p="
												+ URLEncoder.encode(tempFilename, "UTF-8") + "&version="
												+ shareFileversion + "&pvtkey="
												+ URLEncoder.encode(encPassword, "UTF-8") + "&device_id="
												+ URLEncoder.encode(deviceGUID, "UTF-8");
									} else {
										url = "https://" + evsServerIP + "/sc/evs/getThumbnail?uid="
												+ URLEncoder.encode(userName, "UTF-8") + "&pwd="
												+ URLEncoder.encode(password, "UTF-8") + "&p="
												+ URLEncoder.encode(tempFilename, "UTF-8") + "&thumbnail_type=I&version="
												+ shareFileversion + "&pvtkey="
												+ URLEncoder.encode(encPassword, "UTF-8") + "&device_id="
												+ URLEncoder.encode(deviceGUID, "UTF-8");
									}

								}else{
									if (fileExt.equals("gif") || fileExt.equals("GIF")) {
										isGIF=true;
										url = "https://" + evsServerIP + "/sc/evs/downloadFile?uid="
												+ URLEncoder.encode(userName, "UTF-8") + "&pwd="
												+ URLEncoder.encode(password, "UTF-8") + "&p="
												+ URLEncoder.encode(sharefilePath, "UTF-8") + "&version="
												+ shareFileversion + "&pvtkey="
												+ URLEncoder.encode(encPassword, "UTF-8");
									}else{
										url = "https://" + evsServerIP + "/sc/evs/getThumbnail?uid="
												+ URLEncoder.encode(userName, "UTF-8") + "&pwd="
												+ URLEncoder.encode(password, "UTF-8") + "&p="
												+ URLEncoder.encode(sharefilePath, "UTF-8") + "&thumbnail_type=I&version="
												+ shareFileversion + "&pvtkey="
												+ URLEncoder.encode(encPassword, "UTF-8");
									}
								}
							}
						}else{
							// For files shared with this user, the URL carries no account, adds
							// the device id when the entry has one, and gets the private key
							// below.
							String shareServerURL=settings.getString("shareevsserver","");
							String encPassword = settings.getString("encpassword", "");
							if (deviceGUID == null || deviceGUID.isEmpty()) {
								if (fileExt.equals("gif") || fileExt.equals("GIF")) {
									isGIF=true;
									url = "https://" + shareServerURL
											+ "/sc/evs/downloadFile?p="
											+ URLEncoder.encode(sharefilePath, "UTF-8")
											+ "&version=" + shareFileversion;
								} else {
									url = "https://" + shareServerURL
											+ "/sc/evs/getThumbnail?p="
											+ URLEncoder.encode(sharefilePath, "UTF-8")
											+ "&thumbnail_type=I&version="
											+ shareFileversion;
								}
							} else {
								if (fileExt.equals("gif") || fileExt.equals("GIF")) {
									isGIF=true;
									url = "https://" + shareServerURL
											+ "/sc/evs/downloadFile?p="
											+ URLEncoder.encode(sharefilePath, "UTF-8")
											+ "&version=" + shareFileversion + "&device_id=" + deviceGUID;
								} else {
									url = "https://" + shareServerURL
											+ "/sc/evs/getThumbnail?p="
											+ URLEncoder.encode(sharefilePath, "UTF-8")
											+ "&thumbnail_type=I&version="
											+ shareFileversion + "&device_id=" + deviceGUID;
								}
							}
							// The check reads the stored encrypted value, but the decrypted
							// strEncPass is what goes into the URL.
							if (!encPassword.equals("")) {
								url += "&pvtkey="
										+ URLEncoder
										.encode(strEncPass, "UTF-8");
							}
						}
						// Encoding failures skip the load and are only printed.
						Utility.loadImage(oActivity,imageView,url,isGIF, gifIcon,progressBar,isVideo);
					}catch(UnsupportedEncodingException e){
						e.printStackTrace();
					}
				}

			} else {
				// Any page is given the large icon for its own extension when the argument file is
				// not a media type.
				imageView.setImageResource(Utility.getDrawableIDLargeIcon(fileExt));
			}

			((HackyViewPager) view).addView(view1, 0);
			// Video pages show the play icon, whose tap reaches the vdoIcon case of onClick.
			if(Utility.willThumbFormForVideo(f.filename)) {
				vdoIcon.setVisibility(View.VISIBLE);
			}

			return view1;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// Pages are matched by identity with the view returned from instantiateItem.
			return view == ((View) obj);
		}

		@Override
		public Parcelable saveState() {
			// No state is saved, so the pager rebuilds from filenameList after recreation.
			return null;
		}

		// Forces every page to be recreated when the data set changes
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public void startUpdate(View arg0) {
		}

        /**
         * Both startUpdate overloads have nothing to do.
         */
        @Override
        public void startUpdate(ViewGroup container) {

        }
    }

	public interface OnImageSelectedListener {
		public void onImageSelected(final Integer index, final String clickedDriveName);
	}

	/**
	 * Scroll progress and scroll state need no handling; page changes are handled in
	 * onPageSelected.
	 */
	@Override
    public void onPageScrolled(int pos, float positionOffset,
            int positionOffsetPixels) {
    }

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onOutsidePhotoTap() {

	}

	void zoomOutCurrentView() {

	}

	/**
	 * CheckVersionTask's progress and completion callbacks take no action here.
	 */
	@Override
	public void showProgressForVersionCheck() {

	}

	@Override
	public void onTaskVersionCheckCompleted() {

	}

	/**
	 * Nothing needs to happen when a restore starts; the outcome arrives in
	 * onDownloadProcessCompleted.
	 */
	@Override
	public void onDownloadProcessStarted() {

	}
}
