package com.dordero.android.idriveonline;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.view.ActionMode;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.widget.ShareDialog;
import com.dordero.android.android10.UpdateUniqueIDInterface;
import com.dordero.android.idriveonline.cursorloader.SQLiteCursorLoader;
import com.dordero.android.idriveonline.fragments.PagerFragmentNew;
import com.dordero.android.idriveonline.interfaces.AddNickNameInterface;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.interfaces.DeleteDeviceFolderInterface;
import com.dordero.android.idriveonline.interfaces.NickNameMenuInterface;
import com.dordero.android.idriveonline.offline.OfflineJobIntentService;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.idriveonline.tasks.AddNickNameTask;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.CopyInterface;
import com.dordero.android.idriveonline.util.CopyTask;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.DownloadProcessTask;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FileInfoDB;
import com.dordero.android.idriveonline.util.FileListAdapter_new;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.ImageFetcher;
import com.dordero.android.idriveonline.util.MoveInterface;
import com.dordero.android.idriveonline.util.MoveTask;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.MultipleDeleteTask;
import com.dordero.android.idriveonline.util.RenameInterface;
import com.dordero.android.idriveonline.util.RenameTask;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.ShareTask;
import com.dordero.android.idriveonline.util.UpdateStarInterface;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.jobIntentService.GalleryFileUploadJobIntentService;
import java.util.HashMap;

/*
 * Fragment that lists files and folders and handles selection, sharing,
 * moving, copying and renaming.
 */
