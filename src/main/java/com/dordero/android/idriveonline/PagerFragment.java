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

/**
 * Displays files in detail view.
 */
public class PagerFragment extends Fragment implements
		 ViewPager.OnPageChangeListener, View.OnClickListener, MultipleDeleteInterFace, CommonShareInterface, ExportDialogFragment.ExportInterface, TwitterAuthenticateTask.TwitterAuthenticateTaskInterface, TweetTask.TweetTaskInterface, TwitterWebviewFragment.TwitterCallBackInterface, DownloadInterface, ShareSettingInterface, CheckVersionInterface, GetTokenInterface, FileVersionListingFragment.FileVersionClickListener, RotateInterface, ShowSDcardInterface, DownloadProcessInterface, PhotoViewAttacher.OnPhotoTapListener, GetTokenShareInterface, View.OnLongClickListener {

	public interface SetHideFragment {
		boolean hideFragment();
	}
	
	public interface LaunchThumbnailFragment {
		void launchThumbnailFragment(String category);
	}
	
	public interface LauncBrandingFragment{
		void removePager();
	}
	
	public interface UpdateListView{
		void updateListview(String category);
	}

	public interface UpdateListAdapterInterface {
		void updateListAdapter();
	}

	// A callback to inform the activity current selected position
	public interface OnImageSelectedListener1 {
		void onImageSelected(Integer action, String filepath, String filename, String filelast_modofied, String from_sync);
	}
	
	// FacebookSDK
	private CallbackManager callbackManager = null;
	private ShareDialog shareDialog = null;
	private boolean canPresentShareDialog;
	private boolean canPresentShareDialogWithPhotos;
	private String toTweet;
	private TweetTask tweetTask;
	TwitterAuthenticateTask task;

	ShareType shareType;
	ShareTask shareTask;
	private GetStreamTokenTask getTokenTask;
	private GetStreamTokenShareTask getStreamTokenShareTask;
	private CheckVersionTask versionTask;
	private File toBeDisplayed;
	private PhotoView imageView;
	Intent imageReturnedIntent;
	Set<String> pref_isfromsync;
	OfflineService mOfflineService;
	private String deviceServerID;

	private Context mContext;
	// End FacebookSDK
	private String strComponentSelectedName = "";
	private View oView = null;
	private TextView countView = null;
	HackyViewPager viewPager = null;
	
	MyThreadPoolExecutor myThreadPoolExecutor = null;
	
	ArrayList<FileInfo> imageDownLoadErrorList = new ArrayList<FileInfo>();

	String strPassword = "";
	private String strEncPass = "";
	private MyPagerAdapter myPagerAdapter = null;
	private int position = 0;
	private ArrayList<FileInfo> filenameList = null;
	private ArrayList<FileInfo> filenameList_copy = null;
	private SharedPreferences settings = null;
	private LinkedBlockingQueue<Runnable> myLinkedBlockingQueue = null;

	String strUsername = "";
	String strServerName = "";

	public FileInfo selectedFile = null;
	public OtherFileInfo selectedOtherFile = null;
	
	private String category = null;
	
	UpdateStarInterface updateStarCallback = new UpdateStarInterface() {
		
		@Override
		public void onSuccess(String status, String[] messages) {
		
			
		}
		
		@Override
		public void onFailure(String status, String[] messages) {
		
			// A position of -1 means no pager page is shown. Only the list is refreshed, and only
			// in dual-pane mode where it is visible. onSuccess deliberately leaves everything
			// unchanged.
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
	private View bottomBar = null;
	 View topBar = null;
	private ImageView Delete_button = null;
	private ImageView Share_button = null;
	private ImageView Save_button = null;
	private ImageView Export_button = null;
	private ImageView Thumbnail_button = null;
	private ImageView Offline_button = null;
	private ImageView Open_button = null;
	private ImageButton hidefragmentButton = null;
	
	public TextView textFileName = null;
	private boolean isDualPane = false;
	
	 private LauncBrandingFragment launchBrandingFrag = null;
	
	private UpdateListAdapterInterface updatelistInterface = null;

	private MultipleDeleteTask omultipleDeleteTask = null;
	private String strSelectedDrivePath="";
	String strSelectedDriveName="";
	private boolean isFromSharedByMe;
	public boolean isExportCalled = false;
	private TextView filelmd_textView = null;
	private ImageView fileicon_imageview = null;
	private ProgressBar progressBar = null;

	private FragmentActivity oActivity=null;

	public Boolean isfacebookshare = false ; 
	
	public DownloadProcessTask downloadProcesstask = null;

	public String strSyncEnabled="";

	private MyDialogFragment newFragment = null;

	private String exportPath = "";
	private String exportFileName = "";
	private String export_fromSync = "";
	private String save_fromSync = "";

		int progress = 0;

		public String strFileName = "";
	public String strFilePath = "";
	public String strFileLMD = "";

	public String strIsfromsync = "0";

	public boolean isPagerView=false;
	
	ArrayList<ArrayList<String>> listFilePath = null; 
	
	public DownloadTask downloadTask=null;
	
	private ImageFetcher pagerImageFetcher = null;
	
	private RotateImageTask rotateImageTask = null;
	
	public OfflineUtility oOfflineUtility = new OfflineUtility();
	
	private Timer m_bottomBarTimer = null;
	
	   final int threshold = 50;

	 Dialog dialogForOpenSettings = null;
	 
		private String[] storagePermissions = new String[] {

		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.READ_EXTERNAL_STORAGE };
		
		private boolean isNeverAskAgainPermission = false;
		private boolean showRationale = true;
	
		private boolean isfromSyncSearch = false;

	 ServiceConnection mConnection = new ServiceConnection() {

			public void onServiceConnected(ComponentName className, IBinder iBinder) {
				OfflineService.OfflineBinder myBinder = (OfflineService.OfflineBinder) iBinder;
				mOfflineService = myBinder.getService();
			}

			// mOfflineService keeps its last value after a disconnect.
			public void onServiceDisconnected(ComponentName arg0) {

			}

		};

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
				showDialog(11);
				shareTask = new ShareTask(oActivity, PagerFragment.this, false);
				// On API 14 and up the task is queued on the thread-pool executor. Older versions
				// use plain execute. Both pass two empty strings.
				if (Build.VERSION.SDK_INT >= 14) {
					shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "", "" });
				} else {
					shareTask.execute(new String[] { "", "" });
				}
				return true;
			}
		});
		
		/**
		 * Use this factory so the arguments bundle reaches onCreateView. That method reads
		 * position, category, isDualPane, filename, filepath, filelmd, drivepath, drivename and
		 * the other flags from it.
		 */
		public static PagerFragment newInstance(Bundle extras) {
			PagerFragment fragment = new PagerFragment();
			fragment.setArguments(extras);
			return fragment;
		}

		  
		@Override
		public void onResume() {
			super.onResume();
			Intent intent = new Intent(getActivity().getApplicationContext(),
					OfflineService.class);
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
			showBottomBar();
		}
		
		@Override
		public void onPause() {
			super.onPause();
			
			getActivity().unbindService(mConnection);
		}

		@Override
		public void onDestroyView() {
		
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

			// These flags record whether the Facebook share dialog can show link and photo
			// content.
			canPresentShareDialog = ShareDialog.canShow(ShareLinkContent.class);
			canPresentShareDialogWithPhotos = ShareDialog
					.canShow(SharePhotoContent.class);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			// Both branches set the same fullscreen flag, so the SDK check has no effect.
			if (Build.VERSION.SDK_INT > 11)
				getActivity().getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			else
				getActivity().getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			// The image fetcher comes from whichever host activity this fragment sits in. If the
			// host is none of these types, pagerImageFetcher stays null.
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
			dialogForOpenSettings = new Dialog(getActivity());
			// Reset on every view creation, so a recreated view starts with export not yet called.
			isExportCalled = false;
			Bundle bundle = getArguments();
			// getInt returns 0 when "position" is absent, so a missing key opens the first item.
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
			// When no file name is passed in, it is taken from the cached list that matches the
			// category, at the same position. Unknown categories leave it null.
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
			
			// For offline entries, hasThumbnails "N" means position indexes the list without
			// thumbnails; any other value means the list with thumbnails. The bundle must carry
			// hasThumbnails here, or equalsIgnoreCase throws. The size check covers only the
			// no-thumbnail list, though either list may be indexed.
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
			// For share-list entries, the drive path is replaced by the share reference path built
			// from the file name.
			if(category.startsWith("sharelist")) {
				strSelectedDrivePath = Utility.getshareRefrencepath(oActivity.getApplicationContext(), strFileName, strSelectedDrivePath);
			}
			
			settings = getActivity().getSharedPreferences("IDrivePrefFile",
					Context.MODE_PRIVATE);
			if (strFileName != null) {
				strSyncEnabled = settings.getString("syncEnabled", "");
				
				// Offline files without thumbnails cannot be paged, so they use the single-file
				// layout whatever their type.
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
					// Java groups this as ((not a video thumb and no "image" MIME type) and not a
					// photo thumb) or position < 0. So a negative position always gets the
					// other-files layout, even for an image.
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
						// Pager layout for files that can be previewed as a video or image.
						isPagerView = true;
						oView = inflater.inflate(R.layout.myviewpager,
								container, false);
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
}
