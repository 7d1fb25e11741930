package com.dordero.android.idriveonline;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.android.volley.toolbox.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dordero.android.idriveonline.cursorloader.SQLiteCursorLoader;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.offline.OfflineService;
import com.dordero.android.idriveonline.offline.OfflineUtility;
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
import com.dordero.android.idriveonline.util.FileListAdapter;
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
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;
import java.util.HashMap;
import java.util.Hashtable;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FileFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener,
		PagerFragment.UpdateListAdapterInterface,
		CommonShareInterface, TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,
		TwitterWebviewFragment.TwitterCallBackInterface, TweetTask.TweetTaskInterface, CopyInterface,
		DownloadProcessInterface, ExportDialogFragment.ExportInterface, GetTokenTask.GetTokenTaskInterface,
		MoveInterface, MultipleDeleteInterFace, RenameInterface,
		ShareSettingInterface {

	/**
	 * Fetches the account quota off the UI thread. The onPostExecute parameter shadows the result
	 * field. The quota string stays in the field, and onQuotaTaskCompleted reads it through
	 * getResult().
	 */
	private class GetQuotaTask extends AsyncTask<Void, Void, Void> {

		private String result = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			result = getAccQuota();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			onQuotaTaskCompleted();
		}

		public String getResult() {
			return result;
		}
	}

	TwitterAuthenticateTask task;
	ShareTask shareTask;
	GetTokenTask getTokenTask;
	SwipeRefreshLayout swipeView;
	HashMap<String, String> offline_menu_item;
	OfflineService mOfflineService;
	private String toTweet;
	private TweetTask tweetTask;
	Intent imageReturnedIntent;
	ImageLoader mloader;

	DisplayImageOptions options;

	public interface OnItemSelectedListener {
		void onItemSelected(int itemType, String name, String path,
				String parent);

		void updatePagerFragment(int index, String path);

		void updatePagerFragment(int index, String type, String path);

		void removePager1();
	}

	Context context;
	OnItemSelectedListener mListener;
	ScrollListener listener;
	ShareType shareType;

	private DialogFragment newFragment = null;
	private View oView = null;
	public ListView listView = null;
	public TextView filePathView = null;
	public ImageView dummyView = null;
	public FileListAdapter myListAdapter = null;

	private FileInfoDB fileDb = null;
	/**
	 * Starts empty so the upload receivers' path comparison never throws before a folder is
	 * selected.
	 */
	public String strSelectedDrivePath = "";
	public String strSelectedDriveName = "";
	public String strRootPhotoPath = "";
	boolean isLoading = false;
	boolean moveTaskToBackCalled = false;
	public TextView textMiddle = null;
	public TextView textNoFile = null; // shows the no contents in this folder text
	boolean pauseOnScroll = false;
	boolean pauseOnFling = true;
	public ImageView photo_empty_logo = null;
	public ProgressBar titleProgressBar = null;
	private String isFromSearch = null;
	private View footerView = null;
	private TextView countView = null;
	/**
	 * The upload receivers call forceLoad on this loader. It must be created before they are
	 * registered.
	 */
	public SQLiteCursorLoader queueloader = null;
	private String rawQuery = "";
	private String strDeviceID = "";
	private String strErrorMessage = "";
	private String strDeviceName = "";
	private String strSearchRoot = "";
	private String strSourceFolder = "";
	public String oldFileName = "";
	public Boolean isloaderActive = false;
	public Boolean isMyPhone = false;
	private String strRestoreStatus = "";
	public ActionMode oActionMode = null;
	private MultipleDeleteTask omultipleDeleteTask = null;
	private boolean isMove = false;
	private MoveTask moveTask = null;
	private CopyTask copyTask = null;
	private RenameTask renameTask = null;
	public Boolean isphonefolder_selected = false;
	private Boolean ismyphonefolder_selected = false;
	private Boolean is_only_files_selected = true;
	private Boolean isbackupAll = false;
	private ImageFetcher tinyImageFetcher = null;
	public String fullpath_forWelcomeScreen = "";
	public String strSyncEnabled = "";
	public Boolean isLoadingFinished_forwelcome = false;
	public Boolean isfromWelcome = false;
	private Boolean isFromSignup = false;
	private Boolean ShowAutocameraDialog = false;
	private LinearLayout restore_bottom_layout = null;
	public LinearLayout cancel_restore_bottom_layout = null;
	private Button but_restore = null;
	private Button but_select_all = null;
	private ImageView img_cancel_restore = null;
	private int resfolderCount = 0;
	String welcomeitemname = "";
	String welcomeitempath = "";
	public DownloadProcessTask downloadProcesstask = null;
	/**
	 * A string flag, "0" by default, kept as text rather than a boolean.
	 */
	public String is_syncList = "0";
	private int itemPostion = 0;
	/**
	 * Static, so the value is shared by every FileFragment instance and outlives any single one.
	 */
	private static Boolean isBackPressed = false;

	public String pathToDisplay = "";

	public boolean fromBack = false;
	public boolean isRootPhoneFolder = false;
	public boolean isPhoneFolder = false;
	public boolean isMyPhoneFolder = false;

	GetQuotaTask getQuotaTask = null;
	OfflineUtility offlineUtility = new OfflineUtility();

	public class ResponseReceiverForOffline extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Redraws rows from the adapter's current data without requerying. myListAdapter must
			// be set before this receiver is registered, or onReceive throws.
			myListAdapter.notifyDataSetChanged();
		}

	}

	public ResponseReceiverForOffline offlineprogressReceiver;
	public ResponseReceiverForUpdateFileAdapter updateFileAdapterReceiver;
	public ResponseReceiverForDownload downloadReceiver;

	public class ResponseReceiverForDownload extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {

				// The sync listing counts pending downloads under "1" and the normal listing under
				// "0". The cancel bar stays visible only while that count is above zero.
				if (Utility.isSyncListing) {
					if (Utility.getAllFilesForDownload_count(act, "1") > 0) {
						cancel_restore_bottom_layout.setVisibility(View.VISIBLE);
					} else {
						cancel_restore_bottom_layout.setVisibility(View.GONE);
					}
				} else {
					if (Utility.getAllFilesForDownload_count(act, "0") > 0) {
						cancel_restore_bottom_layout.setVisibility(View.VISIBLE);
					} else {
						cancel_restore_bottom_layout.setVisibility(View.GONE);
					}
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
		}

	}

	/**
	 * mOfflineService is null until the service binds. A disconnect does not reset it, so it can
	 * still point to the last bound instance.
	 */
	ServiceConnection mConnection = new ServiceConnection() {

		// Called when the connection with the service disconnects
		// unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className) {

		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			OfflineService.OfflineBinder mBinder = (OfflineService.OfflineBinder) service;
			mOfflineService = mBinder.getService();

		}

	};

	public class ResponseReceiverForUpdateFileAdapter extends
			BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Same redraw as the offline receiver. The adapter must exist before registration.
			myListAdapter.notifyDataSetChanged();
		}
	}

	private BroadcastReceiver mProgressReciever = new BroadcastReceiver() {
		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				intent.getStringExtra("path");
				Integer progress = intent.getIntExtra("progress", 0);
				String uploadResult = intent.getStringExtra("uploadresult");
				String strUploadPath = intent.getStringExtra("uploadpath");
				// Both 100 and -1 count as the end of an upload. Only a result of "SUCCESS" (in
				// any case) writes the item to the database; any other end state is ignored here.
				if ((progress == 100 || progress == -1)) {
					if (uploadResult != null
							&& uploadResult.equalsIgnoreCase("SUCCESS")) {
						Hashtable<String, String> itemDetails = new Hashtable<String, String>();
						String filename = intent.getStringExtra("resname");
						String version = intent.getStringExtra("ver");
						String lmd = intent.getStringExtra("lmd");
						String size = intent.getStringExtra("size");
						String hasThumb = intent.getStringExtra("thumb");
						String attrib_star = intent.getStringExtra("attrib_star");
						String restype = intent.getStringExtra("restype");
						String attrib_desc = intent.getStringExtra("attrib_desc");
						String share = intent.getStringExtra("share");
						String capture_date = intent
								.getStringExtra("capture_date");
						String save_time = intent.getStringExtra("save_time");
						String selectedDrivePath = intent
								.getStringExtra("selectedDrivePath");
						String isSyncFile = intent.getStringExtra("isSyncFile");

						// getActivity() returns null once the fragment is detached. A broadcast
						// arriving then ends in the outer catch and is only logged.
						XMLParser parser = new XMLParser(16,
								getActivity().getApplicationContext(),
								selectedDrivePath);
						itemDetails.put("resname", filename);
						itemDetails.put("ver", version);
						itemDetails.put("lmd", lmd);
						itemDetails.put("size", size);
						itemDetails.put("thumb", hasThumb);
						itemDetails.put("attrib_star", attrib_star);
						itemDetails.put("restype", restype);
						itemDetails.put("attrib_desc", attrib_desc);
						itemDetails.put("share", share);
						itemDetails.put("capture_date", capture_date);
						itemDetails.put("save_time", save_time);

						// "0" writes to the file table and "1" to the sync file table. Any other
						// value writes nothing, though the commit below still runs. If the extra
						// is missing, equals throws and the outer catch only logs it, so the list
						// is not reloaded.
						if (isSyncFile.equals("0"))
							parser.addDataToFileDB(itemDetails);
						else if (isSyncFile.equals("1"))
							parser.addDataToSyncFileDB(itemDetails);

						// setTransactionSuccessful must run before endTransaction, or SQLite rolls
						// the writes back. Errors here are dropped so the folder refresh below
						// still runs.
						try {
							parser.insertHelper.close();
							parser.db.setTransactionSuccessful();
							parser.db.endTransaction();
						} catch (Exception ie) {
						}

						// The list reloads only when the upload went into the folder now shown. A
						// missing uploadpath never matches, because equals(null) is false.
						if (strSelectedDrivePath.equals(strUploadPath)) {
							queueloader.forceLoad();
							mListener.updatePagerFragment(0, "gallery");
						}
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	@SuppressWarnings("deprecation")
	private BroadcastReceiver mProgressRecieverSync = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Get extra data included in the Intent
				intent.getStringExtra("path");
				Integer progress = intent.getIntExtra("progress", 0);
				String uploadResult = intent.getStringExtra("uploadresult");
				String strUploadPath = intent.getStringExtra("uploadpath");
				if ((progress == 100 || progress == -1)) {
					if (uploadResult != null
							&& uploadResult.equalsIgnoreCase("SUCCESS")) {

						Hashtable<String, String> itemDetails = new Hashtable<String, String>();
						String filename = intent.getStringExtra("resname");
						String version = intent.getStringExtra("ver");
						String lmd = intent.getStringExtra("lmd");
						String size = intent.getStringExtra("size");
						String hasThumb = intent.getStringExtra("thumb");
						String attrib_star = intent
								.getStringExtra("attrib_star");
						String restype = intent.getStringExtra("restype");
						String attrib_desc = intent
								.getStringExtra("attrib_desc");
						String share = intent.getStringExtra("share");
						String capture_date = intent
								.getStringExtra("capture_date");
						String selectedDrivePath = intent
								.getStringExtra("selectedDrivePath");
						String isSyncFile = intent.getStringExtra("isSyncFile");

						XMLParser parser = new XMLParser(16,
								getActivity().getApplicationContext(),
								selectedDrivePath);
						itemDetails.put("resname", filename);
						itemDetails.put("ver", version);
						itemDetails.put("lmd", lmd);
						itemDetails.put("size", size);
						itemDetails.put("thumb", hasThumb);
						itemDetails.put("attrib_star", attrib_star);
						itemDetails.put("restype", restype);
						itemDetails.put("attrib_desc", attrib_desc);
						itemDetails.put("share", share);
						itemDetails.put("capture_date", capture_date);
						if (isSyncFile.equals("0"))
							parser.addDataToFileDB(itemDetails);
						else if (isSyncFile.equals("1"))
							parser.addDataToSyncFileDB(itemDetails);
						try {
							parser.insertHelper.close();
							parser.db.setTransactionSuccessful();
							parser.db.endTransaction();
						} catch (Exception ie) {
						}

						if (strSelectedDrivePath.equals(strUploadPath)) {
							queueloader.forceLoad();
							mListener.updatePagerFragment(0, "gallery");
						}
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	boolean isActivityFreshlyStarted = true;
	private String totalQuota = "";
	private String totalspace = "";
	private String usedspace = "";
	private String usedQuota = "";
	public boolean mDualFragments = false;

	Activity act = null;

}
