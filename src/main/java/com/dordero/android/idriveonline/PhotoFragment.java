/*
 * Lists the entries of one remote folder from a local SQLite table and runs edit-mode actions on
 * them. getQuery builds the SQL for strSelectedDrivePath, onCreateLoader hands it to a cursor
 * loader, and onLoadFinished swaps the adapter cursor and sets the empty state, footer counts and
 * pager file list. Folder taps call goToFilesScreen, which changes the path and restarts the
 * loader; file taps go to the host's OnItemSelectedListener. A long press starts an action mode
 * whose selection lives in the adapter's checkBoxMap, keyed by full path, which the favourite,
 * share, delete, rename and restore actions read before launching background tasks.
 */
package com.dordero.android.idriveonline;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.android.Facebook;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dordero.android.idriveonline.coverflow.CoverflowDialogFragment;
import com.dordero.android.idriveonline.cursorloader.SQLiteCursorLoader;
import com.dordero.android.idriveonline.download.DownloadService;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.interfaces.TargetFragmentInterface;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterPostDialog;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.upload.UploadTabActivity;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.ClipboardInterface;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.DownloadProcessTask;
import com.dordero.android.idriveonline.util.EmailInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FbPostDialog;
import com.dordero.android.idriveonline.util.FileInfo;
import com.dordero.android.idriveonline.util.FileInfoDB;
import com.dordero.android.idriveonline.util.FileListAdapter;
import com.dordero.android.idriveonline.util.GetMd5FromThumbnail;
import com.dordero.android.idriveonline.util.ImageCache;
import com.dordero.android.idriveonline.util.ImageFetcher;
import com.dordero.android.idriveonline.util.MD5;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.MultipleDeleteTask;
import com.dordero.android.idriveonline.util.MyFacebook;
import com.dordero.android.idriveonline.util.RenameInterface;
import com.dordero.android.idriveonline.util.RenameTask;
import com.dordero.android.idriveonline.util.SelectionDescription;
import com.dordero.android.idriveonline.util.SendNotificationTask;
import com.dordero.android.idriveonline.util.ShareInfo;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.ShareTask;
import com.dordero.android.idriveonline.util.UpdateStarInterface;
import com.dordero.android.idriveonline.util.UpdateStarTask;
import com.dordero.android.idriveonline.util.UploadInfoDB;
import com.dordero.android.idriveonline.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * A {@link SherlockFragment} subclass that lists the files of a photo or
 * video folder.
 */