public class FileFragment_new extends Fragment implements SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor>
        , MultipleDeleteInterFace, CopyInterface, RenameInterface,CommonShareInterface, ExportDialogFragment.ExportInterface, TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,
        TweetTask.TweetTaskInterface, TwitterWebviewFragment.TwitterCallBackInterface, ShareSettingInterface, MoveInterface, DownloadProcessInterface, PagerFragmentNew.UpdateListAdapterInterface,
        GetTokenTask.GetTokenTaskInterface,AddNickNameInterface,DeleteDeviceFolderInterface, UpdateUniqueIDInterface {

	private String strSearchRoot;

	/**
	 * Static, so a single value is shared by every instance of this fragment and outlives each
	 * one. It is a boxed Boolean, so it must not be set to null before being read as a condition.
	 */
	private static Boolean isBackPressed = false;
	private SharedPreferences sharedPreferences;

	/**
	 * A non-static inner class, so each receiver holds a reference to its enclosing fragment and
	 * uses that fragment's current adapter.
	 */
	public class ResponseReceiverForUpdateFileAdapter extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// myListAdapter starts as null, so it must be assigned before this receiver is
			// registered. Otherwise a broadcast here throws NullPointerException.
			myListAdapter.notifyDataSetChanged();
		}
	}

	OnItemSelectedListener mListener;

	public ResponseReceiverForUpdateFileAdapter updateFileAdapterReceiver;

	/**
	 * Callbacks for the hosting activity.
	 */
	public interface OnItemSelectedListener {
		void onItemSelected(int file_type, String strFileFolderName,
							String strFolderPath, String strFileSize, String strJSON);

		/**
		 * Overloaded with the two-argument form below. Java picks the overload by argument count
		 * and types, so a call with (int, String) resolves to the versions variant.
		 */
		void updatePagerFragment(int pos, String jsonArray, String strIsMyphone);

		void updatePagerFragment(int count, String strVersions);

		void removePager1();
	}

	// Twitter
	TwitterAuthenticateTask task;
	private String toTweet;
	private TweetTask tweetTask;
	ShareTask shareTask;
	private DialogFragment newFragment = null;
	private View oView = null;
	public RecyclerView listView = null;
	public TextView filePathView = null;
	public ImageView dummyView = null;
	public FileListAdapter_new myListAdapter = null;
	private FileInfoDB fileDb = null;
	/**
	 * These path and name fields start as "" rather than null, so string methods can be called on
	 * them before they are assigned.
	 */
	public String strSelectedDrivePath = "";
	public String strSelectedDriveName = "";
	public String device_id = "";
	public String strRootPhotoPath = "";
	/**
	 * Primitive flags like these default to false until set.
	 */
	boolean isLoading;
	boolean moveTaskToBackCalled;
	public TextView textMiddle;
	public TextView textNoFile;
	boolean pauseOnScroll;
	boolean pauseOnFling;
	public ProgressBar titleProgressBar;
	private String isFromSearch;
	private TextView countView;
	public SQLiteCursorLoader queueloader;
	private String rawQuery;
	private String strDeviceID;
	private String strErrorMessage;
	private String strDeviceName;
	private String strSourceFolder;
	public String oldFileName;
	/**
	 * Boxed Boolean fields here and below default to null, not false. Using one in a condition
	 * before it is assigned throws NullPointerException on unboxing.
	 */
	public  Boolean isloaderActive;
	public Boolean isMyPhone;
	private String strRestoreStatus;
	public ActionMode oActionMode;
	private MultipleDeleteTask omultipleDeleteTask;
	private boolean isMove;
	private MoveTask moveTask;
	private CopyTask copyTask;
	private RenameTask renameTask;
	/**
	 * Same null default as isloaderActive; assign before testing.
	 */
	public Boolean isphonefolder_selected;
	private Boolean ismyphonefolder_selected;
	private Boolean is_only_files_selected;
	private Boolean isbackupAll;
	private ImageFetcher tinyImageFetcher;
	public String fullpath_forWelcomeScreen;
	public String strSyncEnabled;
	public Boolean isLoadingFinished_forwelcome;
	public Boolean isfromWelcome;
	private Boolean isFromSignup;
	private Boolean ShowAutocameraDialog;
	private LinearLayout restore_bottom_layout;
	public LinearLayout restoring_bottom_layout;
	private Button but_restore;
	private Button but_select_all;
	private ImageView img_cancel_restore;
	String welcomeitemname, welcomeitempath;
	public DownloadProcessTask downloadProcesstask;
	public String is_syncList;
	HashMap<String, String> offline_menu_item;
	GetTokenTask getTokenTask;
	/**
	 * Defaults to 0 until assigned.
	 */
	public int fileFragment;
	public boolean selectall_clicked;
	String filename, filetype, lmd, fileThumb, fileVersion, pasteFrom, fileDeviceIdbyServ;
	public String deviceServerID;
	public boolean isFragmentVisisble;
	private FacebookCallback<Sharer.Result> shareCallback;
	private BroadcastReceiver mProgressReciever;
	private BroadcastReceiver mSelectiveProgressReciever;
	private BroadcastReceiver mProgressRecieverSync;
	private BroadcastReceiver mSelectiveUploadFinishedReciever;
	boolean isActivityFreshlyStarted;
	public boolean mDualFragments;
	Activity act;
	UpdateStarInterface updateStarCallback;
	public ActionMode.Callback fileListingActionModeCallback;

	/**
	 * Fetches account quota in the background and then hands control back through
	 * onQuotaTaskCompleted. It reads the outer context field, which must be set before execute is
	 * called.
	 */
	private class GetQuotaTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Starts as an empty string, so getResult returns "" until doInBackground has assigned it.
		 */
		private String result = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// When offline, result holds the localized no-connection message instead of a quota
			// response. In both cases getResult returns text, not null.
			if (Utility.isOnline1(context)) {
				result = getAccQuota();
			}else{
				result = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
			}
			return null;

		}

		@Override
		protected void onPostExecute(Void r) {
			super.onPostExecute(r);
			onQuotaTaskCompleted();
		}

		public String getResult(){
			return result;
		}
	}

	Context context;
	Intent imageReturnedIntent;
	OfflineJobIntentService mOfflineService;

	CheckBox checkBox;
	private int itemPostion;

	ScrollListenerForRecyclerView listener;

	SwipeRefreshLayout swipeView;
	GetQuotaTask getQuotaTask;
	OfflineUtility offlineUtility;
	private GalleryFileUploadJobIntentService galleryFileUploadJobIntentService;
	public String deviceType;
	private String totalQuota, usedQuota, totalspace, usedspace;

	private TextView restoringCountText;
	public boolean isRootPhoneFolder;
	public boolean isPhoneFolder;
	public boolean isMyPhoneFolder;
	private int resfolderCount;
	ShareType shareType;
	LinearLayoutManager mLayoutManager;
	public String pathToDisplay;
	public boolean fromBack;
	private boolean mIsBound;
	private String currentlyUploadingFilePath;
	private String[] requestPermissions_selecAll;
	private boolean showRationale;
	private Dialog dialogForOpenSettings;
	private boolean list_item_click;
	private boolean list_item_long_click;
	private boolean restore_button_click;
	private boolean isFromEditMenu;
	public boolean isFromCurrentDevice;

	private boolean isDefaultFolderSelected;

	private boolean canPresentShareDialog;
	private boolean canPresentShareDialogWithPhotos;

	/**
	 * Both start as null and must be created before any Facebook share is attempted.
	 */
	private CallbackManager callbackManager = null;
	private ShareDialog shareDialog = null;
	private boolean loadingStarted;
	NickNameMenuInterface nickNameMenuInterface;
	private ActionBar actionBar;
	Handler shareHandler;
	private AddNickNameTask addNickNameTask;
	CommonShareInterface commonShareInterface;
	String strComponentSelectedName;
	String strSingleFolderPath;
	private BroadcastReceiver downloadReceiver;
	private BroadcastReceiver offlineprogressReceiver;
}