@TargetApi(11)
public class PhotoFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, CommonShareInterface,
		TweetTask.TweetTaskInterface,
		TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,
		TwitterWebviewFragment.TwitterCallBackInterface,
		DownloadProcessInterface, ExportDialogFragment.ExportInterface,
		MultipleDeleteInterFace, RenameInterface, ShareSettingInterface {

	/**
	 * Application context, set in onAttach; later used for resources and for the no-internet
	 * message, so it is only valid once the fragment is attached.
	 */
	Context context;
	private DialogFragment newFragment = null;
	private View oView = null;
	public ListView listView = null;
	public FileListAdapter myListAdapter = null;
	private FileInfoDB fileDb = null;
	/**
	 * Folder currently listed. Every loader query, full-path key and local database cleanup uses
	 * it; onCreateView defaults it to "/", and goToFilesScreen strips a trailing slash from any
	 * longer path.
	 */
	public String strSelectedDrivePath = "",
			strSelectedDriveName = "";
	boolean isLoading = false;
	boolean moveTaskToBackCalled = false;
	private View footerView = null;
	private TextView countView = null;
	/**
	 * Loader built by onCreateLoader; onLoadFinished reads its result string to tell success from
	 * server errors, and onResume only refreshes once it exists.
	 */
	public SQLiteCursorLoader queueloader = null;
	private String rawQuery = "";
	private String strDeviceID = "";
	private String strErrorMessage = "";
	private String strDeviceName = "";
	public String oldFileName = "";
	public Boolean isloaderActive = false, isMyPhone = false;
	private ImageFetcher mImageFetcher = null;
	public ActionMode oActionMode = null;
	private MultipleDeleteTask omultipleDeleteTask = null;
	private RenameTask renameTask = null;

	Intent imageReturnedIntent; // holds the intent returned by the export
								// dialog containing the sharing settings
								// selected by the user
	ShareTask shareTask;
	/**
	 * Chosen share action, set by the share entry points before a ShareTask runs;
	 * onShareTaskCompleted reads it to decide where the returned link goes.
	 */
	ShareType shareType;
	TwitterAuthenticateTask task;
	private TweetTask tweetTask;
	private String toTweet;
	UploadCompleteReceiver upCompleteReceiver;
	IntentFilter uploadFilter;

	/**
	 * Worker thread started by addDataForUpload to scan the media store without blocking the UI
	 * thread.
	 */
	Thread insertThread = null;
	String version = "";
	boolean isrootphonefolder = false;
	private boolean isrootmyphonefolder = false;
	private String displaytype = "";
	private ImageView photo_empty_logo = null;
	public TextView photo_empty_text = null;
	public ProgressBar progress_bar = null;

	/**
	 * What-code posted to dialogHandler the first time the starting folder loads empty.
	 */
	private int MSG_SHOW_DIALOG = 10;
	public Boolean is_menu_enabled_photo = false;
	
	public Button backupallButton = null;
	public PhotoBackup oPhotoBackup = null;
	private Activity oActivity = null;
	
	private LinearLayout restore_bottom_layout = null; 
	private Button but_restore = null;
	private Button but_select_all = null;
	/**
	 * Number of folders in the current selection. restoreAllFilesAndFolder uses it to decide
	 * whether dialog 19 appears first, and mulitpleRestore uses zero to treat every selected path
	 * as a file.
	 */
	private int resfolderCount = 0;
	
	/**
	 * Restore task started by mulitpleRestore; its result comes back through
	 * onDownloadProcessCompleted.
	 */
	public DownloadProcessTask downloadProcesstask = null; 
	public boolean mDualFragments = false;
	/**
	 * Row tap handler. Outside edit mode it opens a folder or reports a file to the host; in edit
	 * mode it toggles the row in checkBoxMap.
	 */
	final AdapterView.OnItemClickListener myClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, final View view,
				int position, long id) {
			// The null check covers rows with no cursor behind them, such as the footer view added
			// in onCreateView.
			Cursor item = (Cursor) listView.getItemAtPosition(position);
			if (item != null) {
				int index = item.getColumnIndex("filename");
				String filename = item.getString(index);
				index = item.getColumnIndex("filetype");
				String filetype = item.getString(index);
				index = item.getColumnIndex("lastmodifieddate");
				String lmd = item.getString(index);
				index = item.getColumnIndex("hasthumbnail");
				String fileThumb = item.getString(index);
				index = item.getColumnIndex("version");
				String fileVersion = item.getString(index);
				String fullPath;
				// Joins folder and name without doubling the slash, e.g. "/Photos" + "a.jpg" gives
				// "/Photos/a.jpg" and "/" + "a.jpg" gives "/a.jpg". This string is the checkBoxMap
				// key.
				if (strSelectedDrivePath.endsWith("/")) {
					fullPath = strSelectedDrivePath + filename;
				} else {
					fullPath = strSelectedDrivePath + "/" + filename;
				}

				// A filetype of "0" marks a folder; everything else is treated as a file.
				if (myListAdapter.getMode() == Constants.NON_EDIT_MODE) {
					if (filetype.equals("0")) {
						goToFilesScreen(filename, fullPath);
					} else {

						// The gallery position is found with indexOf on a FileInfo built from
						// name, folder and MD5, so it depends on FileInfo's equality and is -1
						// when nothing matches.
						ArrayList<FileInfo> filenameList = ArrayListContainer
								.getGalleryFilesWithThumb();
						// The MD5 input is folder + name + date with no separator, e.g. "/Photos"
						// + "a.jpg" + date. getFileDetails builds its list with the same
						// concatenation, so both must change together or lookups stop matching.
						String md5 = MD5.md5(strSelectedDrivePath + filename
								+ lmd);
						FileInfo fileinfo = new FileInfo(filename,
								strSelectedDrivePath, md5);
						mListener.onItemSelected(
								filenameList.indexOf(fileinfo), filename,
								fullPath, lmd);
					}
				} else {
					// A selected row is unselected; an unselected one is added. The folder counter
					// is decremented only above zero so it cannot go negative.
					final CheckBox checkBox = (CheckBox) view
							.findViewById(R.id.cb_select_item);
					if (myListAdapter.checkBoxMap.containsKey(fullPath)) {
						checkBox.setChecked(false);
						myListAdapter.checkBoxMap.remove(fullPath, false);
						if(resfolderCount != 0 && filetype.equals("0")){
							resfolderCount--;
						}
					} else {
						// Each selected entry stores type as "folder" or "file" plus thumbnail
						// flag, name and version; sendDataForShare, describeSelection and
						// mulitpleRestore read exactly these keys.
						HashMap<String, String> map = new HashMap<String, String>();
						checkBox.setChecked(true);
						if (filetype.equals("0")) {
							map.put("filetype", "folder");
							map.put("filethumb", fileThumb);
							map.put("filename", filename);
							map.put("fileversion", fileVersion);
							myListAdapter.checkBoxMap
									.put(fullPath, map, false);
							resfolderCount++;
						} else {
							map.put("filetype", "file");
							map.put("filethumb", fileThumb);
							map.put("filename", filename);
							map.put("fileversion", fileVersion);
							myListAdapter.checkBoxMap
									.put(fullPath, map, false);
						}
					}
				}
			}
		}
	};

	/**
	 * Must be implemented by the host activity; onAttach casts to it and fails with
	 * ClassCastException otherwise. Delete completion calls updatePagerFragment or removePager1 to
	 * keep the pager in step.
	 */
	public interface OnItemSelectedListener {
		public void onItemSelected(int position, String filename,
				String filepath, String lmd);

		public void updatePagerFragment(int postion, String path);

		public void removePager1();
	}

	OnItemSelectedListener mListener;

	/**
	 * Set once a load has been seen, so the one-time message for an empty starting folder is not
	 * posted again.
	 */
	boolean isConfirmMessageShown = false;
	/**
	 * Edit-mode action bar. Finishing the mode from any action runs onDestroyActionMode, which
	 * returns the adapter to normal mode.
	 */
	public ActionMode.Callback fileListingActionModeCallback = new ActionMode.Callback() {

		String strEncStatus = "";

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// The account type is read once per action mode; onPrepareActionMode hides the share
			// item when it equals "private", ignoring case.
			strEncStatus = getSherlockActivity().getSharedPreferences(
					"IDrivePrefFile", Context.MODE_PRIVATE).getString(
					"configtype", "");
			mode.setTitle(getResources().getString(R.string.edit_mode));
			MenuInflater inflater = getSherlockActivity()
					.getSupportMenuInflater();
			inflater.inflate(R.menu.edit_item_menu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The menu is rebuilt on every prepare so share visibility and the title track the
			// selection; oActionMode.invalidate in select-all triggers this, e.g. three entries
			// give "3" followed by the selected string.
			menu.clear();
			MenuInflater inflater = getSherlockActivity()
					.getSupportMenuInflater();
			inflater.inflate(R.menu.edit_item_menu, menu);
			if (strEncStatus.equalsIgnoreCase("private")) {
				menu.findItem(R.id.menu_share).setVisible(false);
			} else {
				menu.findItem(R.id.menu_share).setVisible(true);
			}
			if (myListAdapter.checkBoxMap.size() == 0) {
				mode.setTitle(getResources().getString(R.string.edit_mode));
			} else {
				mode.setTitle(myListAdapter.checkBoxMap.size()
						+ getResources().getString(R.string.selected));
			}
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			// Favourites need at least one selected entry; otherwise a toast is shown and the mode
			// stays open.
			case R.id.menu_add_to_fav:
				if (myListAdapter.checkBoxMap != null
						&& myListAdapter.checkBoxMap.size() > 0) {
					addtoShorcut();
					mode.finish();
				} else {
					Utility.showToast(
							getActivity().getApplicationContext(),
							getResources().getString(R.string.err_file_to_fav));
				}
				return true;
			case R.id.menu_email:
				if (myListAdapter.checkBoxMap != null
						&& myListAdapter.checkBoxMap.size() > 0) {
					// Dialog id 0 is shown with the current folder path before the mode closes.
					showDialog(0);
					mode.finish();
				} else {
					Toast.makeText(
							getSherlockActivity()
									.getApplicationContext(),
							getResources().getString(R.string.err_file_to_copy),
							Toast.LENGTH_SHORT).show();
				}
				return true;
			// Without a connection the mode is closed after the toast; when online it stays open
			// while sendDataForShare copies the selection.
			case R.id.menu_share:
				if (Utility.isOnline(getSherlockActivity().getApplicationContext())) {
					sendDataForShare();
				} else {
					Toast.makeText(
							getSherlockActivity()
									.getApplicationContext(),
							Utility.getNoInternetErrorMessage(context),
							Toast.LENGTH_SHORT).show();
					mode.finish();
				}
				return true;
			default:
				return false;
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			but_select_all.setText(R.string.button_select_all);
			  oView.setSelected(false); oActionMode = null;
			 myListAdapter.setMode(Constants.NON_EDIT_MODE);
			 myListAdapter.notifyDataSetChanged();
			    restore_bottom_layout.setVisibility(View.GONE);
		}

	};

	private Handler dialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The thumbnail fetcher is created here because onCreateView passes it to the
		// FileListAdapter, and onCreate runs first.
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				getActivity(), "thumbs");
		cacheParams.setMemCacheSizePercent(getActivity(), 0.1f);
		mImageFetcher = new ImageFetcher(getActivity(), 50);
		mImageFetcher.setLoadingImage(R.drawable.icon_placeholder);
		mImageFetcher.addImageCache(getActivity()
				.getSupportFragmentManager(), cacheParams);
				// The receiver is registered on the activity and removed in onDestroy, so upload
				// broadcasts refresh the list for the whole life of the fragment.
				upCompleteReceiver = new UploadCompleteReceiver();
		uploadFilter = new IntentFilter();
		uploadFilter.addCategory("android.intent.action.VIEW");
		uploadFilter
				.addAction("com.dordero.android.idriveonline.intent.action.UPLOAD_PROCESSED");
		getSherlockActivity().registerReceiver(upCompleteReceiver,
				uploadFilter);
	}

	/**
	 * Receiver for UPLOAD COMPLETE BROADCAST messages sent while this fragment
	 * is running
	 */
	class UploadCompleteReceiver extends BroadcastReceiver {

		/**
		 * Any matching broadcast restarts the loader so newly uploaded entries appear.
		 */
		@Override
		public void onReceive(Context myCon, Intent myIntent) {
			refreshLoader("");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (photo_empty_text.getText().toString()
				.equalsIgnoreCase(getResources().getString(R.string.empty_photo))) {
			is_menu_enabled_photo = false;
			getSherlockActivity().invalidateOptionsMenu();
		} else {
				is_menu_enabled_photo = true;
				getSherlockActivity().invalidateOptionsMenu();
		}		
		// The first resume is skipped because onCreateView has just started the loader; later
		// resumes restart it to pick up changes made elsewhere.
		if (!isActivityFreshlyStarted) {
			if (queueloader != null) {
				refreshLoader("");
			}
		} else {
			isActivityFreshlyStarted = false;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		strDeviceID = Utility.getDeviceID(getActivity()
				.getApplicationContext());
		strDeviceName = Build.MODEL;
		oView = inflater.inflate(R.layout.filelist, container, false);
		// Folder path, name and display type come from the hosting activity's intent, not from
		// fragment arguments.
		Bundle extras = getActivity().getIntent().getExtras();

		// Display options for the image loader: cache in memory and on disk and ignore EXIF
		// orientation; they are handed to the adapter below.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(false)
				.handler(new Handler()).resetViewBeforeLoading(false).build();

		if (extras != null) {
			strSelectedDrivePath = extras.getString("drivepath");
			strSelectedDriveName = extras.getString("drivename");
			version = extras.getString("version");
			isrootphonefolder = extras.getBoolean("isrootphonefolder", false);
			isrootmyphonefolder = extras.getBoolean("isrootmyphonefolder",
					false);
			displaytype = extras.getString("displaytype");
		}
		// Missing or empty extras fall back to the root "/" and a default name.
		if (strSelectedDrivePath == null
				|| strSelectedDrivePath.equalsIgnoreCase("")) {
			strSelectedDrivePath = "/";
		}
		if (strSelectedDriveName == null
				|| strSelectedDriveName.equalsIgnoreCase("")) {
			strSelectedDriveName = "IDrive";
		}
		// Starting folder. Comparing later paths with it tells whether the user is still at the
		// top, which gates the backup button, the "upload running" empty message and the one-time
		// message.
		strRootPhotoPath = strSelectedDrivePath;
		listView = (ListView) oView.findViewById(R.id.listView_files_dir);
		
		restore_bottom_layout = (LinearLayout) oView.findViewById(R.id.restore_bottom_layout);
		photo_empty_logo = (ImageView) oView.findViewById(R.id.photo_empty_logo);
		photo_empty_text = (TextView) oView.findViewById(R.id.photo_empty_text);
		progress_bar = (ProgressBar) oView.findViewById(R.id.progress_bar);
		backupallButton = (Button) oView.findViewById(R.id.btn_backup_all);
		
		but_restore = (Button) oView.findViewById(R.id.btn_restore);
		but_select_all = (Button) oView.findViewById(R.id.btn_select_all);
		
		backupallButton.setVisibility(View.GONE);
		
		// Sets the marker text that onResume, the check below and goToFilesScreen compare against.
		photo_empty_text.setVisibility(View.VISIBLE);
		photo_empty_text.setText(R.string.empty_photo);
		photo_empty_logo.setVisibility(View.GONE);
		
		// Select-all toggles: when every row is already in checkBoxMap it clears the map and the
		// folder count; otherwise it walks the cursor and adds every row.
		but_select_all.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Cursor item =  myListAdapter.getCursor();
				// The adapter count excludes the footer, so "all selected" means map size equals
				// the number of cursor rows.
				if(myListAdapter.getCount()==myListAdapter.checkBoxMap.size())
				{
					myListAdapter.checkBoxMap.clear();
					CheckBox checkBox = (CheckBox) listView
							.findViewById(R.id.cb_select_item);
					checkBox.setChecked(false);
					resfolderCount=0;
					but_select_all.setText(R.string.button_select_all);
				}
				else if(item != null && item.getCount() >0)
				{
					
					// moveToFirst followed by a do-while visits each row exactly once; the count
					// check above keeps an empty cursor out.
					item.moveToFirst();
					do{
							int index = item.getColumnIndex("filename");
							String filename = item.getString(index);
							index = item.getColumnIndex("filetype");
							String filetype = item.getString(index);
							index = item.getColumnIndex("lastmodifieddate");
							item.getString(index);
							index = item.getColumnIndex("hasthumbnail");
							String fileThumb = item.getString(index);
							index = item.getColumnIndex("version");
							String fileVersion = item.getString(index);
							String fullPath;
							if (strSelectedDrivePath.endsWith("/")) {
								fullPath = strSelectedDrivePath + filename;
							} else {
								fullPath = strSelectedDrivePath + "/" + filename;
							}
							
							final CheckBox checkBox = (CheckBox) listView
									.findViewById(R.id.cb_select_item);
								HashMap<String, String> map = new HashMap<String, String>();
								if (filetype.equals("0")) {
									map.put("filetype", "folder");
									map.put("filethumb", fileThumb);
									map.put("filename", filename);
									map.put("fileversion", fileVersion);
									myListAdapter.checkBoxMap
											.put(fullPath, map, false);
										resfolderCount++;
								} else {
									map.put("filetype", "file");
									map.put("filethumb", fileThumb);
									map.put("filename", filename);
									map.put("fileversion", fileVersion);
									myListAdapter.checkBoxMap
											.put(fullPath, map, false);
								}
								checkBox.setChecked(true);
					}while(item.moveToNext());
				}			
				// The button reads "deselect all" only when every row ends up selected.
				if(myListAdapter.getCount()==myListAdapter.checkBoxMap.size()){
					but_select_all.setText(R.string.button_deselect_all);
				}
				else{
					but_select_all.setText(R.string.button_select_all);
				}
				// Invalidating the action mode runs onPrepareActionMode, which updates the "N
				// selected" title.
				oActionMode.invalidate();
				myListAdapter.notifyDataSetChanged();
			}
		});
		
		
		// Restore starts from the current selection, and the action mode is then closed if it is
		// open.
		but_restore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				restoreAllFilesAndFolder();
				if(oActionMode != null)
					oActionMode.finish();
			}
		});
		
		// Backup-all opens the album picker for the folder's display type unless an all-upload of
		// that type is already running, in which case only a toast is shown.
		backupallButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (displaytype.equals("video")) {
					if (Utility.isAllVideoUploadInProgress(getSherlockActivity().getApplicationContext())) {
						Toast.makeText(
								getSherlockActivity().getApplicationContext(),
								R.string.backup_all_video_exception,
								Toast.LENGTH_SHORT).show();
					} else {
						showVideoGallery();
						
					}
				} else if (displaytype.equals("photo")) {
					if (Utility
							.isAllPhotoUploadInProgress(getSherlockActivity().getApplicationContext())) {
						Toast.makeText(
								getSherlockActivity().getApplicationContext(),
								R.string.backup_all_photo_exception,
								Toast.LENGTH_SHORT).show();
					} else {
						showPhotoGallery();
					}
				}
			}

		});
		
		// The marker is always set just above, so the menu and backup button start disabled until
		// onLoadFinished runs.
		if (photo_empty_text.getText().toString()
				.equalsIgnoreCase(getResources().getString(R.string.empty_photo))) {
			is_menu_enabled_photo = false;
			backupallButton.setEnabled(false);
			getSherlockActivity().invalidateOptionsMenu();
		} else {
				is_menu_enabled_photo = true;
				backupallButton.setEnabled(true);
				getSherlockActivity().invalidateOptionsMenu();
		}		
		progress_bar.setVisibility(View.VISIBLE);

		listView.setOnItemClickListener(myClickListener);
		// The first long press enters edit mode and consumes the event; during edit mode it hides
		// the restore bar and returns false, leaving the press unconsumed.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {

				if (oActionMode != null) {
					restore_bottom_layout.setVisibility(View.GONE);
					return false;
				} else {
					getEditMode();
					return true;
				}
			}
		});
		
		getSherlockActivity().getSupportActionBar().setTitle(Utility.truncateText(strSelectedDriveName));

		// Footer shows folder and file counts; it is hidden until a non-empty load fills it.
		footerView = inflater.inflate(R.layout.footer_view_text, null);
		footerView.setClickable(false);

		myListAdapter = new FileListAdapter(getActivity(),
				null, mImageFetcher, options);

		// The footer is added before setAdapter, which older list implementations require.
		listView.addFooterView(footerView);
		listView.setAdapter(myListAdapter);
		// Loader id 0 on the activity's loader manager; refreshLoader restarts this same id, and
		// onCreateLoader reads strSelectedDrivePath each time.
		getActivity().getSupportLoaderManager().initLoader(0, null,
				this);

		countView = (TextView) footerView
				.findViewById(R.id.footer_textcount);
		countView.setVisibility(View.GONE);
		return oView;
	}

	DisplayImageOptions options;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		oActivity = activity;
		context = oActivity.getApplicationContext();
		try {
			// Failing fast here stops the click handler and delete callbacks from calling a host
			// that does not implement the listener.
			mListener = (OnItemSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnItemSelectedListener");
		}

	}

	void getThumbDetails() {
	}

	/**
	 * Enters edit mode with an empty selection. The restore bar appears only below the root "/",
	 * and starting the action mode calls onCreateActionMode.
	 */
	public void getEditMode() {
		but_select_all.setText(R.string.button_select_all);
		if(!strSelectedDrivePath.equals("/")){
			restore_bottom_layout.setVisibility(View.VISIBLE);
		}else{
			restore_bottom_layout.setVisibility(View.GONE);
		}
		myListAdapter.setMode(Constants.EDIT_MODE);
		myListAdapter.checkBoxMap.clear();
		myListAdapter.notifyDataSetChanged();
		oActionMode = getSherlockActivity().startActionMode(
				fileListingActionModeCallback);

		if (strSelectedDrivePath.equals(strRootPhotoPath)	&& isrootmyphonefolder) {
			backupallButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds the pager list from files only (no folders) in the current folder, keyed the same
	 * way as the click handler so gallery positions line up.
	 */
	void getFileDetails() {
		FileInfoDB fileDb = new FileInfoDB(getActivity()
				.getApplicationContext());
		fileDb.open();
		Cursor c = fileDb.getOnlyFiles(strSelectedDrivePath);
		ArrayListContainer.setPagerViewFilesWithThumb(null);

		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			do {
				int columnIndex = c.getColumnIndex("filename");
				String imgName = c.getString(columnIndex);
				int lmdIndex = c.getColumnIndex("lastmodifieddate");
				String lmdDate = c.getString(lmdIndex);
				// Same folder + name + date MD5 as the click handler, with no separator between
				// folder and name.
				String md5 = MD5.md5(strSelectedDrivePath + imgName + lmdDate);
				FileInfo fileInfo = new FileInfo(imgName,
						strSelectedDrivePath, md5);
				ArrayListContainer.getPagerViewFilesWithThumb().add(fileInfo);
			} while (c.moveToNext());

		}
		// close is wrapped in try, so a null or failing cursor only prints a stack trace.
		try {
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		fileDb.close();
	}

	/**
	 * Every progress dialog is shown under the tag "dialog", so this dismisses whichever one is
	 * current; exceptions, such as a missing fragment manager, are ignored.
	 */
	public void removeDialog() {
		try {
			DialogFragment dialogFragment = (DialogFragment) getFragmentManager()
					.findFragmentByTag("dialog");
			if (dialogFragment != null) {
				dialogFragment.dismiss();
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Runs on the thread that created the fragment and receives the insert count posted by
	 * getAllPath from its worker thread, so the toast and dialog dismissal happen on the UI
	 * thread.
	 */
	Handler fetchHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// A count of zero means no new media rows were queued, so the "no records" message for
			// the display type is shown.
			Integer resultCode = (Integer) msg.obj;
			if (resultCode.equals(0)) {
				if (displaytype.equals("video")) {
					Utility.showToast(getSherlockActivity()
							.getApplicationContext(),context.getResources().getString(R.string.no_records_video));
				} else if (displaytype.equals("photo")) {
					Utility.showToast(getSherlockActivity()
							.getApplicationContext(),context.getResources().getString(R.string.no_records_photo));
				}
			}

			removeDialog();
		}

	};

	/**
	 * Shows MyDialogfileFragment for the given id with the current folder path; the tag "dialog"
	 * lets removeDialog find it.
	 */
	void showDialog(int id) {

		FragmentTransaction fragmentTransaction = getFragmentManager()
				.beginTransaction();
		Fragment prevFragment = getFragmentManager().findFragmentByTag(
				String.valueOf(id));
		if (prevFragment != null) {
			fragmentTransaction.detach(prevFragment);
		}
		Bundle b = new Bundle();
		b.putString("drivepath", strSelectedDrivePath);
		newFragment = new MyDialogfileFragment(PhotoFragment.this, id);
		newFragment.setArguments(b);

		newFragment.show(fragmentTransaction, "dialog");
	}

	/**
	 * The receiver registered in onCreate is removed first; any exception is printed rather than
	 * thrown.
	 */
	@Override
	public void onDestroy() {
		try {
			getSherlockActivity().unregisterReceiver(upCompleteReceiver);
			super.onDestroy();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public String strRootPhotoPath = "";
	boolean isActivityFreshlyStarted = true;

	/**
	 * Opens a subfolder in place: clears the list, resets the empty marker, works out whether the
	 * target is a phone folder for the title, then reloads with the new path.
	 */
	public void goToFilesScreen(final String itemName, final String itemPath) {
		countView.setVisibility(View.GONE);
		myListAdapter.changeCursor(null);
		// Resetting the marker makes the check below disable the menu and backup button until the
		// new load finishes.
		photo_empty_text.setText(R.string.empty_photo);
		backupallButton.setVisibility(View.GONE);
		backupallButton.setEnabled(false);
		
		if (photo_empty_text.getText().toString()
				.equalsIgnoreCase(getResources().getString(R.string.empty_photo))) {
			is_menu_enabled_photo = false;
			backupallButton.setEnabled(false);
			getSherlockActivity().invalidateOptionsMenu();
		} else {
				is_menu_enabled_photo = true;
				backupallButton.setEnabled(true);
				getSherlockActivity().invalidateOptionsMenu();
		}		
		progress_bar.setVisibility(View.VISIBLE);
		photo_empty_logo.setVisibility(View.GONE);
		boolean isPhoneFolder = false;
		boolean isMyPhoneFolder = false;
		// For these four names the phone-folder test runs on the current folder, not itemPath, and
		// isPhoneFolder stays false, so the title always comes from the plain-name branch.
		if (itemName.equals("Contacts") || itemName.equals("Photos")
				|| itemName.equals("Videos") || itemName.equals("Calendar")) {
			try {
				fileDb = new FileInfoDB(getActivity().getApplicationContext());
				fileDb.open();
				if (fileDb.isPhoneFolder(strSelectedDrivePath)) {
					isMyPhoneFolder = fileDb
							.isMyPhoneFolder(strSelectedDrivePath);
				}
				fileDb.close();
			} catch (Exception e) {
			}
		} else {
			// Database errors leave both flags false, which also selects the plain-name title.
			try {
				fileDb = new FileInfoDB(getActivity().getApplicationContext());
				fileDb.open();
				isPhoneFolder = fileDb.isPhoneFolder(itemPath);
				if (isPhoneFolder) {
					isMyPhoneFolder = fileDb.isMyPhoneFolder(itemPath);
				}
				fileDb.close();
			} catch (Exception e) {
			}
		}

		// The new path and name replace the old ones before the defaults and slash trimming run.
		strSelectedDrivePath = itemPath;
		strSelectedDriveName = itemName;
		if (strSelectedDrivePath == null
				|| strSelectedDrivePath.equalsIgnoreCase("")) {
			strSelectedDrivePath = "/";
		}
		if (strSelectedDriveName == null
				|| strSelectedDriveName.equalsIgnoreCase("")) {
			strSelectedDriveName = "IDrive";
		}

		// Drops one trailing slash, e.g. "/Photos/" becomes "/Photos"; the root "/" is kept
		// because its length is 1.
		if (strSelectedDrivePath.length() > 1
				&& strSelectedDrivePath.endsWith("/")) {
			strSelectedDrivePath = strSelectedDrivePath.substring(0,
					strSelectedDrivePath.lastIndexOf("/"));
		}

		// Own phone folder shows the "my phone" title; another device's folder shows its name
		// resolved through the device list; other folders show their own name.
		if (isPhoneFolder && isMyPhoneFolder) {
			getSherlockActivity()
					.getSupportActionBar()
					.setTitle(
							Utility.truncateText(Utility.truncateText(getResources().getString(R.string.my_phone))));
		} else if (isPhoneFolder && !isMyPhoneFolder) {
			getSherlockActivity().getSupportActionBar()
					.setTitle(
							Utility.truncateText(Utility.getPhoneName(
									strSelectedDriveName, DeviceList.getDeviceList())));
		} else {
			getSherlockActivity().getSupportActionBar()
					.setTitle(Utility.truncateText(Utility.truncateText(strSelectedDriveName)));
		}
		getSherlockActivity().invalidateOptionsMenu();
		refreshLoader("");
	}

	/**
	 * Selects the rows whose referencefolder equals the path; sqlEscapeString quotes and escapes
	 * it, e.g. /O'Neil becomes '/O''Neil'.
	 */
	public String getQuery(String Strpath) {
		String strSelection = "fileinfo.referencefolder="
				+ DatabaseUtils.sqlEscapeString(Strpath);

		// Current device first, then device entries, then by filetype so folders ("0") come before
		// files ("1"), then by name ignoring case. OnImageselected relies on folders preceding
		// files.
		String strSort = "fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,fileinfo.filename COLLATE NOCASE";

		// The LEFT JOIN keeps entries with no download row, whose download status is then null.
		String SelectQueryForAllFiles = "SELECT fileinfo._id,downloadinfo.downloadfilestatus,fileinfo.filename,fileinfo.contentlength,fileinfo.lastmodifieddate,fileinfo.filetype,fileinfo.hasthumbnail,fileinfo.version,fileinfo.referencefolder,fileinfo.devicetype,fileinfo.version,fileinfo.isdevice,fileinfo.isshortcut FROM fileinfo LEFT JOIN downloadinfo ON downloadinfo.referencefolder = fileinfo.referencefolder AND downloadinfo.filename = fileinfo.filename WHERE "
				+ strSelection+ " ORDER BY "
				+ strSort;

		return SelectQueryForAllFiles;

	}

	/**
	 * Opens the file database and passes it with the query and path to the loader, which runs the
	 * query off the UI thread.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		FileInfoDB fileDb = new FileInfoDB(getActivity()
				.getApplicationContext());
		fileDb.open();
		rawQuery = getQuery(strSelectedDrivePath);

		queueloader = new SQLiteCursorLoader(
				getActivity().getApplicationContext(), fileDb, rawQuery,
				null, strSelectedDrivePath);

		return queueloader;
	}

	/**
	 * The cursor is always handed to the adapter; the loader's result string then chooses between
	 * empty state, filled state, auth failure and no-connection message.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		String strResult = queueloader.getResult();
		myListAdapter.changeCursor(cursor);
		// Getting the count only after the SUCCESS check means other results never touch the
		// cursor here.
		if (strResult.equalsIgnoreCase("SUCCESS") && cursor.getCount() <= 0) {

			photo_empty_text.setText("");
			is_menu_enabled_photo = true;
			backupallButton.setEnabled(true);
			getSherlockActivity().invalidateOptionsMenu();
			photo_empty_logo.setVisibility(View.VISIBLE);
			

			photo_empty_text.setVisibility(View.GONE);
			
			progress_bar.setVisibility(View.GONE);
			countView.setVisibility(View.GONE);

			// At the starting phone folder, with an all-upload running, the list is empty because
			// uploads are still in progress, so a different message replaces the empty-folder one.
			if (displaytype.equals("video")) {
				if (Utility.isAllVideoUploadInProgress(getSherlockActivity().getApplicationContext())
						&& isrootmyphonefolder
						&& strSelectedDrivePath.equals(strRootPhotoPath)) {
					photo_empty_text.setVisibility(View.VISIBLE);
					photo_empty_text.setText(R.string.no_records_upload_running);
				} else {
					photo_empty_text.setVisibility(View.VISIBLE);
					photo_empty_text.setText(R.string.no_records_video);
					photo_empty_logo.setVisibility(View.VISIBLE);
					photo_empty_logo.setImageResource(R.drawable.empty_folder_image);
				}

			}
			if (displaytype.equals("photo")) {

				if (Utility.isAllPhotoUploadInProgress(getSherlockActivity().getApplicationContext())
						&& isrootmyphonefolder
						&& strSelectedDrivePath.equals(strRootPhotoPath)) {
					photo_empty_text.setVisibility(View.VISIBLE);
					photo_empty_text.setText(R.string.no_records_upload_running);
				} else {
					photo_empty_text.setVisibility(View.VISIBLE);
					photo_empty_text.setText(R.string.no_records_photo);
					photo_empty_logo.setVisibility(View.VISIBLE);
					photo_empty_logo.setImageResource(R.drawable.empty_photo_image);
				}

			}
			progress_bar.setVisibility(View.GONE);
			checkBackupButton();

			// Sent only once per fragment, and only when the starting phone folder loads empty.
			if (strSelectedDrivePath.equals(strRootPhotoPath)
					&& isrootmyphonefolder && !isConfirmMessageShown) {
				dialogHandler.sendEmptyMessage(MSG_SHOW_DIALOG);
				isConfirmMessageShown = true;
			}

		} else if (strResult.equalsIgnoreCase("SUCCESS")
				&& cursor.getCount() > 0) {
			

			// A non-empty load also marks the one-time message as shown, so it cannot appear
			// later.
			isConfirmMessageShown = true;
			countView.setVisibility(View.VISIBLE);
			// Footer text is folder count, folder label, file count, files label, e.g. "2" +
			// folder label + "5" + files label.
			countView.setText(Utility.getFolderCountForFileDB(
					getSherlockActivity(), strSelectedDrivePath, "0")
					+ getResources().getString(R.string.folder)
					+ Utility.getFileCountForFileDB(getSherlockActivity(),
							strSelectedDrivePath, "1")
					+ getResources().getString(R.string.files));
			photo_empty_logo.setVisibility(View.GONE);
			
			progress_bar.setVisibility(View.GONE);
			
			photo_empty_text.setText("");
			is_menu_enabled_photo = true;
			checkBackupButton();		
			getSherlockActivity().invalidateOptionsMenu();
			getFileDetails();
			getThumbDetails();
		}

		// Credential or cancelled-account answers wipe local data and show the device-deleted
		// message; the comparisons ignore case.
		if (strResult.equalsIgnoreCase("invalid username or password")
				|| strResult.equalsIgnoreCase("INVALID PASSWORD")) {
			Utility.deleteAlldata(getSherlockActivity()
					.getApplicationContext());
			Utility.showToast(getSherlockActivity()
					.getApplicationContext(), getResources().getString(R.string.signin_error_device_deleted));
		} else if (strResult
				.equalsIgnoreCase("you are trying to access a canceled account.")) {
			Utility.deleteAlldata(getSherlockActivity()
					.getApplicationContext());
			Utility.showToast(getSherlockActivity()
					.getApplicationContext(), getResources().getString(R.string.signin_error_device_deleted));
		}else if (strResult.equalsIgnoreCase(Utility.getNoInternetErrorMessage(context))) {
			photo_empty_text.setText(Utility.getNoInternetErrorMessage(context));
			progress_bar.setVisibility(View.GONE);
		}

	}

	/**
	 * Dropping the cursor keeps the adapter from reading a cursor the loader is about to close.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		myListAdapter.changeCursor(null);
	}

	/**
	 * Highlights the row of the file the pager is showing. Visible rows are matched by content
	 * description; if none matches, the list jumps to position + folder count.
	 */
	public void OnImageselected(Integer position, String path) {

		Boolean Focus = false;

		for (int i = 0; i < listView.getChildCount(); i++) {
			View v = listView.getChildAt(i);

			// A match on the first or last visible child scrolls one row so the highlighted entry
			// is not at the edge.
			if (v.getContentDescription().equals(path)) {
				v.setFocusable(true);
				v.setBackgroundResource(R.drawable.list_item_bg_pressed);
				Focus = true;
				if (i == listView.getChildCount() - 1) {
					listView.smoothScrollByOffset(1);
				}
				if (i == 0) {
					listView.smoothScrollByOffset(-1);
				}

			} else {
				v.setFocusable(false);
				v.setBackgroundResource(R.drawable.my_list_default_selector);
			}
		}
		// position counts files only, as in getFileDetails, and folders sort first, so e.g. file 3
		// with 2 folders sits at list row 5.
		if (!Focus) {

			FileInfoDB fileDb = new FileInfoDB(getActivity()
					.getApplicationContext());
			fileDb.open();
			Integer folderCount = fileDb.getFileCount(strSelectedDrivePath, "0");
			fileDb.close();
			listView.setSelectionFromTop(position + folderCount, 1);
			listView.getChildAt(1).setBackgroundResource(
					R.drawable.list_item_bg_pressed);
		}

	}
	
	/**
	 * isMultiple is true for two or more entries; itemType is "file" or "folder" only for exactly
	 * one, and "" for none or several.
	 */
	public SelectionDescription describeSelection() {
		SelectionDescription selectionDescription = new SelectionDescription();
		selectionDescription.isMultiple = myListAdapter.checkBoxMap.size() > 1;
		if (myListAdapter.checkBoxMap.size() == 1) {
			String fullPath = null;
			Set<String> keySet = myListAdapter.checkBoxMap.keySet();
			for (String key : keySet) {
				fullPath = key;// only one element is present
			}
			String filetype = myListAdapter.checkBoxMap.get(fullPath).get(
					"filetype");
			selectionDescription.itemType = filetype;// file or folder
			return selectionDescription;
		} else {
			selectionDescription.itemType = "";
			return selectionDescription;
		}

	}

	/**
	 * Copies the selected full paths into an array, shows dialog 5 and deletes them in the
	 * background; onTaskMultipleDeleteCompleted handles the result.
	 */
	void multipleDelete() {

		Set<String> keySet = myListAdapter.checkBoxMap.keySet();
		String[] filePaths = new String[keySet.size()];
		int i = 0;
		for (String key : keySet) {
			filePaths[i] = key;
			i++;
		}
		showDialog(5);
		omultipleDeleteTask = new MultipleDeleteTask(getActivity().getApplicationContext(), this);
		// From API 14 the task runs on the thread pool executor; older versions use execute.
		if (Build.VERSION.SDK_INT >= 14) {
			omultipleDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filePaths);
		} else {
			omultipleDeleteTask.execute(filePaths);
		}
	}

	/**
	 * On SUCCESS, every deleted path's local records are removed, the list reloads and the pager
	 * updates; other results show an error or, for credential failures, wipe local data.
	 */
	@Override
	public void onTaskMultipleDeleteCompleted(ArrayList<String> fileToDelete) {
		removeDialog();
		String strResultData = omultipleDeleteTask.getResult();
		if (strResultData.equalsIgnoreCase("SUCCESS")) {
			// Notifies with code "1004" in the second parameter.
			new SendNotificationTask(getSherlockActivity()
					.getApplicationContext())
					.execute(new String[] { "", "1004" });
			// The name is taken after the last slash, e.g. "/Photos/a.jpg" gives "a.jpg"; all
			// cleanup uses the current folder, since deletions start from its selection.
			for (String strDeletedFilePath : fileToDelete) {
				int lastIndexOfSlash = strDeletedFilePath.lastIndexOf("/");
				String delFileName = strDeletedFilePath
						.substring(lastIndexOfSlash + 1);
				// The entry's type is read before the delete calls below run.
				HashMap<String, String> mapFileDetails = Utility
						.getFileDetails(delFileName, strSelectedDrivePath,
								getActivity().getApplicationContext(), "0");
				String filetype = mapFileDetails.get("filetype");
				Utility.deleteFileDataForDelete(getActivity()
						.getApplicationContext(), strSelectedDrivePath,
						delFileName, "0");
				Utility.deleteCacheDataForDelete(getActivity()
						.getApplicationContext(), strSelectedDrivePath,
						delFileName);
				Utility.deleteFileDataForFav(strSelectedDrivePath,
						delFileName, getActivity()
								.getApplicationContext(), "0");
				Utility.deleteFileFromCache(getActivity()
						.getApplicationContext(), strSelectedDrivePath,
						delFileName);

				// Any successful delete resets both quota flags to "false". A missing key reads as
				// "true", so it also gets written "false".
				SharedPreferences settings = getActivity().getSharedPreferences(
						"IDrivePrefFile", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = settings.edit();
				if (settings
						.getString("issyncquotafull", "true")
						.equalsIgnoreCase("true")) {

					edit.putString("issyncquotafull", "false");

				}
				if (settings.getString("isquotafull", "true")
						.equalsIgnoreCase("true")) {

					edit.putString("isquotafull", "false");

				}
				edit.commit();
				// Folders ("0") are removed from the upload table by full path; files ("1") by
				// folder and name.
				if (filetype.equalsIgnoreCase("0")) {
					Utility.deleteFileFromUploadDB(getActivity()
							.getApplicationContext(), strDeletedFilePath,
							"");
				} else if (filetype.equalsIgnoreCase("1")) {
					Utility.deleteFileFromUploadDB(getActivity()
							.getApplicationContext(), strSelectedDrivePath,
							delFileName);
				}
			}
			// restartLoader reloads asynchronously, so the count below still comes from the old
			// cursor.
			myListAdapter.checkBoxMap.clear();
			refreshLoader("");
			// If every listed row was deleted, e.g. 5 rows and 5 paths, the pager is removed;
			// otherwise it is reset to position 0.
			if (myListAdapter.getCount() != fileToDelete.size()) {
				mListener.updatePagerFragment(0, "gallery");
			} else {
				mListener.removePager1();
			}
			// The plural toast is shown for two or more deleted entries.
			if (fileToDelete.size() > 1) {
				Toast.makeText(
						getActivity().getApplicationContext(),
						getResources().getString(R.string.toast_photo_select_items),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(
						getActivity().getApplicationContext(),
						getResources().getString(R.string.toast_photo_select_item),
						Toast.LENGTH_SHORT).show();
			}

		} else if (strResultData.equals("")) {
			Toast.makeText(getActivity().getApplicationContext(),
					R.string.err_delete_items, Toast.LENGTH_SHORT).show();
		} else if (strResultData.toLowerCase()
				.indexOf("invalid username or password") != -1
				|| strResultData.equalsIgnoreCase("INVALID PASSWORD")) {
			// The credential check matches "invalid username or password" as a substring of the
			// lowercased result, while the cancelled-account check needs an exact match ignoring
			// case.
			Utility.deleteAlldata(getActivity()
					.getApplicationContext());
			Utility.showToast(getActivity().getApplicationContext(),
					getResources().getString(R.string.signin_error_device_deleted));
		} else if (strResultData
				.equalsIgnoreCase("you are trying to access a canceled account.")) {
			Utility.deleteAlldata(getActivity()
					.getApplicationContext());
			Utility.showToast(getActivity().getApplicationContext(),
					getResources().getString(R.string.signin_error_device_deleted));
		} else if (!strResultData.equalsIgnoreCase("")) {
			Toast.makeText(getActivity().getApplicationContext(),
					strResultData, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * On success, sends code "1006", renames the cache entry and file data from the task's old to
	 * new name, then reloads; failures follow the same pattern as delete.
	 */
	@Override
	public void onTaskRenameCompleted() {
		removeDialog();
		String strResultData = renameTask.getResult();
		if (strResultData.equalsIgnoreCase("SUCCESS")) {
			new SendNotificationTask(getSherlockActivity()
					.getApplicationContext())
					.execute(new String[] { "", "1006" });
			Utility.changeFileFromCacheForRename(getActivity()
					.getApplicationContext(), strSelectedDrivePath,
					renameTask.getOldName(), renameTask.getNewName());
			Utility.updateFileDataForRename(getActivity()
					.getApplicationContext(), renameTask.getNewName(),
					renameTask.getOldName(), strSelectedDrivePath,
					renameTask.getNewPath());
			refreshLoader("");
			Toast.makeText(
					getActivity().getApplicationContext(),
					getResources().getString(R.string.toast_photo_rename),
					Toast.LENGTH_SHORT).show();
		} else if (strResultData.equals("")) {
			Toast.makeText(getActivity().getApplicationContext(),
					R.string.err_rename, Toast.LENGTH_SHORT).show();
		} else if (strResultData.toLowerCase()
				.indexOf("invalid username or password") != -1
				|| strResultData.equalsIgnoreCase("INVALID PASSWORD")) {
			Utility.deleteAlldata(getActivity()
					.getApplicationContext());
			Utility.showToast(getActivity().getApplicationContext(),
					getResources().getString(R.string.signin_error_device_deleted));
		} else if (strResultData
				.equalsIgnoreCase("you are trying to access a canceled account.")) {
			Utility.deleteAlldata(getActivity()
					.getApplicationContext());
			Utility.showToast(getActivity().getApplicationContext(),
					getResources().getString(R.string.signin_error_device_deleted));
		} else {
			Toast.makeText(getActivity().getApplicationContext(),
					strResultData, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Restarts loader 0. An empty argument also hides the footer count until the next load refills
	 * it; any other value, such as "star" from addtoShorcut, leaves it shown. The return value is
	 * always true.
	 */
	public Boolean refreshLoader(String star) {
		if(star.equals("")){
			countView.setVisibility(View.GONE);
			getActivity().getSupportLoaderManager().restartLoader(0, null, this);
		}else{
			getActivity().getSupportLoaderManager().restartLoader(0, null, this);
		}
		return true;

	}

	@Override
	public void showProgressForRenameTask() {
		showDialog(1);
	}

	/**
	 * Opens the album picker with the current folder as the upload destination for videos.
	 */
	private void showVideoGallery() {
		String strDrivePath = strSelectedDrivePath;
		String strDriveName = strSelectedDriveName;
		Intent intent = new Intent(getSherlockActivity()
				.getApplicationContext(), AlbumListDailogActivity.class);
		intent.putExtra("drivepath", strDrivePath);
		intent.putExtra("drivename", strDriveName);
		intent.putExtra("displaytype", "video");
		startActivity(intent);
	}

	private void showPhotoGallery() {
		String strDrivePath = strSelectedDrivePath;
		String strDriveName = strSelectedDriveName;
		Intent intent = new Intent(getSherlockActivity()
				.getApplicationContext(), AlbumListDailogActivity.class);
		intent.putExtra("drivepath", strDrivePath);
		intent.putExtra("drivename", strDriveName);
		intent.putExtra("displaytype", "photo");
		startActivity(intent);
	}

	/**
	 * Background wrapper around addDataForUpload taking the display type as its first parameter,
	 * with dialog 16 shown before and dismissed after.
	 */
	public class PhotoBackup extends
			AsyncTask<String, Void, String> {
		PhotoFragment activity;
		private String result;

		@Override
		protected String doInBackground(String... params) {
			addDataForUpload(params[0]);
			return result;
		}

		@Override
		protected void onPreExecute() {
			// this is executed on the main thread
			super.onPreExecute();
			activity.showDialog(16);

		}

		@Override
		protected void onPostExecute(String result) {
			// this is executed on the main thread
			super.onPostExecute(result);
			activity.removeDialog();
		}
	}

	/**
	 * Marks a backup as started in preferences, replaces any dialog with dialog 16, and scans
	 * media on a separate thread; fetchHandler dismisses the dialog when the scan posts its count.
	 */
	public void addDataForUpload(String strtype) {
		
		SharedPreferences pref=getSherlockActivity().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=pref.edit();
		editor.putBoolean("isbackup", true);
		editor.commit();
		removeDialog();
		showDialog(16);
		final String strtype1 = strtype;
		Runnable insertdata = new Runnable() {
			public void run() {
				getAllPath(strtype1);
			}

		};
		insertThread = new Thread(insertdata, "insertdata");
		try {
			insertThread.start();
		} catch (IllegalThreadStateException e) {

		} catch (Exception e) {
		}
	}

	/**
	 * Runs on the worker thread. Each media store row for the type becomes an upload row whose
	 * destination is the current folder plus the media bucket name.
	 */
	private void getAllPath(String strtype) {
		Integer uploadCount = 0;
		Cursor c = null;
		boolean isUploadinPogress = false;
		ArrayList<String> list = Utility
				.getFilesForUpload(getActivity().getApplicationContext(),
						"0");
		// Pending uploads of type "0" mean an upload is already in progress.
		if (list != null && list.size() > 0) {
			isUploadinPogress = true;
		}
		// With nothing pending, the upload table is emptied first, so the per-file duplicate check
		// below is only needed while uploads are in progress.
		if (!isUploadinPogress) {
			Utility.removeUploadTable(getActivity()
					.getApplicationContext());
		}
		String strUploadPath = strSelectedDrivePath;
		try {
			if (strtype.equals("photo")) {
				c = getCursorForPhotos();
			} else if (strtype.equals("video")) {
				c = getCursorForVideos();
			}
			if (c != null && c.getCount() > 0) {
				if (c.moveToFirst()) {
					int bucketColumn;
					int bucketIDColumn;
					int bucketDataColumn;
					int bucketimageid;
					if (strtype.equals("photo")) {
						bucketColumn = c
								.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
						bucketIDColumn = c.getColumnIndex("bucket_id");
						bucketDataColumn = c
								.getColumnIndex(MediaStore.Images.Media.DATA);

						bucketimageid = c
								.getColumnIndex(MediaStore.MediaColumns._ID);
					} else {
						bucketColumn = c
								.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
						bucketIDColumn = c.getColumnIndex("bucket_id");
						bucketDataColumn = c
								.getColumnIndex(MediaStore.Video.Media.DATA);

						bucketimageid = c
								.getColumnIndex(MediaStore.MediaColumns._ID);
					}
					do {
						String bucket = c.getString(bucketColumn);
						c.getString(bucketIDColumn);
						String imagePath = c.getString(bucketDataColumn);
						String imageid = c.getString(bucketimageid);
						// Anything under a DCIM directory goes to a "Camera" bucket, whatever its
						// bucket name.
						if (imagePath.indexOf("/DCIM/") != -1) {
							bucket = "Camera";
						}
						Uri imageuri = Uri.fromFile(new File(imagePath));
						String strCommonPath;
						String selectedImageName = imagePath
								.substring(imagePath.lastIndexOf("/") + 1);
						String selectedImageMime = Utility
								.getMimeTypeFromExtension(selectedImageName);
						String selectedImageSize = Utility
								.getFileSize(imagePath);

						// Orientation and checksum are computed per file; the checksum uses the
						// media id and the MIME type from the path's extension.
						int fORNT = Utility.rotationForImage(getActivity()
								.getApplicationContext(), imageuri);

						String checkSum = GetMd5FromThumbnail.getMD5(
								getSherlockActivity().getApplicationContext(),
								imagePath, imageid,
								Utility.getMimeTypeFromExtension(imagePath));

						// Destination examples: "/" + "Camera" gives "/Camera"; "/MyPhone" +
						// "Screenshots" gives "/MyPhone/Screenshots".
						if (strUploadPath.endsWith("/")) {
							strCommonPath = strUploadPath + bucket;
						} else {
							strCommonPath = strUploadPath + "/" + bucket;
						}
						// Order is positional and must match the indexes read in
						// insertDataToUploadTable: name, path, destination, orientation, size,
						// status "0", date, backup-all "1", MIME flag, checksum, user name,
						// auto-upload "0".
						ArrayList<String> datalist = new ArrayList<String>();
						datalist.add(selectedImageName);
						datalist.add(imagePath);
						datalist.add(strCommonPath);
						datalist.add(new StringBuilder().append(fORNT)
								.toString());

						datalist.add(selectedImageSize);
						datalist.add("0");
						datalist.add(Utility.now("yyyy-MM-dd"));
						datalist.add("1");

						// mime flag: 0 for images, 1 otherwise

						if (selectedImageMime.indexOf("image") != -1) {
							datalist.add("0");
						} else {
							datalist.add("1");
						}

						datalist.add(checkSum);
						SharedPreferences settings = getSherlockActivity()
								.getSharedPreferences("IDrivePrefFile",Context.MODE_PRIVATE);
						datalist.add(settings.getString("username", ""));
						datalist.add("0");

						// A row is queued only when UpdateUploadDb_formd5 returns false for this
						// name and destination; while uploads are in progress,
						// checkUploadFileExists also skips a path already queued. uploadCount
						// counts only inserts.
						if (!Utility.UpdateUploadDb_formd5(
								getSherlockActivity().getApplicationContext(),
								selectedImageName, strCommonPath)) {
							if (isUploadinPogress) {
								boolean bFileExist = Utility
										.checkUploadFileExists(
												getActivity()
														.getApplicationContext(),
												imagePath, "0", strCommonPath);
								if (!bFileExist) {
									uploadCount++;
									insertDataToUploadTable(datalist);
								}
							} else {
								uploadCount++;
								insertDataToUploadTable(datalist);
							}
						}
					} while (c.moveToNext());
				}
			}
			if (c != null) {
				c.close();
			}
		} catch (Exception ex) {
		} finally {
			// The cursor is closed again and any insert state still held is ended, with errors
			// ignored.
			if (c != null) {
				c.close();
			}
			try {
				insertHelper.close();
				db.setTransactionSuccessful();
				db.endTransaction();
				insertHelper = null;
				uploadInfo = null;
				db = null;

			} catch (Exception ex) {

			}
		}
		// The count is posted to fetchHandler for the toast and dialog dismissal; the upload queue
		// screen opens only if at least one row was added.
		Message msg = new Message();
		msg.obj = uploadCount;
		fetchHandler.sendMessage(msg);
		if (uploadCount != 0) {
			showUploadQueue();
		}
	}

	private void showUploadQueue() {
		Intent upload_list = new Intent(oActivity.getApplicationContext(),
				UploadTabActivity.class);
		upload_list.putExtra("drivepath", strSelectedDrivePath);
		startActivity(upload_list);

	}

	/**
	 * Star task results are ignored; addtoShorcut has already set the star locally and reloaded.
	 */
	UpdateStarInterface updateStarCallback = new UpdateStarInterface() {

		@Override
		public void onSuccess(String updateString,
				String[] params) {

		}

		@Override
		public void onFailure(String reason,
				String[] params) {

		}
	};
	/**
	 * Insert state shared between insertDataToUploadTable and the finally block of getAllPath.
	 */
	DatabaseUtils.InsertHelper insertHelper = null;
	UploadInfoDB uploadInfo = null;
	SQLiteDatabase db = null;

	/**
	 * Each call opens the upload database, inserts one row in its own transaction and closes
	 * everything in finally, resetting all three fields to null, so the next call starts fresh.
	 */
	public void insertDataToUploadTable(ArrayList<String> data) {
		try {
			// The null checks build the helper, database wrapper and transaction only when no
			// earlier state remains.
			if (insertHelper == null) {
				if (uploadInfo == null) {
					uploadInfo = new UploadInfoDB(getActivity()
							.getApplicationContext());
					uploadInfo.open();
				}
				if (db == null) {
					db = uploadInfo.getDb();
				}
				// setTransactionSuccessful below is reached only if execute does not throw; on an
				// exception the row is rolled back when the transaction ends.
				db.beginTransaction();
				insertHelper = new DatabaseUtils.InsertHelper(db,
						"uploadinfo");
			}
			insertHelper.prepareForInsert();
			insertHelper
					.bind(insertHelper
							.getColumnIndex("uploadfilename"),
							data.get(0).toString());
			insertHelper.bind(
					insertHelper
							.getColumnIndex("uploadfilepath"),
					data.get(1).toString());
			insertHelper
					.bind(insertHelper
							.getColumnIndex("uploaddestpath"),
							data.get(2).toString());
			insertHelper.bind(insertHelper
					.getColumnIndex("uploadfileornt"),
					data.get(3).toString());
			insertHelper.bind(
					insertHelper
							.getColumnIndex("uploadfilesize"),
					data.get(4).toString());
			insertHelper.bind(
					insertHelper
							.getColumnIndex("uploadstatus"),
					data.get(5).toString());
			insertHelper.bind(
					insertHelper
							.getColumnIndex("uploaddatetime"),
					data.get(6).toString());
			insertHelper
					.bind(insertHelper
							.getColumnIndex("isbackupall"),
							data.get(7).toString());
			insertHelper.bind(
					insertHelper
							.getColumnIndex("uploadfilemime"),
					data.get(8).toString());
			insertHelper
					.bind(insertHelper
							.getColumnIndex("uploadfilemd5"),
							data.get(9).toString());
			insertHelper.bind(
					insertHelper
							.getColumnIndex("uploadusername"),
					data.get(10).toString());
			insertHelper
					.bind(insertHelper
							.getColumnIndex("uploadautoupload"),
							data.get(11).toString());
			// here we check
			// if the file is image then we update the isphoto value to 1
			// otherwise 0

			if (data.get(8).toString().equals("0")) {
				insertHelper.bind(
						insertHelper.getColumnIndex("isphoto"),
						"1");
			} else {
				insertHelper.bind(
						insertHelper.getColumnIndex("isphoto"),
						"0");
			}

			// Binds the isphoto value set just above, which is "1" when the MIME flag is "0", i.e.
			// for images.
			insertHelper.execute();
			db.setTransactionSuccessful();
		} catch (Exception ex) {

		} finally {
			// The transaction ends and the connection closes even when binding or insert failed.
			db.endTransaction();
			insertHelper.close();
			db.close();
			insertHelper = null;
			uploadInfo = null;
			db = null;
		}

	}

	/**
	 * Queries the external image table for id, bucket id, file path and bucket name with no filter
	 * or sort; returns null if the query throws.
	 */
	private Cursor getCursorForPhotos() {
		Cursor c = null;
		try {
			String[] projection = new String[] { MediaStore.Images.Media._ID,
					MediaStore.Images.Media.BUCKET_ID,
					MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME };

			Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			c = getActivity().getContentResolver().query(images, projection,
					"", null, "");
		} catch (Exception ex) {
		}
		return c;
	}

	private Cursor getCursorForVideos() {
		Cursor c = null;
		try {
			// The Images column constants name the same columns as the video table, so the video
			// query reads the same four columns.
			String[] projection = new String[] { MediaStore.Images.Media._ID,
					MediaStore.Images.Media.BUCKET_ID,
					MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME };

			Uri video = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			c = getActivity().getContentResolver().query(video, projection, "",
					null, "");
		} catch (Exception ex) {
		}
		return c;
	}

	// Share options
	@Override
	public void copyPublicLink() {

		// A public link needs no share settings, so the share task starts straight away with empty
		// view and password values.
		shareType = ShareType.COPY_PUBLIC_LINK;
		launchShareTask("", "");
	}

	@Override
	public void emailLink() {
		// Email sharing goes through the settings dialog, then the export dialog, then
		// doSomethingWithReceivedIntent, which starts the share task.
		shareType = ShareType.NORMAL_SHARE;
		showShareSettingDilaog();
	}

	@Override
	public void postOnWall() {
		// Wall posts first authorize through the host activity; the share task runs after that
		// returns.
		shareType = ShareType.POST_ON_WALL;
		callAuthorizeOnParentActivity();
	}

	@Override
	public void twtMesg() {
		// Tweets first ensure a stored token; authenticateWithTwitter starts the share task once
		// one exists.
		shareType = ShareType.TWEET;
		authenticateWithTwitter();
	}

	/**
	 * Copies the selection into the shared share list. One entry shows the share options dialog;
	 * several force a plain share and go straight to the settings dialog; none shows a toast.
	 */
	void sendDataForShare() {
		if (myListAdapter.checkBoxMap.size() > 0) {
			// Each ShareInfo takes the full path plus the type, name, thumbnail flag and version
			// stored when the row was selected.
			if (myListAdapter.checkBoxMap.size() == 1) {
				ArrayListContainer.setFilesForShare(null);
				Set<String> keySet = myListAdapter.checkBoxMap.keySet();
				for (String key : keySet) {
					HashMap<String, String> mapData = myListAdapter.checkBoxMap
							.get(key);
					ArrayListContainer.getFilesForShare().add(
							new ShareInfo(key, mapData.get("filetype")
									.toString(), mapData.get("filename")
									.toString(), mapData.get("filethumb")
									.toString(), mapData.get("fileversion")
									.toString()));
				}
				showShareDialog();
			} else {
				shareType = ShareType.NORMAL_SHARE;
				ArrayListContainer.setFilesForShare(null);
				Set<String> keySet = myListAdapter.checkBoxMap.keySet();
				int i = 0;
				for (String key : keySet) {
					HashMap<String, String> mapData = myListAdapter.checkBoxMap
							.get(key);
					ArrayListContainer.getFilesForShare().add(
							i,
							new ShareInfo(key, mapData.get("filetype")
									.toString(), mapData.get("filename")
									.toString(), mapData.get("filethumb")
									.toString(), mapData.get("fileversion")
									.toString()));
					i++;
				}
				showShareSettingDilaog();
			}

		} else {
			// Reached only with an empty selection.
			Utility.showToast(
					getSherlockActivity().getApplicationContext(),
					getResources().getString(R.string.toast_photo_share));
		}
	}

	/**
	 * Shows the share options dialog (id 10) under the "dialog" tag; its choice comes back through
	 * copyPublicLink, emailLink, postOnWall or twtMesg.
	 */
	private void showShareDialog() {
		FragmentTransaction fragmentTransaction = getSherlockActivity().getSupportFragmentManager().beginTransaction();
		Fragment prevFragment = getSherlockActivity().getSupportFragmentManager().findFragmentByTag("dialog");
		if (prevFragment != null) {
			fragmentTransaction.detach(prevFragment);
		}
		new MyDialogfileFragment(this, getSherlockActivity(), 10).show(fragmentTransaction, "dialog");
	}

	/**
	 * Stars every selected entry locally, reloads, then sends one UpdateStarTask for the batch.
	 */
	void addtoShorcut() {
		Set<String> keySet = myListAdapter.checkBoxMap.keySet();
		String[] filePaths = new String[keySet.size()];
		StringBuffer fileNames = new StringBuffer();
		// Parameter layout: 0 user name, 1 password, 2 server, 3 decrypted key or "", 4 "", 5 "1",
		// 6 comma-joined names such as "a.jpg,b.jpg,". Missing preferences leave the first three
		// null.
		String[] params = new String[7];
		int i = 0;
		SharedPreferences settings = getActivity().getSharedPreferences("IDrivePrefFile",Context.MODE_PRIVATE);
		params[5] = "1";
		params[0] = settings.getString("username", params[0]);
		params[1] = settings.getString("password", params[1]);
		params[2] = settings.getString("servername", params[2]);
		String strEncPass = settings.getString("encpassword", "");
		strEncPass = strEncPass == null ? "" : strEncPass;
		// An empty stored value stays empty; only a non-empty value is decrypted.
		strEncPass = (strEncPass == null || strEncPass.equalsIgnoreCase("")) ? strEncPass	: Utility.getDecryptedPvtKey(
				getActivity().getApplicationContext(), strEncPass);
		params[3] = strEncPass;
		
		for (String key : keySet) {
			int index = key.lastIndexOf("/");

			filePaths[i] = strSelectedDrivePath;
			// Every path entry is the current folder, since the names in parameter 6 identify the
			// files.
			fileNames.append(key.substring(index + 1) + ",");
			params[6] = key.substring(index + 1);
			// Each entry is starred locally and the loader restarted with "star", so the footer
			// count stays visible.
			Utility.updatedbForStar("1", key.substring(index + 1), strSelectedDrivePath,getActivity().getApplicationContext(), "0");
			refreshLoader("star");
			i++;
		}
		params[4] = "";
		params[6] = fileNames.toString();

		// The task receives two arrays: the parameters and the folder paths.
		UpdateStarTask starTask = new UpdateStarTask(
				updateStarCallback, getActivity()
						.getApplicationContext());
		if (Build.VERSION.SDK_INT >= 14) {
			starTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params, filePaths);
		} else {
			starTask.execute(params, filePaths);
		}
	}

	/**
	 * Starts the share task with empty settings after a delay; shareCallBack posts to it once
	 * Twitter authentication succeeds.
	 */
	Handler shareHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showDialog(11);
			shareTask = new ShareTask(getSherlockActivity(), PhotoFragment.this);
			if (Build.VERSION.SDK_INT >= 14) {
				shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
			} else {
				shareTask.execute("", "");
			}
		}
	};

	public void shareCallBack() {
		shareHandler.sendEmptyMessageDelayed(0, ShareTask.DELAY);
	}

	/**
	 * Tells the host which fragment class should get the Facebook result; the host must implement
	 * TargetFragmentInterface and Facebook.DialogListener, or the casts throw.
	 */
	void callAuthorizeOnParentActivity() {
		TargetFragmentInterface target = (TargetFragmentInterface) getSherlockActivity();
		target.setFragmentToCall(this.getClass().getName());
		MyFacebook.getFacebookObj("YOUR_FACEBOOK_APP_ID").authorize(
				getSherlockActivity(), Constants.permissions,
				(Facebook.DialogListener) getSherlockActivity());
	}

	/**
	 * Replaces any tagged dialog with the export dialog; its choice returns through
	 * doSomethingWithReceivedIntent.
	 */
	void showExportDialog(Bundle args) {

		FragmentTransaction fragmentTransaction = getFragmentManager()
				.beginTransaction();

		Fragment prevFragment = getFragmentManager().findFragmentByTag("dialog");
		if (prevFragment != null) {
			fragmentTransaction.detach(prevFragment);
		}
		ExportDialogFragment exportDialogFragment = new ExportDialogFragment();
		exportDialogFragment.setArguments(args);
		exportDialogFragment.setTargetFragment(
				PhotoFragment.this, // dialog should have this as target
				4000);// arbitrary value given to the request code

		exportDialogFragment.show(fragmentTransaction, "dialog");
	}

	public void removeExportDialog() {
		try {
			DialogFragment dialogFragment = (DialogFragment) getFragmentManager()
					.findFragmentByTag("dialog");
			if (dialogFragment != null) {
				dialogFragment.dismiss();
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Keeps the returned intent because onShareTaskCompleted reads its component for a plain
	 * share, then starts the share task with the view and password settings from its extras.
	 */
	@Override
	public void doSomethingWithReceivedIntent(Intent intentToLoad) {
		removeExportDialog();
		imageReturnedIntent = intentToLoad;
		Bundle extra = imageReturnedIntent.getExtras();
		launchShareTask(extra.getString("sharecanview"),
				extra.getString("sharepassword"));
	}

	/**
	 * Shows dialog 11 and runs the share task with the two settings; the task reports back through
	 * onShareTaskCompleted.
	 */
	private void launchShareTask(String strShareCanEdit,
			String strSharePassword) {
		showDialog(11);
		shareTask = new ShareTask(getSherlockActivity(), this);
		if (Build.VERSION.SDK_INT >= 14) {
			shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strShareCanEdit,strSharePassword);
		} else {
			shareTask.execute(strShareCanEdit, strSharePassword);
		}
	}

	/**
	 * On SUCCESS, the link, path, type and sync flag from the task are routed by shareType;
	 * credential failures wipe local data, and other non-empty results appear as a toast.
	 */
	@Override
	public void onShareTaskCompleted(String[] response) {

		removeDialog();
		String strResultData = shareTask.getResult();
		if (strResultData.equalsIgnoreCase("SUCCESS")) {
			String link = shareTask.getShareLink();
			String fullPath = shareTask.getPath();
			String fileType = shareTask.getFileType();
			String iSyncFile = shareTask.get_isSyncFile();
			// Wall posts and friend posts use the name after the last slash of the shared path.
			if (shareType == ShareType.POST_ON_WALL) {
				String fileName = fullPath.substring(fullPath
						.lastIndexOf("/") + 1);
				showFBPostDialog(fullPath, fileType, fileName, link,
						iSyncFile);
			} else if (shareType == ShareType.POST_ON_FRIENDS_WALL) {
				String fileName = fullPath.substring(fullPath
						.lastIndexOf("/") + 1);
				showFacebookFriendList(fullPath, fileType, fileName,
						link, iSyncFile);
			} else if (shareType == ShareType.COPY_PUBLIC_LINK) {
				ClipboardInterface.copyLink(getSherlockActivity()
						.getApplicationContext(), link);
			} else if (shareType == ShareType.TWEET) {
				showTwitterPostDialog(link);
			} else if (shareType == ShareType.NORMAL_SHARE) {
				// A plain share opens mail using the export dialog's intent component and the
				// task's response.
				EmailInterface.openMailIntentForShare(imageReturnedIntent.getComponent(), getSherlockActivity(), response);
			}

		} else if (strResultData.toLowerCase()
				.indexOf("invalid username or password") != -1
				|| strResultData.equalsIgnoreCase("INVALID PASSWORD")) {
			Utility.deleteAlldata(getSherlockActivity());
			Utility.showToast(
					getSherlockActivity().getApplicationContext(),
					getResources().getString(R.string.signin_error_device_deleted));
		} else if (!strResultData.equalsIgnoreCase("")) {
			Utility.showToast(
					getSherlockActivity().getApplicationContext(),
					strResultData);
		}
	}

	/**
	 * Shows the wall-post dialog under the shared "dialog" tag, replacing any previous one.
	 */
	void showFBPostDialog(String path, String type, String filename, String link,String isSyncFile) {
		FragmentTransaction fragmentTransaction = getSherlockActivity().getSupportFragmentManager().beginTransaction();
		Fragment prevFragment = getSherlockActivity().getSupportFragmentManager().findFragmentByTag("dialog");
		if (prevFragment != null) {
			fragmentTransaction.detach(prevFragment);
		}
		new FbPostDialog(getSherlockActivity().getApplicationContext() , getActivity(),filename, type,link,path,null,isSyncFile).show(fragmentTransaction, "dialog");
	}

	void showTwitterPostDialog(String link) {
		FragmentTransaction fragmentTransaction = getSherlockActivity().getSupportFragmentManager().beginTransaction();
		Fragment prevFragment = getSherlockActivity().getSupportFragmentManager().findFragmentByTag("dialog");
		if (prevFragment != null) {
			fragmentTransaction.detach(prevFragment);
		}
		new TwitterPostDialog(getSherlockActivity(), link, this).show(fragmentTransaction, "dialog");
	}

	/**
	 * Friend sharing opens its own activity with the file details as extras.
	 */
	void showFacebookFriendList(String path, String type, String filename, String link,String isSyncFile) {
		Intent myIntent = new Intent(getSherlockActivity(),FbFriendShareActivity.class);
		Bundle extras = new Bundle();
		extras.putString("filepath", path);
		extras.putString("filetype", type);
		extras.putString("fileName", filename);
		extras.putString("fileLink", link);
		extras.putString("isSyncFile",isSyncFile);

		myIntent.putExtras(extras);
		startActivity(myIntent);
	}

	/**
	 * A stored "user_token" means Twitter is already authorized, so sharing starts at once;
	 * otherwise dialog 13 is shown and the authentication task runs.
	 */
	void authenticateWithTwitter() {
		SharedPreferences savedSession = getSherlockActivity().getSharedPreferences("IDrivePrefFile",Context.MODE_PRIVATE);
		if (savedSession.contains("user_token")) {
			launchShareTask("", "");
		} else {
			TargetFragmentInterface target = (TargetFragmentInterface) getSherlockActivity();
			target.setFragmentToCall(this.getClass().getName());
			showDialog(13);
			task = new TwitterAuthenticateTask(getSherlockActivity(), this);
			if (Build.VERSION.SDK_INT >= 14) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			} else {
				task.execute(new String[0]);
			}
		}
	}

	/**
	 * The authentication task supplies the authorization URL; the progress dialog is replaced by a
	 * web view dialog showing it.
	 */
	@Override
	public void openTwitterWebview(String authUrl) {
		removeDialog();
		Bundle args = new Bundle();
		args.putString("url", authUrl);
		showTwitterAuthenticatonDialog(args);
	}

	void showTwitterAuthenticatonDialog(Bundle args) {
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		Fragment prevFragment = getFragmentManager().findFragmentByTag("dialog");
		if (prevFragment != null) {
			fragmentTransaction.detach(prevFragment);
		}
		new TwitterWebviewFragment(getSherlockActivity(), this, args.getString("url")).show(fragmentTransaction, "dialog");
	}

	/**
	 * Runs the tweet task only for text that is not blank after " \n" pairs are turned into single
	 * spaces.
	 */
	@Override
	public void tweet(String tweet) {
		toTweet = tweet;
		toTweet = toTweet.replace(" \n", " ");
		if (toTweet.trim().length() > 0) {// tweet message is not empty
			removeDialog();
			showDialog(13);
			tweetTask = new TweetTask(getSherlockActivity(), this);
			if (Build.VERSION.SDK_INT >= 14) {
				tweetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, toTweet);
			} else {
				tweetTask.execute(toTweet);
			}
			
		}
	}

	/**
	 * "Authenticate" restarts the Twitter authorization flow; "retweet" shows the duplicate
	 * message with the tweet text; other results appear as-is when online, or as the no-connection
	 * message when offline.
	 */
	@Override
	public void onTweetTaskCompleted() {
		removeDialog();
		String result = tweetTask.getResult();
		if (result != null) {
			if (result.equalsIgnoreCase("SUCCESS")) {
				Utility.showToast(
						getSherlockActivity().getApplicationContext(),getResources().getString(R.string.toast_tweet) );
			} else if (result.equalsIgnoreCase("Authenticate")) {
				authenticateWithTwitter();
				
			}else if(result.equalsIgnoreCase("retweet")) {				
				Utility.showLongToast(getSherlockActivity(),context.getResources().getString(R.string.err_duplicate)+ toTweet + context.getResources().getString(R.string.err_duplicate_details));
				
			} else {		
				if(Utility.isOnline(getSherlockActivity())){
					Utility.showToast(getSherlockActivity().getApplicationContext(),result);
			   }
			   else{
			   Utility.showToast(	getSherlockActivity().getApplicationContext(),Utility.getNoInternetErrorMessage(context) );
			   }
			  }
			}		
		}

	/**
	 * The settings dialog reports its choice through onShareSettingDilaogClosed.
	 */
	private void showShareSettingDilaog() {
		FragmentTransaction fragmentTransaction = getFragmentManager()
				.beginTransaction();
		Fragment prevFragment = getFragmentManager().findFragmentByTag(
				"dialog");
		if (prevFragment != null) {
			fragmentTransaction.detach(prevFragment);
		}
		new CoverflowDialogFragment(this).show(
				fragmentTransaction, "dialog");
	}

	/**
	 * The backup button is enabled only at the starting folder when it is this phone's own folder;
	 * elsewhere it is disabled and hidden.
	 */
	void checkBackupButton() {
		if (strSelectedDrivePath.equals(strRootPhotoPath)
				&& isrootmyphonefolder) {
			backupallButton.setEnabled(true);
		} else {
			backupallButton.setEnabled(false);
			backupallButton.setVisibility(View.GONE);
	
		}
	}

	/**
	 * Only an AUTH_SUCCESS result continues to the delayed share; a null or other result just
	 * closes the progress dialog.
	 */
	@Override
	public void onTwitterAuthenticationFinished(Integer resultCode) {
		removeDialog();
		if (resultCode != null && resultCode.intValue() == TwitterAuthenticateTask.AUTH_SUCCESS) {
			shareCallBack();
		}
	}

	/**
	 * this method is called when the user selects the sharing password &
	 * allowed privileges
	 */
	@Override
	public void onShareSettingDilaogClosed(String strFileCanView,
			String strPassword) {
		Bundle args = new Bundle();
		args.putString("mimetype", "text/*");
		args.putString("mail", "yes");
		args.putString("share", "yes");
		args.putString("sharecanview", strFileCanView);
		args.putString("sharepassword", strPassword);
		showExportDialog(args);
	}

	/**
	 * A successful restore preparation starts DownloadService to perform the downloads and reloads
	 * the list to show their status.
	 */
	@Override
	public void onDownloadProcessCompleted(String strResult) {
		removeDialog();
	if (strResult.equalsIgnoreCase("SUCCESS")) {
			Intent intentUpload = new Intent(getSherlockActivity().getApplicationContext(),DownloadService.class);
			getSherlockActivity().startService(intentUpload);
			refreshLoader("");
		} 
	}
	
	/**
	 * When any folder is selected, dialog 19 is shown before restoring; a file-only selection
	 * restores at once, and an empty one shows a toast.
	 */
	public void restoreAllFilesAndFolder(){
		if(myListAdapter.checkBoxMap.size()>0){
			if(resfolderCount>0){
				showDialog(19);
			}else{
				mulitpleRestore();
			}
		}else{
			Utility.showToast(getSherlockActivity(), getResources().getString(R.string.select_items));
		}
	}
	
	/**
	 * Splits the selection into file and folder paths and runs the restore task behind dialog 18.
	 */
	public void mulitpleRestore(){
		Set<String> keySet = myListAdapter.checkBoxMap.keySet();
		ArrayList<String> filePaths = new ArrayList<String>();
		ArrayList<String> folderPaths = new ArrayList<String>();
			for (String key : keySet) {			
				// With a folder count of zero every key counts as a file without reading its type;
				// otherwise the stored "folder"/"file" type decides, e.g. {"/P/a.jpg" file,
				// "/P/Trip" folder} gives one path in each list.
				if(resfolderCount == 0){	
					filePaths.add(key);			
				}else{
					String filetype = myListAdapter.checkBoxMap.get(key).get(
							"filetype");					
					if(filetype.equalsIgnoreCase("folder")){
						folderPaths.add(key);
					}else{
						filePaths.add(key);
					}
				}
			}
			showDialog(18);
			downloadProcesstask = new DownloadProcessTask(getSherlockActivity(), this, filePaths, folderPaths, "0");
			downloadProcesstask.execute();
			
	}
}
