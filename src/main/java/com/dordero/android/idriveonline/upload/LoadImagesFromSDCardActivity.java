/*
 * Shows a grid of device photos and videos from the media store, lets the user pick items, and
 * queues the picks as rows in local upload tables for an upload or backup run. onCreate reads the
 * launch extras, starts a loader over the pending upload queue, and starts one background task:
 * GetMd5TreeTask, which does a folder browse or reconciles the local MD5 table with the server
 * tree, or GetMd5Task, which fetches a server MD5 list per folder. Either task ends in
 * onMd5TaskCompleted, which builds the path list and the adapter. While drawing each cell, the
 * adapter compares the file's checksum or size with the server data those tasks stored, and dims
 * matching cells so they cannot be picked. The upload button runs a worker thread that writes rows
 * through the addtoUploadDb methods, while the back button undoes backup-all picks; totalPath,
 * listImageIndex, pathTable and dateTable are shared by all of these.
 */
package com.dordero.android.idriveonline.upload;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordero.android.idriveonline.AlbumListDailogActivity;
import com.dordero.android.idriveonline.BackupallActivtiy;
import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.cursorloader.SortCursor;
import com.dordero.android.idriveonline.cursorloader.UploadSQLiteCursorLoader;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.GetMd5FromThumbnail;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.HashMapEntitiy;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.ImageCache;
import com.dordero.android.idriveonline.util.UploadInfoDB;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.UtilityBackupAll;
import com.dordero.android.idriveonline.util.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LoadImagesFromSDCardActivity extends IDriveActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
		GetTokenTask.GetTokenTaskInterface {
	TextView header_text;
	TextView count;
	private ImageAdapter imageAdapter;
	private String strSelectedDrivePath;
	/**
	 * Set by getMd5 and insertmd5 from the preferences; the upload button's worker checks it
	 * together with Utility.isSyncListing to choose the sync queue over the normal one. It stays
	 * empty until one of those two runs.
	 */
	private String strSyncEnabled = "";

	/**
	 * Query behind the loader built in onCreateLoader: upload table rows whose uploadstatus is 0.
	 */
	private String rawUploadQueueQuery = "SELECT * FROM uploadinfo WHERE uploadstatus=0";
	public static final String CAMERA_IMAGE_BUCKET_NAME = Environment
			.getExternalStorageDirectory().toString() + "/DCIM/Camera";
	/**
	 * Derived from the camera folder path by getBucketId. The cursor helpers compare the media
	 * BUCKET_ID column against it, with = for the camera set and <> for every other bucket. The
	 * field order matters, because this static initializer reads CAMERA_IMAGE_BUCKET_NAME.
	 */
	public static final String CAMERA_IMAGE_BUCKET_ID = getBucketId(CAMERA_IMAGE_BUCKET_NAME);
	UploadSQLiteCursorLoader queueloader = null;
	private GetMd5Task getMd5Task;
	private GetMd5TreeTask getMd5TreeTask;
	/**
	 * Parallel lists: entry i of the first is a local file path and entry i of the second is its
	 * remote folder. InsertMd5 reads both with the same index, so they must stay the same length.
	 */
	public ArrayList<String> FilePathsForMd5Call_selective = new ArrayList<String>();
	public ArrayList<String> FileDestinationPathsForMd5Call_selective = new ArrayList<String>();
	private InsertMd5 insertMd5;
	private Button imgUpload_but = null;
	private Button imgCancel_but = null;
	String upgradeurl = "https://www.vendor.example";

	private LayoutInflater mInflater;

	private ImageCache mImageCache;
	private Bitmap mLoadingBitmap;
	/**
	 * Pixel sizes from dimension resources, set in setupViews; the layout listener in
	 * onMd5TaskCompleted divides the grid width by their sum to get the column count.
	 */
	private int mImageThumbSize;
	private int mImageThumbSpacing;
	private GridView sdcardImages;
	private ProgressDialog progressDialog = null;

	private TextView viewNoFiles = null;

	/**
	 * Selected paths, in the order they were picked. setupViews seeds it with paths already queued
	 * for backup-all, and the grid click listener edits it. Every queue writer reads it, and
	 * uploadFromListing swaps it for photo-only or video-only sublists while it works.
	 */
	private ArrayList<String> listImageIndex = null;

	/**
	 * Every path shown in the grid. Adapter positions index into it, and checkBoxMap and
	 * isbluredMap are keyed by those same positions.
	 */
	private ArrayList<String> totalPath = null;

	/**
	 * Maps a file path to its media store _ID as text. Thumbnail lookup and MD5 computation use
	 * it. The bucket queries and both cursor helpers fill it.
	 */
	private Hashtable<String, String> pathTable = new Hashtable<String, String>();

	/**
	 * Maps a file path to its DATE_TAKEN text. The queue writers copy it into each row.
	 */
	private Hashtable<String, String> dateTable = new Hashtable<String, String>();

	/**
	 * Maps path to media _ID for the all-media listing (empty type). getView reads this table
	 * instead of pathTable when it computes checksums in that mode.
	 */
	private Hashtable<String, String> pathTableforSpecialcases = new Hashtable<String, String>();
	private String strType = "";
	Cursor cursor = null;
	Cursor vdocursor = null;
	private String strSelectedDriveName = "";
	/**
	 * Request code; onActivityResult finishes this activity when a result comes back with it.
	 */
	final int FINISH = 5000;
	DatabaseUtils.InsertHelper insertHelper = null;
	UploadInfoDB uploadInfo = null;
	SQLiteDatabase db = null;

	/**
	 * Empties the two MD5 lists held by UtilityBackupAll before the activity goes. Any exception,
	 * including one from super.onDestroy, is printed and swallowed.
	 */
	@Override
	protected void onDestroy() {
		try {
			UtilityBackupAll.clearMd5Checklist();
			UtilityBackupAll.clearMd5Selectivelist();
			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * super.onKeyDown runs once for every key, and a second time for keys other than back, whose
	 * result is returned. Back with no launch type just finishes. Otherwise it reopens
	 * AlbumListDailogActivity with the same drive path, name, display type and launch type, then
	 * finishes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		super.onKeyDown(keyCode, event);
		boolean val;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (strLaunchType.equals("")) {
				finish();
			} else {
				Intent i = new Intent(getApplicationContext(),
						AlbumListDailogActivity.class);
				i.putExtra("drivepath", strSelectedDrivePath);
				i.putExtra("drivename", strSelectedDriveName);
				i.putExtra("displaytype", strthumbType);
				i.putExtra("launchedFrom", strLaunchType);
				startActivity(i);
				finish();
			}
			val = true;
			break;

		default:
			val = super.onKeyDown(keyCode, event);
			break;
		}
		return val;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private String strLaunchType = "";
	private String strthumbType = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getClass().getName());
		setContentView(R.layout.dl_upld_sdcard_images_view);
		header_text = (TextView) findViewById(R.id.dl_upld_cmn_header_text);
		imgUpload_but = (Button) findViewById(R.id.btnNxt);
		imgCancel_but = (Button) findViewById(R.id.btnBack);

		// The action bar is hidden only on API 11 and later.
		if (android.os.Build.VERSION.SDK_INT >= 11)
			getSupportActionBar().hide();
		Bundle b = getIntent().getExtras();
		// Loader id 0 is the upload-queue loader built in onCreateLoader; its onLoadFinished
		// removes dialog 0.
		getSupportLoaderManager().initLoader(0, null, this);
		// Placeholder drawn inside each AsyncDrawable until the real thumbnail arrives.
		mLoadingBitmap = BitmapFactory.decodeResource(getApplicationContext()
				.getResources(), R.drawable.cloud_thumbnail);

		// Expected extras are drivepath, drivename, bucketname, displaytype, launchedFrom and
		// selectall. Any of them may be absent, so each one used below gets a default first.
		if (b != null) {
			strSelectedDrivePath = b.getString("drivepath");
			strSelectedDriveName = b.getString("drivename");
			strBucketPath = b.getString("bucketname");
			strthumbType = b.getString("displaytype");
			strLaunchType = b.getString("launchedFrom");
			isSelectAll = b.getBoolean("selectall");

			// The bucket name is the last path segment: /storage/DCIM/Camera gives Camera. With no
			// bucket extra, the path becomes empty and the name keeps its field default, an empty
			// string.
			if (strBucketPath != null) {
				strBucketName = strBucketPath.substring(strBucketPath
						.lastIndexOf("/") + 1);
			} else {
				strBucketPath = "";
			}

		}
		// A missing or empty drive path stands for the remote root.
		if (strSelectedDrivePath == null || "".equals(strSelectedDrivePath)) {
			strSelectedDrivePath = "/";
		}

		// Only video changes the header; photo and the all-media listing keep the layout's own
		// text.
		if (strthumbType != null && strthumbType.equalsIgnoreCase("video"))
			header_text.setText(R.string.video);

		// Remote folders whose MD5 list GetMd5Task fetches, always one entry. With no launch type
		// it is the selected folder, with the root written as "" so getMd5 sends just "/". Album
		// launches use the drive path joined with the bucket name: /Backup and Camera give
		// /Backup/Camera.
		ArrayList<String> dataPathList = new ArrayList<String>();
		if (strLaunchType == null) {
			strLaunchType = "";
		}
		if (strLaunchType.equalsIgnoreCase("backupall"))
			imgUpload_but.setText(R.string.backup_now);
		else
			imgUpload_but.setText(R.string.upload);

		String destinationpath = null;
		if (strLaunchType.equalsIgnoreCase("")) {
			destinationpath = strSelectedDrivePath;
			if (strSelectedDrivePath.equalsIgnoreCase("/"))
				dataPathList.add("");
			else
				dataPathList.add(strSelectedDrivePath);

		}

		else {
			dataPathList = new ArrayList<String>();
			if (strSelectedDrivePath.endsWith("/")) {
				destinationpath = strSelectedDrivePath + strBucketName;
			} else {
				destinationpath = strSelectedDrivePath + "/" + strBucketName;
			}
			dataPathList.add(destinationpath);
		}

		// Both tasks are built but at most one starts. Backup-all always runs the tree task.
		// Otherwise a newly created account runs the tree task unless the listing is a sync
		// listing, and every other case runs the MD5 list task. On API 14 and later they go to the
		// thread pool executor.
		getMd5Task = new GetMd5Task(dataPathList);

		getMd5TreeTask = new GetMd5TreeTask(strSelectedDrivePath);
		if (strLaunchType.equals("backupall")) {
			if (android.os.Build.VERSION.SDK_INT >= 14)
				getMd5TreeTask
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				getMd5TreeTask.execute();
		} else {
			if (Utility.isAccountCreatedNewely(getApplicationContext())) {
				if (!Utility.isSyncListing) {
					if (android.os.Build.VERSION.SDK_INT >= 14)
						getMd5TreeTask
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					else
						getMd5TreeTask.execute();
				} else {
					if (android.os.Build.VERSION.SDK_INT >= 14)
						getMd5Task.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, destinationpath);
					else
						getMd5Task.execute(destinationpath);

				}
			} else {
				if (android.os.Build.VERSION.SDK_INT >= 14)
					getMd5Task.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, destinationpath);
				else
					getMd5Task.execute(destinationpath);

			}
		}

	}

	/**
	 * Id 0 shows a fetching message and id 2 an upload-started message. Neither can be cancelled
	 * by back or an outside touch. Each call makes a new ProgressDialog and stores it in
	 * progressDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {

		case 0:
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage(getResources().getString(
					R.string.g_data_fetching));
			return progressDialog;

		case 2:
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage(getResources().getString(
					R.string.upload_file_started));
			return progressDialog;

		}
		return super.onCreateDialog(id);
	}

	/**
	 * Lower-cases the path and returns its String.hashCode as decimal text. Comparing the result
	 * with BUCKET_ID relies on the media store holding the same hash in that column.
	 */
	public static String getBucketId(String path) {
		return String.valueOf(path.toLowerCase().hashCode());
	}

	/**
	 * Lists the images in one bucket, newest first, and records each path's media id and date in
	 * pathTable and dateTable. The prefix LIKE alone would also match "/x/Camera2"; the
	 * display-name test narrows it to folders named exactly like the bucket. Returns an empty
	 * list if the query fails before the list is made.
	 */
	public ArrayList<String> getImagePathForBucketName(String bucketpath) {
		ArrayList<String> result = null;
		Cursor cursor = null;
		try {
			String bucketname = bucketpath.substring(bucketpath
					.lastIndexOf("/") + 1);
			String likePattern = bucketpath + "%";
			String[] projection = { MediaStore.Images.Media._ID,
					MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.DATE_TAKEN, };
			String selection = MediaStore.Images.Media.DATA + " like ?" + " AND "
					+ MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
			String[] selectionArgs = { likePattern, bucketname };
			cursor = getApplicationContext().getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
					selection, selectionArgs,
					MediaStore.Images.Media.DATE_TAKEN + " DESC");

			// Entries pile up across calls; a path seen again overwrites its earlier id and date.
			if (pathTable == null)
				pathTable = new Hashtable<String, String>();
			if (dateTable == null)
				dateTable = new Hashtable<String, String>();
			result = new ArrayList<String>(cursor.getCount());
			if (cursor.moveToFirst()) {

				do {
					// Column indexes are looked up again on each row. If one is missing,
					// getColumnIndexOrThrow throws, the loop ends, and the rows already added are
					// kept and returned.
					int pathColumn = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					int idColumn = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
					int dateColumn = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
					String path = cursor.getString(pathColumn);
					String id = cursor.getString(idColumn);
					String date = cursor.getString(dateColumn);
					dateTable.put(path, date);
					pathTable.put(path, id);
					result.add(path);

				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		if (result == null)
			result = new ArrayList<String>();
		return result;
	}

	/**
	 * Video form of getImagePathForBucketName. It uses the same prefix LIKE plus exact
	 * BUCKET_DISPLAY_NAME filter, sorts by newest DATE_TAKEN, and also fills pathTable and
	 * dateTable. For /sdcard/Movies the arguments are /sdcard/Movies% and Movies. A failed query
	 * yields an empty list, and a failure mid-loop keeps the rows read so far.
	 */
	public ArrayList<String> getVideoPathForBucketName(String bucketpath) {
		ArrayList<String> result = null;
		Cursor cursor = null;
		try {
			String bucketname = bucketpath.substring(bucketpath
					.lastIndexOf("/") + 1);
			String likePattern = bucketpath + "%";
			String[] projection = { MediaStore.Video.Media._ID,
					MediaStore.Video.Media.DATA,
					MediaStore.Video.Media.DATE_TAKEN, };
			String selection = MediaStore.Video.Media.DATA + " like ?" + " AND "
					+ MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ?";
			String[] selectionArgs = { likePattern, bucketname };
			cursor = getApplicationContext().getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
					selection, selectionArgs,
					MediaStore.Video.Media.DATE_TAKEN + " DESC");

			
			if (pathTable == null)
				pathTable = new Hashtable<String, String>();
			if (dateTable == null)
				dateTable = new Hashtable<String, String>();
			result = new ArrayList<String>(cursor.getCount());
			if (cursor.moveToFirst()) {

				do {
					int pathColumn = cursor
							.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
					int idColumn = cursor
							.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
					int dateColumn = cursor
							.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN);
					String path = cursor.getString(pathColumn);
					String id = cursor.getString(idColumn);
					String date = cursor.getString(dateColumn);
					dateTable.put(path, date);
					pathTable.put(path, id);
					result.add(path);

				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		if (result == null)
			result = new ArrayList<String>();
		return result;

	}

	/**
	 * Builds the grid's data and listeners after the MD5 task finishes. Type photo or video lists
	 * the one bucket. An empty type lists camera items first, then items from all other buckets,
	 * each group merged and reversed by the list helpers. Any other type leaves totalPath empty.
	 * It also seeds backup-all selections, wires tapping and fling pausing, and shows the
	 * empty-state text when there are no paths.
	 */
	private void setupViews(String strType) {
		mImageThumbSize = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_size);
		mImageThumbSpacing = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_spacing);

		this.totalPath = new ArrayList<String>();
		if (!strType.equals("")) {
			if (strType.equals("photo")) {
				this.totalPath = getImagePathForBucketName(strBucketPath);
			} else if (strType.equals("video")) {
				this.totalPath = getVideoPathForBucketName(strBucketPath);
			}
		} else {
			this.totalPath = new ArrayList<String>();
			ArrayList<String> listCameraPath = getImageVideoListForCamera();
			ArrayList<String> listNonCameraPath = getImageVideoListForNonCamera();

			if (listCameraPath != null && listCameraPath.size() > 0) {
				totalPath.addAll(listCameraPath);
			}

			if (listNonCameraPath != null && listNonCameraPath.size() > 0) {
				totalPath.addAll(listNonCameraPath);
			}
			// addAll copied the elements, so clearing the two source lists leaves totalPath
			// intact.
			listCameraPath.clear();
			listNonCameraPath.clear();
		}

		this.strType = strType;
		this.listImageIndex = new ArrayList<String>();

		// In backup-all mode, paths already in the upload table are preselected so they appear
		// checked. The codes "3" and "0" for photos or "1" for videos are the same ones
		// addtoUploadDbSelectiveBackup_backupall writes. Other launches start with nothing
		// selected.
		if (strthumbType.equalsIgnoreCase("photo")
				&& strLaunchType.equalsIgnoreCase("backupall")) {
			this.listImageIndex = UtilityBackupAll.getUploadPaths(
					getApplicationContext(), "3", "0");
		} else if (strthumbType.equalsIgnoreCase("video")
				&& strLaunchType.equalsIgnoreCase("backupall")) {
			this.listImageIndex = UtilityBackupAll.getUploadPaths(
					getApplicationContext(), "3", "1");
		} else {
			this.listImageIndex = new ArrayList<String>();
		}
		this.sdcardImages = (GridView) findViewById(R.id.sdcard_Images);
		// A fling pauses thumbnail loading through setPauseWork, so BitmapWorkerTasks wait on
		// mPauseWorkLock; any other scroll state releases them.
		sdcardImages.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView absListView,
					int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					setPauseWork(true);
				} else {
					setPauseWork(false);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		ProgressBar progBar = (ProgressBar) findViewById(R.id.progressBar1);

		viewNoFiles = (TextView) findViewById(R.id.dl_upld_no_photos);

		imgCancel_but.setOnClickListener(this);
		imgUpload_but.setOnClickListener(this);
		progBar.setVisibility(View.GONE);
		count = (TextView) findViewById(R.id.count);
		count.setVisibility(View.GONE);
		// The upload button is enabled only while something is selected; the click listener keeps
		// this in step after each tap.
		if (listImageIndex.size() > 0)
			imgUpload_but.setEnabled(true);
		else
			imgUpload_but.setEnabled(false);

		// A tap toggles selection. The checkbox is found by its tag, which getView sets to the
		// position as text, for example "7"; a cell without it is ignored. Adding needs a false
		// isbluredMap entry, so dimmed items cannot be picked, but a picked item can always be
		// removed.
		sdcardImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				final CheckBox checkBox = (CheckBox) arg1.findViewWithTag(""
						+ arg2);
				if (checkBox != null) {
					if (imageAdapter.checkBoxMap.containsKey(arg2)) {

						imageAdapter.checkBoxMap.remove(arg2);

						String imagePath;
					
							imagePath = totalPath.get(arg2);
			
						// remove(Object) drops the first equal path string, because listImageIndex
						// holds paths, not positions.
						listImageIndex.remove(imagePath);
						checkBox.setVisibility(View.INVISIBLE);
						checkBox.setChecked(false);

					} else {
						if (!imageAdapter.isbluredMap.get(arg2)
								.booleanValue()) {
							imageAdapter.checkBoxMap.put(arg2, true);

							String imagePath;
							
						
								imagePath = totalPath.get(arg2);
							
							listImageIndex.add(imagePath);
							checkBox.setVisibility(View.VISIBLE);
							checkBox.setChecked(true);
							imgUpload_but.setEnabled(true);
						}

					}
					// The label reads the count followed by the items_selected text, for example
					// "3" and then that text.
					if (listImageIndex.size() > 0) {
						imgUpload_but.setEnabled(true);
						count.setVisibility(View.VISIBLE);
						count.setTextColor(Color.WHITE);
						count.setText(""
								+ listImageIndex.size()
								+ getResources().getString(
										R.string.items_selected));
					} else {
						count.setVisibility(View.INVISIBLE);
						imgUpload_but.setEnabled(false);
					}
				}

			}
		});

		// Empty state: shown only when neither query produced any path.
		if (totalPath.size() == 0) {
			viewNoFiles.setText(getResources().getString(
					R.string.no_photos_available));
			viewNoFiles.setVisibility(View.VISIBLE);
		} else {
			viewNoFiles.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The back button first sends any pending local MD5s to the server through InsertMd5. In
	 * backup-all mode it then removes each selected path from the upload table, resets the status
	 * text, and broadcasts 4 for photos or 5 for videos. With nothing selected it deletes that
	 * type's backup-all rows instead. Both MD5 lists are cleared before finishing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btnBack: {

			if ((FilePathsForMd5Call_selective != null)&&(FilePathsForMd5Call_selective.size() >0)) {
				insertMd5 = new InsertMd5();
				insertMd5.execute();
			}
			// The status reset and broadcast are sent once per selected path, not once in total.
			for (String path : listImageIndex) {
				if (strthumbType.equalsIgnoreCase("photo")
						&& strLaunchType.equalsIgnoreCase("backupall")) {
					Utility.deleteFileFromUploadTable(getApplicationContext(),
							path, "0", "3");
					UtilityBackupAll.settext_Type(
							getResources().getString(R.string.photos),
							getResources().getString(R.string.backupall_status_default));

					Utility.sendbroadcastForUpdateCheckeditems(
							getApplicationContext(), "4");

				} else if (strthumbType.equalsIgnoreCase("video")
						&& strLaunchType.equalsIgnoreCase("backupall")) {
					Utility.deleteFileFromUploadTable(getApplicationContext(),
							path, "1", "3");
					UtilityBackupAll.settext_Type(
							getResources().getString(R.string.videos),
							getResources().getString(R.string.backupall_status_default));
					Utility.sendbroadcastForUpdateCheckeditems(
							getApplicationContext(), "5");
				}
			}
			if (listImageIndex != null && listImageIndex.size() == 0) {
				if (strthumbType.equalsIgnoreCase("photo")
						&& strLaunchType.equalsIgnoreCase("backupall")) {
					UtilityBackupAll.DeletefromUploadDB(
							getApplicationContext(), "0", "3");
					UtilityBackupAll.settext_Type(
							getResources().getString(R.string.photos),
							getResources().getString(R.string.backupall_status_default));

					Utility.sendbroadcastForUpdateCheckeditems(
							getApplicationContext(), "4");
				} else if (strthumbType.equalsIgnoreCase("video")
						&& strLaunchType.equalsIgnoreCase("backupall")) {
					UtilityBackupAll.DeletefromUploadDB(
							getApplicationContext(), "1", "3");
					UtilityBackupAll.settext_Type(
							getResources().getString(R.string.videos),
							getResources().getString(R.string.backupall_status_default));
					Utility.sendbroadcastForUpdateCheckeditems(
							getApplicationContext(), "5");
				}
			}
			UtilityBackupAll.clearMd5Checklist();
			UtilityBackupAll.clearMd5Selectivelist();
			finish();
			break;
		}
		// Disables the button to block a second tap and shows dialog 2. The queue work, which
		// reads files, computes checksums and writes databases, runs on a plain thread. Backup-all
		// replaces that type's queued rows with the current selection. Other launches go to the
		// sync queue or the normal upload path and open the matching screen.
		case R.id.btnNxt: {
			imgUpload_but.setEnabled(false);
			showDialog(2);
			Thread checkUpdate = new Thread(new Runnable() {
				public void run() {
					Hashtable<String, ArrayList<String>> pramslist = new Hashtable<String, ArrayList<String>>();

					if (strLaunchType.equalsIgnoreCase("backupall")) {

						// pramslist maps each selected path to [media id, destination folder, date
						// taken], and the first occurrence of a path wins. Only the video branch
						// passes it on, through setVideosidList.
						for (int i = 0; i < listImageIndex.size(); i++) {
							ArrayList<String> params = new ArrayList<String>();
							params.add(pathTable.get(listImageIndex.get(i)));
							if (strSelectedDrivePath.endsWith("/"))
								params.add(strSelectedDrivePath + strBucketName);
							else
								params.add(strSelectedDrivePath + "/"
										+ strBucketName);

							params.add(dateTable.get(listImageIndex.get(i)));
							if (!pramslist
									.containsKey(listImageIndex.get(i))) {
								pramslist.put(listImageIndex.get(i), params);
							}
						}

						// All queued photo rows (codes 0 and 3) are deleted before the selection
						// is written again, so deselected photos leave the queue. A returned count
						// other than "0" shows "N items selected" and sends broadcast 4; "0"
						// restores the default text.
						if (strthumbType.equalsIgnoreCase("photo")) {
							UtilityBackupAll.DeletefromUploadDB(
									getApplicationContext(), "0", "3");
							String count = addtoUploadDbSelectiveBackup_backupall(strSelectedDrivePath);
							if (!count.equalsIgnoreCase("0")) {
								UtilityBackupAll
										.settext_Type(
												getResources().getString(
														R.string.photos),
												count
														+ getResources()
																.getString(
																		R.string.items_selected));

								Utility.sendbroadcastForUpdate(
										getApplicationContext(), "4");

							} else {
								UtilityBackupAll
										.settext_Type(
												getResources().getString(
														R.string.photos),
												getResources()
														.getString(R.string.backupall_status_default));
								Utility.sendbroadcastForUpdateCheckeditems(
										getApplicationContext(), "4");

							}
						} else if (strthumbType.equalsIgnoreCase("video")) {
							UtilityBackupAll.DeletefromUploadDB(
									getApplicationContext(), "1", "3");
							String count = addtoUploadDbSelectiveBackup_backupall(strSelectedDrivePath);

							if (!count.equalsIgnoreCase("0")) {
								UtilityBackupAll.setVideosidList(pramslist);

								UtilityBackupAll
										.settext_Type(
												getResources().getString(
														R.string.videos),
												count
														+ getResources()
																.getString(
																		R.string.items_selected));

								Utility.sendbroadcastForUpdate(
										getApplicationContext(), "5");

							} else {
								UtilityBackupAll
										.settext_Type(
												getResources().getString(
														R.string.videos),
												getResources()
														.getString(R.string.backupall_status_default));
								Utility.sendbroadcastForUpdateCheckeditems(
										getApplicationContext(), "5");

							}
						}
						finish();
						UtilityBackupAll.clearMd5Selectivelist();
						return;
					}
					// The sync path needs syncEnabled to read YES, as last read by getMd5 or
					// insertmd5, and the current listing to be a sync listing.
					if (strSyncEnabled.equals("YES") && Utility.isSyncListing) {
						uploadSyncFromListing();
						Intent backupAllactivtiyIntent = new Intent(
								getApplicationContext(),
								SyncUploadTabActivity.class);
						startActivity(backupAllactivtiyIntent);
						UtilityBackupAll.clearMd5Checklist();
						finish();
					} else {
						uploadFromListing();
						removeDialog(2);
						Intent backupAllactivtiyIntent = new Intent(
								getApplicationContext(),
								BackupallActivtiy.class);
						startActivity(backupAllactivtiyIntent);
						UtilityBackupAll.clearMd5Checklist();
						finish();
					}

				}
			});
			checkUpdate.start();
			break;
		}
		default: {
			break;
		}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {

		case FINISH:
			finish();
			break;
		}
	}

	/**
	 * Splits the selection into photos and videos by the MIME type of each file extension, and
	 * builds a map per type from path to [media id, drive path, date]. If a type matches the
	 * currentbackup preference, its paths go straight to AddTouploadDb. Otherwise the backup-all
	 * set decides whether to queue the type, update its status, broadcast (4 for photos, 5 for
	 * videos) and register it. listImageIndex is pointed at each sublist so
	 * addtoUploadDbSelectiveBackup sees one type only.
	 */
	private void uploadFromListing() {
		SharedPreferences settings = this.getSharedPreferences(
				"IDrivePrefFile", MODE_PRIVATE);
		String currentBackupType = settings.getString("currentbackup", "");
		Hashtable<String, ArrayList<String>> pramslist_photo = new Hashtable<String, ArrayList<String>>();
		Hashtable<String, ArrayList<String>> pramslist_video = new Hashtable<String, ArrayList<String>>();
		ArrayList<String> paths_photo = new ArrayList<String>();
		ArrayList<String> paths_video = new ArrayList<String>();
		for (int i = 0; i < listImageIndex.size(); i++) {
			ArrayList<String> params_photo = new ArrayList<String>();
			ArrayList<String> params_video = new ArrayList<String>();
			String imagePath = listImageIndex.get(i);
			String selectedImageName = imagePath.substring(imagePath
					.lastIndexOf("/") + 1);
			String selectedImageMime = Utility
					.getMimeTypeFromExtension(selectedImageName);
			// Any MIME text that does not contain "image" goes into the video group.
			if (selectedImageMime.indexOf("image") != -1) {
				paths_photo.add(listImageIndex.get(i));
				params_photo.add(pathTable.get(listImageIndex.get(i)));

				params_photo.add(strSelectedDrivePath);
				params_photo.add(dateTable.get(listImageIndex.get(i)));
				if (!pramslist_photo.containsKey(listImageIndex.get(i))) {
					pramslist_photo.put(listImageIndex.get(i), params_photo);
				}
			} else {

				paths_video.add(listImageIndex.get(i));
				params_video.add(pathTable.get(listImageIndex.get(i)));
				params_video.add(strSelectedDrivePath);
				params_video.add(dateTable.get(listImageIndex.get(i)));
				if (!pramslist_video.containsKey(listImageIndex.get(i))) {
					pramslist_video.put(listImageIndex.get(i), params_video);
				}
			}
		}

		// allPaths keeps the full selection so it can be restored at the end, because the writers
		// below read listImageIndex rather than the per-type lists.
		ArrayList<String> allPaths = listImageIndex;
		listImageIndex = paths_photo;
		if (currentBackupType.equalsIgnoreCase(getResources().getString(
				R.string.photos))) {
			UtilityBackupAll.AddTouploadDb(getApplicationContext(),
					paths_photo, pramslist_photo);
		} else {
			if (paths_photo.size() > 0) {
				Set<String> prefSet = new HashSet<String>();
				// On API 11 and later the set comes from getStringSet; earlier versions keep it in
				// UtilityBackupAll.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					prefSet = settings.getStringSet("backupAllSet",
							new HashSet<String>());
				} else {
					prefSet = UtilityBackupAll.getBackupSet();
				}
				// An empty set means no backup-all type is registered yet: photos are queued,
				// added to the set, and Backupnext is called for photos. If photos are already in
				// the set, they are queued again only when the photo id list is non-empty. If
				// other types are registered, photos are queued and added without calling
				// Backupnext.
				if (prefSet.size() == 0) {
					addtoUploadDbSelectiveBackup(strSelectedDrivePath);
					UtilityBackupAll
							.settext_Type(
									getResources().getString(R.string.photos),
									""
											+ UtilityBackupAll
													.getUploadCount(
															getApplicationContext(),
															"0", "3")
											+ getResources().getString(
													R.string.items_selected));
					Utility.sendbroadcastForUpdate(getApplicationContext(), "4");
					UtilityBackupAll.AddPrefSet(getApplicationContext(),
							getResources().getString(R.string.photos));
					UtilityBackupAll.Backupnext(getApplicationContext(),
							getResources().getString(R.string.photos));
				}
				else if (UtilityBackupAll.isExistsInPrefSet(
						getApplicationContext(),
						getResources().getString(R.string.photos))) {
					if (UtilityBackupAll.getPhotosidList().size() != 0) {
						addtoUploadDbSelectiveBackup(strSelectedDrivePath);
						UtilityBackupAll
								.settext_Type(
										getResources().getString(
												R.string.photos),
										UtilityBackupAll.getUploadCount(
												getApplicationContext(),
												"0", "3")
												+ getResources()
														.getString(
																R.string.items_selected));
						Utility.sendbroadcastForUpdate(
								getApplicationContext(), "4");
					}
				} else {
					addtoUploadDbSelectiveBackup(strSelectedDrivePath);
					UtilityBackupAll
							.settext_Type(
									getResources().getString(R.string.photos),
									""
											+ UtilityBackupAll
													.getUploadCount(
															getApplicationContext(),
															"0", "3")
											+ getResources().getString(
													R.string.items_selected));
					Utility.sendbroadcastForUpdate(getApplicationContext(), "4");
					UtilityBackupAll.AddPrefSet(getApplicationContext(),
							getResources().getString(R.string.photos));
				}
			}

		}

		listImageIndex = paths_video;
		if (currentBackupType.equalsIgnoreCase(getResources().getString(
				R.string.videos))) {
			UtilityBackupAll.AddTouploadDb(getApplicationContext(),
					paths_video, pramslist_video);
		} else {
			if (paths_video.size() > 0) {
				Set<String> prefSet = new HashSet<String>();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					prefSet = settings.getStringSet("backupAllSet",
							new HashSet<String>());
				} else {
					prefSet = UtilityBackupAll.getBackupSet();
				}
				// The same three cases for videos, with two differences when the set is empty:
				// setVideosidList receives the video map first, and the set is updated inline
				// rather than through AddPrefSet.
				if (prefSet.size() == 0) {
					UtilityBackupAll.setVideosidList(pramslist_video);
					UtilityBackupAll
							.settext_Type(
									getResources().getString(R.string.videos),
									""
											+ UtilityBackupAll
													.getUploadCount(
															getApplicationContext(),
															"1", "3")
											+ getResources().getString(
													R.string.items_selected));
					Utility.sendbroadcastForUpdate(getApplicationContext(), "5");
					addtoUploadDbSelectiveBackup(strSelectedDrivePath);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						SharedPreferences.Editor edit = settings.edit();

						// The stored set is copied before adding, because a set returned by
						// getStringSet must not be changed in place.
						Set<String> set = new HashSet<String>(settings.getStringSet(
								"backupAllSet", new HashSet<String>()));
						if (!set.contains(Utility
								.getidFor_backupAll(getResources().getString(
										R.string.videos)))) {
							set.add(Utility.getidFor_backupAll(getResources()
									.getString(R.string.videos)));
						}
						edit.putStringSet("backupAllSet", set);
						edit.commit();
					} else {
						UtilityBackupAll.addToBackupSet(Utility
								.getidFor_backupAll(getResources().getString(
										R.string.videos)));
					}
					UtilityBackupAll.Backupnext(getApplicationContext(),
							getResources().getString(R.string.videos));
				} else if (UtilityBackupAll.isExistsInPrefSet(
						getApplicationContext(),
						getResources().getString(R.string.videos))) {
					if (UtilityBackupAll.getVideosidList().size() != 0) {
						addtoUploadDbSelectiveBackup(strSelectedDrivePath);
						UtilityBackupAll
								.settext_Type(
										getResources().getString(
												R.string.videos),
										UtilityBackupAll.getUploadCount(
												getApplicationContext(),
												"1", "3")
												+ getResources()
														.getString(
																R.string.items_selected));
						Utility.sendbroadcastForUpdate(
								getApplicationContext(), "5");
					}
				} else {
					addtoUploadDbSelectiveBackup(strSelectedDrivePath);
					UtilityBackupAll
							.settext_Type(
									getResources().getString(R.string.videos),
									""
											+ UtilityBackupAll
													.getUploadCount(
															getApplicationContext(),
															"1", "3")
											+ getResources().getString(
													R.string.items_selected));
					Utility.sendbroadcastForUpdate(getApplicationContext(), "5");
					UtilityBackupAll.AddPrefSet(getApplicationContext(),
							getResources().getString(R.string.videos));
				}
			}
		}
		// Restores the full selection after the per-type swaps.
		listImageIndex = allPaths;

	}

	/**
	 * Sync listings skip the type split and queue every selected path to the sync upload table
	 * under the drive path.
	 */
	private void uploadSyncFromListing() {
		addtoSyncUploadDbSelectiveBackup(strSelectedDrivePath);
	}

	/**
	 * Writes one upload-table row per selected path that is not already queued, and returns the
	 * count as text; "0" means all were already queued. New accounts use the file size as the
	 * checksum and skip the duplicate check. Other accounts take the MD5 from UtilityBackupAll's
	 * local cache, keyed by destination + "/" + name, and compute and cache it on a miss.
	 */
	private String addtoUploadDbSelectiveBackup(String strDestPath) {
		int count = 0;
		HashMapEntitiy oHashMapEntitiy = new HashMapEntitiy();
		for (int i = 0; i < listImageIndex.size(); i++) {
			Boolean isfilepresentinQueue = false;
			String checkSum = "", selectedImageMime;
			String selectedImageSize, strDateTaken;
			int fORNT;
			Uri imageuri = Uri.fromFile(new File(listImageIndex.get(i)));
			String selectedImageName = listImageIndex.get(i).substring(
					listImageIndex.get(i).lastIndexOf("/") + 1);
			selectedImageMime = Utility.getMimeTypeFromExtension(selectedImageName);
			strDateTaken = dateTable.get(listImageIndex.get(i));
			selectedImageSize = Utility.getFileSize(listImageIndex.get(i));
			fORNT = Utility.rotationForImage(getApplicationContext(),
					imageuri);
			checkSum = "";
			if (Utility.isAccountCreatedNewely(getApplicationContext())) {
				checkSum = selectedImageSize;
			} else {

				try {
					if (!UtilityBackupAll.getLocalMd5().containsKey(
							new StringBuilder(String.valueOf(strDestPath))
									.append("/").append(selectedImageName)
									.toString())) {

						checkSum = GetMd5FromThumbnail
								.getMD5(
										getApplicationContext(),
										listImageIndex.get(i),
										pathTable.get(listImageIndex.get(i)),
										Utility.getMimeTypeFromExtension(listImageIndex
												.get(i)));
						UtilityBackupAll.AddItemToLocalMd5(
								new StringBuilder(String.valueOf(strDestPath))
										.append("/").append(selectedImageName)
										.toString(), checkSum);
					} else {
						checkSum = UtilityBackupAll.getLocalMd5().get(
								new StringBuilder(String.valueOf(strDestPath))
										.append("/").append(selectedImageName)
										.toString());
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			if (!Utility.isAccountCreatedNewely(getApplicationContext())) {

				isfilepresentinQueue = Utility
						.CheckUploadFileExists_uploadPathChecksumCheck(
								getApplicationContext(), strDestPath, checkSum,
								"3");

			}

			// Row fields, in order: name, local path, destination, rotation, size, "3", date, "1",
			// type (0 for image, 1 otherwise), checksum, username, "0". insertDataToUploadTable
			// reads them in this order.
			if (!isfilepresentinQueue) {
				ArrayList<String> datalist = new ArrayList<String>();
				datalist.add(selectedImageName);
				datalist.add(listImageIndex.get(i));
				datalist.add(strDestPath);
				datalist.add(fORNT + "");
				datalist.add(selectedImageSize);
				datalist.add("3");
				// A date that is missing, empty or "-1" is replaced by the current time, so every
				// row has a numeric timestamp.
				if (strDateTaken != null && !strDateTaken.equals("")) {
					if (strDateTaken.equalsIgnoreCase("-1"))
						datalist.add(Utility.getCurrentTimeinlong().toString());
					else
						datalist.add(strDateTaken);

				} else
					datalist.add(Utility.getCurrentTimeinlong().toString());
				datalist.add("1");
				if (selectedImageMime.indexOf("image") != -1)
					datalist.add("0");
				else
					datalist.add("1");

				datalist.add(checkSum);

				SharedPreferences settings = getApplicationContext()
						.getSharedPreferences("IDrivePrefFile", MODE_PRIVATE);
				datalist.add(settings.getString("username", ""));
				datalist.add("0");

				Utility.insertDataToUploadTable(datalist,
						getApplicationContext());
				count++;
			}
		}
			return count + "";
	}

	/**
	 * Backup-all form: each file gets its own destination, made from destPath plus the name of the
	 * file's parent folder. For example, /dev/Photos and /sdcard/DCIM/Camera/a.jpg give
	 * /dev/Photos/Camera. Rows go through insertDataToUploadTable_loader, and
	 * clearMd5ChecklistForCommonPath runs after the loop.
	 */
	private String addtoUploadDbSelectiveBackup_backupall(String destPath) {
		int count = 0;
		HashMapEntitiy oHashMapEntitiy = new HashMapEntitiy();
		for (int i = 0; i < listImageIndex.size(); i++) {
			Boolean isfilepresentinQueue = false;
			String checkSum = "", selectedImageMime;
			String selectedImageSize, strDateTaken;
			int fORNT;
			// The destination is rebuilt from destPath on each pass, so folder names from earlier
			// files do not pile up.
			String strDestPath = destPath;
			Uri imageuri = Uri.fromFile(new File(listImageIndex.get(i)));
			String selectedImageName = listImageIndex.get(i).substring(
					listImageIndex.get(i).lastIndexOf("/") + 1);
			selectedImageMime = Utility.getMimeTypeFromExtension(selectedImageName);
			strDateTaken = dateTable.get(listImageIndex.get(i));
			selectedImageSize = Utility.getFileSize(listImageIndex.get(i));
			fORNT = Utility.rotationForImage(getApplicationContext(),
					imageuri);
			checkSum = "";
			String bucketPath = listImageIndex.get(i).substring(0,
					listImageIndex.get(i).lastIndexOf("/"));
			String bucketName = bucketPath.substring(bucketPath
					.lastIndexOf("/") + 1);
			if (strDestPath.endsWith("/")) {
				strDestPath = strDestPath + bucketName;
			} else {
				strDestPath = strDestPath + "/" + bucketName;

			}

			if (Utility.isAccountCreatedNewely(getApplicationContext())) {

				checkSum = selectedImageSize;

			} else {
				try {
					if (!UtilityBackupAll.getLocalMd5().containsKey(
							new StringBuilder(String.valueOf(strDestPath))
									.append("/").append(selectedImageName)
									.toString())) {

						checkSum = GetMd5FromThumbnail
								.getMD5(
										getApplicationContext(),
										listImageIndex.get(i),
										pathTable.get(listImageIndex.get(i)),
										Utility.getMimeTypeFromExtension(listImageIndex
												.get(i)));
						UtilityBackupAll.AddItemToLocalMd5(
								new StringBuilder(String.valueOf(strDestPath))
										.append("/").append(selectedImageName)
										.toString(), checkSum);
					} else {
						checkSum = UtilityBackupAll.getLocalMd5().get(
								new StringBuilder(String.valueOf(strDestPath))
										.append("/").append(selectedImageName)
										.toString());
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			if (!Utility.isAccountCreatedNewely(getApplicationContext())) {

				isfilepresentinQueue = Utility
						.CheckUploadFileExists_uploadPathChecksumCheck(
								getApplicationContext(), strDestPath, checkSum,
								"3");

			}

			if (!isfilepresentinQueue) {
				ArrayList<String> datalist = new ArrayList<String>();
				datalist.add(selectedImageName);
				datalist.add(listImageIndex.get(i));
				datalist.add(strDestPath);
				datalist.add(fORNT + "");
				datalist.add(selectedImageSize);
				datalist.add("3");
				if (strDateTaken != null && !strDateTaken.equals("")) {
					if (strDateTaken.equalsIgnoreCase("-1"))
						datalist.add(Utility.getCurrentTimeinlong().toString());
					else
						datalist.add(strDateTaken);

				} else
					datalist.add(Utility.getCurrentTimeinlong().toString());
				datalist.add("1");
				if (selectedImageMime.indexOf("image") != -1)
					datalist.add("0");
				else
					datalist.add("1");
				datalist.add(checkSum);

				SharedPreferences settings = getApplicationContext()
						.getSharedPreferences("IDrivePrefFile", MODE_PRIVATE);
				datalist.add(settings.getString("username", ""));
				datalist.add("0");
				UtilityBackupAll.insertDataToUploadTable_loader(datalist,
						getApplicationContext());
				count++;

			}
		}
		oHashMapEntitiy.clearMd5ChecklistForCommonPath();
		return count + "";
	}

	/**
	 * Sync form: it always uses the MD5, with no size shortcut for new accounts. The duplicate
	 * check runs against the sync queue with "0", "0" is written where the other writers put "3",
	 * and a "-1" date is kept as it is. Nothing is counted or returned.
	 */
	private void addtoSyncUploadDbSelectiveBackup(String strDestPath) {

		for (int i = 0; i < listImageIndex.size(); i++) {

			String checkSum = "", selectedImageMime;
			String selectedImageSize, strDateTaken;
			int fORNT;
			Uri imageuri = Uri.fromFile(new File(listImageIndex.get(i)));
			String selectedImageName = listImageIndex.get(i).substring(
					listImageIndex.get(i).lastIndexOf("/") + 1);
			selectedImageMime = Utility.getMimeTypeFromExtension(selectedImageName);
			strDateTaken = dateTable.get(listImageIndex.get(i));
			selectedImageSize = Utility.getFileSize(listImageIndex.get(i));
			fORNT = Utility.rotationForImage(getApplicationContext(),
					imageuri);
			checkSum = "";

			try {
				if (!UtilityBackupAll.getLocalMd5().containsKey(
						new StringBuilder(String.valueOf(strDestPath))
								.append("/").append(selectedImageName)
								.toString())) {

					checkSum = GetMd5FromThumbnail
							.getMD5(
									getApplicationContext(),
									listImageIndex.get(i),
									pathTable.get(listImageIndex.get(i)),
									Utility.getMimeTypeFromExtension(listImageIndex
											.get(i)));
					UtilityBackupAll
							.AddItemToLocalMd5(
									new StringBuilder(
											String.valueOf(strDestPath))
											.append("/")
											.append(selectedImageName)
											.toString(), checkSum);
				} else {
					checkSum = UtilityBackupAll.getLocalMd5().get(
							new StringBuilder(String.valueOf(strDestPath))
									.append("/").append(selectedImageName)
									.toString());
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			Boolean isfilepresentinQueue;
			isfilepresentinQueue = Utility
					.CheckSyncUploadFileExists_UploadpathChecksumCheck(
							getApplicationContext(), strDestPath, checkSum,
							"0");
			if (!isfilepresentinQueue) {
				ArrayList<String> datalist = new ArrayList<String>();
				datalist.add(selectedImageName);
				datalist.add(listImageIndex.get(i));
				datalist.add(strDestPath);
				datalist.add(fORNT + "");
				datalist.add(selectedImageSize);
				datalist.add("0");
				if (strDateTaken != null && !strDateTaken.equals(""))
					datalist.add(strDateTaken);
				else {
					datalist.add(Utility.getCurrentTimeinlong().toString());
				}
				datalist.add("1");
				if (selectedImageMime.indexOf("image") != -1)
					datalist.add("0");
				else
					datalist.add("1");

				datalist.add(checkSum);

				SharedPreferences settings = getApplicationContext()
						.getSharedPreferences("IDrivePrefFile", MODE_PRIVATE);
				datalist.add(settings.getString("username", ""));
				datalist.add("0");
				Utility.insertDataToSyncUploadTable(datalist,
						getApplicationContext());
			}
		}
	}

	/**
	 * Shows the memory-cached thumbnail for the path if there is one. Otherwise, unless this view
	 * already has a task for the same position, it starts a BitmapWorkerTask behind an
	 * AsyncDrawable placeholder. Position, path, width, height and MIME go in as strings and are
	 * parsed back in doInBackground. The cache is created on the first call, with 25 percent of
	 * the memory class.
	 */
	public void loadImage(int resId, String strImagePath, int imagewidth,
			int imageheight, String MimeType, ImageView imageview) {

		final ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				this, "upld_thumbs");

		cacheParams.setMemCacheSizePercent(this, 0.25f); // Set memory cache to
															// 25% of mem class

		if (mImageCache == null)
			mImageCache = new ImageCache(cacheParams);

		Bitmap profilebitmap = null;
		if (mImageCache != null) {
			profilebitmap = mImageCache.getBitmapFromMemCache(String
					.valueOf(strImagePath));
		}

		if (profilebitmap != null) {
			imageview.setImageBitmap(profilebitmap);
		} else if (cancelPotentialWork(resId, imageview)) {
			final BitmapWorkerTask task = new BitmapWorkerTask(imageview);
			// data is set here, before the task starts, so cancelPotentialWork can compare
			// positions while the task is still queued.
			task.data = resId;
			final AsyncDrawable asyncDrawable = new AsyncDrawable(getResources(),
					mLoadingBitmap, task);
			imageview.setImageDrawable(asyncDrawable);
			if (android.os.Build.VERSION.SDK_INT >= 14)
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ""
						+ resId, strImagePath, "" + imagewidth, ""
						+ imageheight, MimeType);
			else {

				task.execute("" + resId, strImagePath, "" + imagewidth, ""
						+ imageheight, MimeType);
			}
		}
	}

	/**
	 * Returns false when the view's current task serves the same position, so no duplicate load
	 * starts. A task for a different position, as after a view is recycled, is cancelled and true
	 * is returned. A view with no task also gives true.
	 */
	public static boolean cancelPotentialWork(int data, ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			final int bitmapData = bitmapWorkerTask.data;
			if (bitmapData != data) {
				bitmapWorkerTask.cancel(true);
			} else {
				// The same work is already in progress.
				return false;
			}
		}
		// No task associated with the ImageView, or an existing task was
		// cancelled.
		return true;
	}

	/**
	 * The task is reached through the view's drawable. Only an AsyncDrawable carries one, so once
	 * a real bitmap is set the view has no task.
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	/**
	 * Sets the pause flag under mPauseWorkLock. Clearing it wakes every task waiting in
	 * doInBackground; setting it affects only tasks that have not yet passed their wait loop.
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork) {
				mPauseWorkLock.notifyAll();
			}
		}
	}

	/**
	 * Placeholder drawable that links an ImageView to the task loading into it. The reference is
	 * weak, so the drawable does not keep the task alive.
	 */
	static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap,
				BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(
					bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	/**
	 * Loads one grid thumbnail off the UI thread. data holds the grid position the task serves,
	 * which cancelPotentialWork compares; loadImage sets it before the task starts.
	 */
	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		private int data = 0;
		private final WeakReference<ImageView> imageViewReference;

		public BitmapWorkerTask(ImageView imageView) {
			// Use a WeakReference to ensure the ImageView can be garbage
			// collected
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			// data is parsed again from the first parameter, the same value loadImage already set.
			data = Integer.parseInt(params[0]);
			String strPath = params[1];
			int width = Integer.parseInt(params[2]);
			int height = Integer.parseInt(params[3]);
			String strImageMime = params[4];
			// Blocks while a fling has paused work. Cancellation ends the wait, and onCancelled
			// notifies the lock so a cancelled waiter wakes up; an interrupt is ignored and the
			// flag is checked again.
			synchronized (mPauseWorkLock) {
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			try {
				// The disk cache is opened on the worker thread. The lookup is skipped if the task
				// was cancelled, the view now belongs to another task, or tasks are set to exit
				// early.
				if (mImageCache != null && !isCancelled()
						&& getAttachedImageView() != null
						&& !mExitTasksEarly) {
					if (mImageCache != null) {
						mImageCache.initDiskCache();
					}
					bitmap = mImageCache
							.getBitmapFromDiskCache(String.valueOf(strPath));
				}

				// If the bitmap was not found in the cache and this task has
				// not been cancelled, decode a thumbnail for it.
				if (bitmap == null
						&& !isCancelled()
						&& getAttachedImageView() != null
						&& !mExitTasksEarly) {
					bitmap = decodeSampledBitmapFromUri(strPath, width, height,
							strImageMime);
				}

				// If the bitmap was processed and the image cache is available,
				// then add the processed bitmap to the cache for future use.
				// The task is not checked for cancellation here; the bitmap may
				// still be used again in the future.
				if (bitmap != null && mImageCache != null) {
					mImageCache.addBitmapToCache(String.valueOf(strPath),
							bitmap);
				}
			} catch (Exception e) {
				// Any failure yields no bitmap, so the placeholder stays.
				bitmap = null;
			}

			return bitmap;
		}

		@Override
		protected void onCancelled(Bitmap bitmap) {
			synchronized (mPauseWorkLock) {
				mPauseWorkLock.notifyAll();
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled task's bitmap is dropped. Otherwise it is applied only if the view still
			// points at this task, so a recycled cell never shows another position's image.
			if (isCancelled()) {
				bitmap = null;
			}

			if (imageViewReference != null && bitmap != null) {
				final ImageView imageView = imageViewReference.get();
				final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
				if (this == bitmapWorkerTask && imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}

		private ImageView getAttachedImageView() {
			final ImageView imageView = imageViewReference.get();
			final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
			if (this == bitmapWorkerTask) {
				return imageView;
			}

			return null;
		}

		/**
		 * The bounds are read and a sample size worked out, but the bitmap returned is the media
		 * store MINI_KIND thumbnail for the path's _ID from pathTable. The video or image
		 * thumbnail API is chosen by MIME. A missing or non-numeric id makes parseInt throw
		 * NumberFormatException, which is printed, and null is returned.
		 */
		public Bitmap decodeSampledBitmapFromUri(String path, int reqWidth,
				int reqHeight, String selectedImageMime) {

			Bitmap bm = null;
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				options.inSampleSize = calculateInSampleSize(options, reqWidth,
						reqHeight);
				options.inJustDecodeBounds = false;

				String imageID = pathTable.get(path);
				if (selectedImageMime.indexOf("video") != -1)
					bm = MediaStore.Video.Thumbnails
							.getThumbnail(getApplicationContext()
									.getContentResolver(),
									Integer.parseInt(imageID),
									MediaStore.Video.Thumbnails.MINI_KIND,
									null);

				else
					bm = MediaStore.Images.Thumbnails.getThumbnail(
							getApplicationContext().getContentResolver(),
							Integer.parseInt(imageID),
							MediaStore.Images.Thumbnails.MINI_KIND, null);

			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			return bm;

		}

		/**
		 * Returns 1 when the image fits. Otherwise it divides the shorter side by its requested
		 * size and rounds: 4000x3000 with 200x200 requested gives round(3000/200) = 15. A
		 * requested size of 0 makes the float division infinite, and Math.round then gives
		 * Integer.MAX_VALUE.
		 */
		public int calculateInSampleSize(BitmapFactory.Options options,
				int reqWidth, int reqHeight) {
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;

			if (height > reqHeight || width > reqWidth) {
				if (width > height) {
					inSampleSize = Math.round((float) height
							/ (float) reqHeight);
				} else {
					inSampleSize = Math.round((float) width / (float) reqWidth);
				}
			}
			return inSampleSize;
		}

	}

	/**
	 * Grid adapter over totalPath. checkBoxMap marks selected positions, and isbluredMap records
	 * whether each position's item matched server data. Both are keyed by position, so they stay
	 * valid only while totalPath keeps its order.
	 */
	class ImageAdapter extends BaseAdapter {

		private int mNumColumns = 0;
		private int mItemHeight = 0;

		public HashMap<Integer, Boolean> checkBoxMap = new HashMap<Integer, Boolean>();
		public HashMap<Integer, Boolean> isbluredMap = new HashMap<Integer, Boolean>();

		private RelativeLayout.LayoutParams mImageViewLayoutParams;

		/**
		 * The inflater is stored in the activity's mInflater field. Layout params start as
		 * match_parent both ways until setItemHeight replaces them.
		 */
		public ImageAdapter(Context c, LoadImagesFromSDCardActivity mContext) {

			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mImageViewLayoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}

		@Override
		public int getCount() {
			return totalPath.size();
		}

		@Override
		public Object getItem(int position) {
			return totalPath.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Set the column count
		 */
		public void setNumColumns(int numColumns) {
			mNumColumns = numColumns;
		}

		public int getNumColumns() {
			return mNumColumns;
		}

		/**
		 * Set the item height
		 */
		public void setItemHeight(int height) {
			// An unchanged height returns early, so no needless notifyDataSetChanged redraws every
			// cell.
			if (height == mItemHeight) {
				return;
			}
			mItemHeight = height;
			mImageViewLayoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					mItemHeight);
			notifyDataSetChanged();
		}

		/**
		 * Binds one cell. It reuses the holder of a recycled view, decides whether to dim the
		 * cell, shows the video overlay, starts the thumbnail load, and restores the checkbox from
		 * checkBoxMap or listImageIndex. Dimming uses the server MD5 list for sync listings and
		 * existing accounts. New accounts compare the file size with the browse result in
		 * oHashMapEntitiy2. Existing accounts on album launches use the local MD5 table instead.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Boolean isblured = false;
			ViewHolder holder;
			if (mInflater == null) {
				mInflater = (LayoutInflater) parent.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = (RelativeLayout) mInflater.inflate(
						R.layout.dl_upld_sdcard_images_row, null);
				holder.imageview = (ImageView) convertView.findViewById(R.id.thumbnail);
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox_list);
				holder.vdoView = (ImageView) convertView.findViewById(R.id.video_view);
				holder.transp_image = (ImageView) convertView
						.findViewById(R.id.imagevieweractivitylayout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String strImgPath = (String) totalPath.get(position);
			// Mirrors the destination chosen in onCreate; the root "/" becomes empty so the cache
			// key reads "/name" rather than "//name".
			String destinationPath = "";
			if (strLaunchType.equalsIgnoreCase("")) {
				destinationPath = strSelectedDrivePath;
			} else {
				if (strSelectedDrivePath.endsWith("/")) {
					destinationPath = strSelectedDrivePath + strBucketName;
				} else {
					destinationPath = strSelectedDrivePath + "/" + strBucketName;
				}
			}
			if (destinationPath.equals("/")) {
				destinationPath = "";
			}
			String selectedImageName = strImgPath.substring(strImgPath
					.lastIndexOf("/") + 1);
			// For new accounts this size is used as the checksum and compared with the value
			// stored in oHashMapEntitiy2 for the same path.
			String selectedImageSize = Utility.getFileSize(strImgPath);
			final String selectedImageMime = Utility
					.getMimeTypeFromExtension(selectedImageName);
			if (strLaunchType.equalsIgnoreCase("")) {
				String checkSum = "";
				if (Utility.isSyncListing) {
					try {
						if (!UtilityBackupAll.getLocalMd5().containsKey(
								new StringBuilder(String.valueOf(destinationPath))
										.append("/").append(selectedImageName)
										.toString())) {

							checkSum = GetMd5FromThumbnail.getMD5(
									getApplicationContext(), strImgPath,
									pathTableforSpecialcases.get(strImgPath),
									Utility.getMimeTypeFromExtension(strImgPath));
							UtilityBackupAll.AddItemToLocalMd5(
									new StringBuilder(String.valueOf(destinationPath))
											.append("/").append(selectedImageName)
											.toString(), checkSum);
						} else {
							checkSum = UtilityBackupAll.getLocalMd5().get(
									new StringBuilder(String.valueOf(destinationPath))
											.append("/").append(selectedImageName)
											.toString());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (UtilityBackupAll.getmd5List().containsValue(checkSum)) {
						isblured = true;
						holder.transp_image.setVisibility(View.VISIBLE);
					} else {
						isblured = false;
						holder.transp_image.setVisibility(View.INVISIBLE);
					}
				} else if (Utility
						.isAccountCreatedNewely(getApplicationContext())) {
					checkSum = selectedImageSize;
					String selectedpath = strSelectedDrivePath;

					if (!selectedpath.endsWith("/"))
						selectedpath = selectedpath + "/";

					// The key is the drive path plus the name, both lower-cased: /Photos/ and
					// IMG_1.JPG give /photos/img_1.jpg. A matching key dims the cell only when its
					// stored value equals the size.
					if (oHashMapEntitiy2.conatainsPath(selectedpath.toLowerCase()
							+ selectedImageName.toLowerCase())) {

						if (oHashMapEntitiy2.getmd5PathChecksum(
								selectedpath.toLowerCase() + selectedImageName.toLowerCase())
								.equals(checkSum)) {
							isblured = true;
							holder.transp_image.setVisibility(View.VISIBLE);
						} else {
							isblured = false;
							holder.transp_image.setVisibility(View.INVISIBLE);

						}

					} else {
						isblured = false;
						holder.transp_image.setVisibility(View.INVISIBLE);

					}
				} else {
					try {
						if (!UtilityBackupAll.getLocalMd5().containsKey(
								new StringBuilder(String.valueOf(destinationPath))
										.append("/").append(selectedImageName)
										.toString())) {

							checkSum = GetMd5FromThumbnail.getMD5(
									getApplicationContext(), strImgPath,
									pathTableforSpecialcases.get(strImgPath),
									Utility.getMimeTypeFromExtension(strImgPath));
							UtilityBackupAll.AddItemToLocalMd5(
									new StringBuilder(String.valueOf(destinationPath))
											.append("/").append(selectedImageName)
											.toString(), checkSum);
						} else {
							checkSum = UtilityBackupAll.getLocalMd5().get(
									new StringBuilder(String.valueOf(destinationPath))
											.append("/").append(selectedImageName)
											.toString());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (UtilityBackupAll.getmd5List().containsValue(checkSum)) {
						isblured = true;
						holder.transp_image.setVisibility(View.VISIBLE);
					} else {
						isblured = false;
						holder.transp_image.setVisibility(View.INVISIBLE);
					}
				}
			} else {
				String checkSum = "";
				if (Utility.isAccountCreatedNewely(getApplicationContext()))
					checkSum = selectedImageSize;
				else {
					try {
						if (!UtilityBackupAll.getLocalMd5().containsKey(new StringBuilder(String.valueOf(destinationPath)).append("/").append(selectedImageName).toString())) {

							checkSum = GetMd5FromThumbnail.getMD5(getApplicationContext(), strImgPath, pathTable.get(strImgPath), Utility.getMimeTypeFromExtension(strImgPath));
							UtilityBackupAll.AddItemToLocalMd5(new StringBuilder(String.valueOf(destinationPath)).append("/").append(selectedImageName).toString(), checkSum);
						} else {
							checkSum = UtilityBackupAll.getLocalMd5().get(new StringBuilder(String.valueOf(destinationPath)).append("/").append(selectedImageName).toString());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (Utility.isAccountCreatedNewely(getApplicationContext())) {
					String selectedpath = destinationPath;

					if (!selectedpath.endsWith("/"))
						selectedpath = selectedpath + "/";

					if (oHashMapEntitiy2.conatainsPath(selectedpath.toLowerCase()
							+ selectedImageName.toLowerCase())) {

						if (oHashMapEntitiy2.getmd5PathChecksum(selectedpath.toLowerCase() + selectedImageName.toLowerCase()).equals(checkSum)) {
							isblured = true;
							holder.transp_image.setVisibility(View.VISIBLE);
						} else {
							isblured = false;
							holder.transp_image.setVisibility(View.INVISIBLE);

						}

					} else {

						isblured = false;
						holder.transp_image.setVisibility(View.INVISIBLE);

					}
				} else {
					// Existing accounts on album launches look up the destination and checksum in
					// the local MD5 table, which getMd5tree1 reconciles with the server tree.
					Boolean isFilePresentinDB = Utility
							.isFileExists_Commonpath_MD5table(getApplicationContext(),
									destinationPath, checkSum);
					if (isFilePresentinDB) {
						isblured = true;
						holder.transp_image.setVisibility(View.VISIBLE);
					} else {
						isblured = false;
						holder.transp_image.setVisibility(View.INVISIBLE);
					}
				}
			}
			// Written on every bind, so the click listener sees the state from the position's most
			// recent draw.
			isbluredMap.put(position, isblured);
			if (selectedImageMime.indexOf("video") != -1) {
				holder.vdoView.setVisibility(View.VISIBLE);
			} else {
				holder.vdoView.setVisibility(View.INVISIBLE);
			}
			holder.imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.transp_image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.imageview.setLayoutParams(mImageViewLayoutParams);
			holder.transp_image.setLayoutParams(mImageViewLayoutParams);
			try {

				final ViewHolder holder1 = holder;
				// Posted to the UI thread queue, so the view's width and height are read when the
				// runnable runs, not during this bind.
				runOnUiThread(new Runnable() {
					public void run() {
						loadImage(position, totalPath.get(position), holder1.imageview.getWidth(), holder1.imageview.getHeight(), selectedImageMime, holder1.imageview);
					}
				});
			} catch (Exception e) {
			}
			// The checkbox is display-only: clicks and focus stay with the grid cell, so
			// onItemClick gets the tap. Its tag, the position as text, is how onItemClick finds
			// it.
			holder.checkbox.setClickable(false);
			holder.checkbox.setFocusable(false);
			holder.checkbox.setFocusableInTouchMode(false);
			holder.checkbox.setTag("" + position);
			holder.checkbox.setChecked(false);
			holder.checkbox.setVisibility(View.INVISIBLE);
			if (checkBoxMap.containsKey(position)) {
				holder.checkbox.setChecked(true);
				holder.checkbox.setVisibility(View.VISIBLE);
			} else if (listImageIndex.contains(totalPath
					.get(position))) {
				checkBoxMap.put(position, true);
				holder.checkbox.setChecked(true);
				holder.checkbox.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

	}

	/**
	 * Holds a row's views in the row's tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		ImageView imageview;
		CheckBox checkbox;
		ImageView vdoView, transp_image;
	}

	/**
	 * Only removes dialog 0; the cursor is not read here.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
		removeDialog(0);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {

	}

	/**
	 * Opens the upload database and returns a loader over rawUploadQueueQuery; the same loader is
	 * also passed to the UtilityBackupAll constructor.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		UploadInfoDB uploaddb = new UploadInfoDB(getApplicationContext());
		uploaddb.open();
		queueloader = new UploadSQLiteCursorLoader(getApplicationContext(),
				uploaddb, rawUploadQueueQuery, null);
		UtilityBackupAll utilityBackupAll = new UtilityBackupAll(queueloader);
		return queueloader;
	}

	/**
	 * Opens the upgrade web page in a browser, with the token appended as a query value.
	 */
	public void gotoUpgradePage(String strOldAccountToken) {
		String strWebURL = "https://www.vendor.example/app/desktop/Auto?token="
				+ strOldAccountToken;
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(strWebURL));
		startActivity(i);
	}

	/**
	 * Removes the fragment tagged "upgrade" if one is attached.
	 */
	void removeUpgradeDialog() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(
				"upgrade");
		if (fragment != null) {
			FragmentTransaction fts = getSupportFragmentManager()
					.beginTransaction();
			fts.remove(fragment).commit();
		}
	}

	/**
	 * Expects "STATUS:value". SUCCESS opens the upgrade page with the value as token; any other
	 * status shows the value as a toast, so "FAIL:bad token" toasts "bad token". A result without
	 * a colon is ignored, and only the first two split parts are read.
	 */
	@Override
	public void onGetTokenTaskCompleted(String result) {

		removeUpgradeDialog();
		if (result.indexOf(":") != -1) {
			String[] strVal = result.split(":");
			String token = strVal[1];
			if (strVal[0].equalsIgnoreCase("SUCCESS")) {
				gotoUpgradePage(token);
			} else {
				Utility.showToast(getApplicationContext(), token);
			}
		}

	}

	/**
	 * Runs on the UI thread from either task's onPostExecute. It builds the grid for strthumbType,
	 * where null means the all-media listing, attaches a new adapter, and sizes the columns on
	 * layout. It has to run after the fetch, because getView reads the MD5 lists and
	 * oHashMapEntitiy2 that the tasks fill.
	 */
	public void onMd5TaskCompleted() {
		if (strLaunchType == null) {
			strLaunchType = "";
		}
		if(strthumbType==null){strthumbType="";setupViews("");}
		else{setupViews(strthumbType);}

		imageAdapter = new ImageAdapter(getApplicationContext(),
				LoadImagesFromSDCardActivity.this);

		sdcardImages.setAdapter(imageAdapter);

		// Columns = floor(width / (thumb + spacing)), and item height = width / columns - spacing.
		// For example, width 1080, thumb 200 and spacing 10 give 5 columns of 206 px. The body
		// retries on each layout until at least one column fits, then stops because getNumColumns
		// is no longer 0.
		sdcardImages.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (imageAdapter.getNumColumns() == 0) {
							final int numColumns = (int) Math.floor(sdcardImages
									.getWidth()
									/ (mImageThumbSize + mImageThumbSpacing));
							if (numColumns > 0) {
								final int columnWidth = (sdcardImages
										.getWidth() / numColumns)
										- mImageThumbSpacing;
								imageAdapter.setNumColumns(numColumns);
								imageAdapter.setItemHeight(columnWidth);
							}
						}
					}
				});

		imageAdapter.notifyDataSetChanged();
	}

	/**
	 * Sends the checksums of the files in FilePathsForMd5Call_selective to the server's insertMD5
	 * call as two comma-joined strings, then clears that path list on the UI thread.
	 */
	private class InsertMd5 extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String allfilepaths = "", allMd5 = "";
			if ((FilePathsForMd5Call_selective != null)&&(FilePathsForMd5Call_selective.size() >0)) {
				String filepath = "";
				String checkSum = "";
				String destpath;
				String selectedImageName;

				// Builds two parallel comma lists: entry i is destination/name and entry i of the
				// other is its checksum, for example "/a/x.jpg,/a/y.jpg" and "m1,m2".
				for (int i = 0; i < FilePathsForMd5Call_selective.size(); i++) {

					filepath = FilePathsForMd5Call_selective.get(i);
					destpath = FileDestinationPathsForMd5Call_selective.get(i);

					try {
						checkSum = GetMd5FromThumbnail.getMD5(
								getApplicationContext(), filepath,
								Utility.getimageid(filepath),
								Utility.getMimeTypeFromExtension(filepath));

					} catch (Exception e) {

						e.printStackTrace();
					}
					if (checkSum != null) {
						if (!checkSum.equalsIgnoreCase("")) {
						}
					}
					// The first item starts both lists without a leading comma; each later item
					// adds "," first.
					if (filepath != null && i != 0) {
						selectedImageName = filepath.substring(filepath
								.lastIndexOf("/") + 1);
						allfilepaths = allfilepaths + ","
								+ (destpath + "/" + selectedImageName);
						allMd5 = allMd5 + "," + checkSum;

					}
					if (i == 0) {
						selectedImageName = filepath.substring(filepath
								.lastIndexOf("/") + 1);
						allfilepaths = destpath + "/" + selectedImageName;
						allMd5 = checkSum + "";

					}
				}
				}
			return insertmd5(allfilepaths, allMd5);
		}

		/**
		 * Uses the sync account's credentials and server when sync is enabled and the listing is a
		 * sync listing, otherwise the account's own, and decrypts the stored private key when one
		 * exists. Returns SUCCESS, a retry or no-connection message, or null after an
		 * invalid-server reply, which starts getServerThreadCall to refresh the address.
		 */
		private String insertmd5(String allpath, String allmd5list) {

			InputStream in = null;
			String strResponse = null;
			ByteArrayOutputStream bout = null;

			String strUsername = "";
			String strPassword = "";
			String strServerName = "";
			String strEncKey = "";
			final String strURL;
			SharedPreferences settings = getSharedPreferences(
					"IDrivePrefFile", MODE_PRIVATE);
			strUsername = settings.getString("username", strUsername);
			strPassword = settings.getString("password", strPassword);
			strServerName = settings.getString("servername", strServerName);
			strEncKey = settings.getString("encpassword", strEncKey);
			// Updating strSyncEnabled here also steers the upload button's later choice of queue.
			strSyncEnabled = settings.getString("syncEnabled", "");
			if (strSyncEnabled.equals("YES") && Utility.isSyncListing) {
				strServerName = settings.getString(
						"idrive_sync_server_address", "");
				strUsername = settings.getString("idrivesync_username", "");
				strPassword = settings.getString("idrivesync_password", "");

			} else {
				strServerName = settings.getString("servername", "");
			}
			if (strEncKey != null && !strEncKey.equalsIgnoreCase("")) {
				strEncKey = Utility.getDecryptedPvtKey(
						getApplicationContext(), strEncKey);
			}
			strURL = "https://" + strServerName + "/evs/insertMD5";
			try {
				in = OpenHttpConnectionForInsertMd5List(strURL, strUsername,
						strPassword, allpath, allmd5list, strEncKey);
				bout = new ByteArrayOutputStream();

				// Reads to end of stream in 8 KB chunks and decodes the whole body as UTF-8 at
				// once, so multi-byte characters split across chunks decode correctly.
				byte[] buffer = new byte[8192];
				for (;;) {
					int len = in.read(buffer);
					if (len < 0)
						break;
					bout.write(buffer, 0, len);
				}

				byte[] data = bout.toByteArray();

				String strStatus = new String(data, "UTF-8");

				if (strStatus.trim().equals("")) {
					strResponse = getResources().getString(R.string.try_again);
				} else {

					XMLParser xmlParser = new XMLParser(8,
							getApplicationContext());
					xmlParser.parseDocument(strStatus);
					String response = xmlParser.getResponse();
					if (response.equalsIgnoreCase("SUCCESS")) {
						ArrayList<Hashtable<String, String>> totallist = xmlParser
								.getTotalList();
						Boolean isApiTypeMd5 = xmlParser.isApiTypeMd5();
						strResponse = "SUCCESS";
					} else if (response.indexOf("INVALID SERVER ADDRESS") != -1) {
						getServerThreadCall();
					} else {
						strResponse = getResources().getString(
								R.string.try_again);
					}
				}

			} catch (ClientProtocolException e) {
				strResponse = getResources()
						.getString(R.string.try_again_later);

			} catch (IOException e) {
				strResponse = Utility
						.getNoInternetErrorMessage(getApplicationContext());

			} catch (Exception e) {

				strResponse = getResources().getString(R.string.ERROR_EXCEPTION);
			} finally {

				try {
					in.close();
					bout.close();
				} catch (Exception squish) {
				}
			}

			return strResponse;
		}

		/**
		 * POSTs a form body of uid, pwd, p (paths) and md5, plus pvtkey when a key exists, each
		 * value URL-encoded. It asks for gzip and wraps the stream in GZIPInputStream only when
		 * the response says gzip. IOExceptions are rethrown with the no-internet message, and the
		 * caller must close the stream.
		 */
		private InputStream OpenHttpConnectionForInsertMd5List(
				final String strURL, final String username,
				final String password, final String filePath,
				final String allmd5, final String encKey) throws IOException,
				ClientProtocolException {

			URL url = null;
			try {
				String urlParameters = "uid="
						+ URLEncoder.encode(username, "UTF-8") + "&pwd="
						+ URLEncoder.encode(password, "UTF-8") + "&p="
						+ URLEncoder.encode(filePath, "UTF-8") + "&md5="
						+ URLEncoder.encode(allmd5, "UTF-8");

				if (encKey.length() > 0) {
					urlParameters += "&pvtkey="
							+ URLEncoder.encode(encKey, "UTF-8");
				}

				url = new URL(strURL);

				HttpsURLConnection connection = (HttpsURLConnection) url
						.openConnection();
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Accept-Encoding", "gzip");
				connection.setRequestProperty("User-Agent",
						"IDriveOnline-Android("
								+ Utility.getVersionName(myCon) + ")");
				connection.setUseCaches(false);

				connection.setDoInput(true);
				connection.setDoOutput(true);
				// Send request
				DataOutputStream wr = new DataOutputStream(
						connection.getOutputStream());
				wr.writeBytes(urlParameters);
				wr.flush();
				wr.close();

				InputStream in = connection.getInputStream();
				String encodingType = connection.getContentEncoding();
				if (encodingType != null
						&& encodingType.equalsIgnoreCase("gzip")) {
					in = new GZIPInputStream(in);
				}
				return in;
			} catch (ClientProtocolException e) {
				throw new ClientProtocolException(e.getMessage());
			} catch (IOException e) {
				throw new IOException(Utility
						.getNoInternetErrorMessage(getApplicationContext()));
			}

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			oninsertMd5Completed();
		}

	}

	public void oninsertMd5Completed() {

		FilePathsForMd5Call_selective.clear();

	}

	/**
	 * For each folder it posts getMD5List and stores the reply. With an empty launch type, the
	 * check list is cleared and refilled as md5 to path; other launches add path to md5 to the
	 * selective list. The first list entry is skipped. A folder is skipped only when
	 * getPhotoStatus and getVideoStatus are both true. Returns the last folder's outcome: SUCCESS,
	 * a message, or null.
	 */
	private String getMd5(ArrayList<String> paths) {
		InputStream in = null;
		String strResponse = null;
		ByteArrayOutputStream bout = null;

		String strUsername = "";
		String strPassword = "";
		String strServerName = "";
		String strEncKey = "";
		SharedPreferences settings = getApplicationContext()
				.getSharedPreferences("IDrivePrefFile", MODE_PRIVATE);
		strUsername = settings.getString("username", strUsername);
		strPassword = settings.getString("password", strPassword);
		strServerName = settings.getString("servername", strServerName);
		strEncKey = settings.getString("encpassword", strEncKey);
		strSyncEnabled = settings.getString("syncEnabled", "");
		if (strSyncEnabled.equals("YES") && Utility.isSyncListing) {
			strServerName = settings.getString(
					"idrive_sync_server_address", "");
			strUsername = settings.getString("idrivesync_username", "");
			strPassword = settings.getString("idrivesync_password", "");

		} else {
			strServerName = settings.getString("servername", "");
		}

		if (strEncKey != null && !strEncKey.equalsIgnoreCase("")) {
			strEncKey = Utility.getDecryptedPvtKey(getApplicationContext(),
					strEncKey);
		}
		// A null list becomes empty, so no request is made and null is returned.
		if (paths == null)
			paths = new ArrayList<String>();
		final String strURL;
		strURL = "https://" + strServerName + "/evs/getMD5List";
		for (int j = 0; j < paths.size(); j++) {

			String UPLOAD_PATH = paths.get(j);

			if (!UtilityBackupAll.getPhotoStatus()
					|| !UtilityBackupAll.getVideoStatus()) {
				try {
					in = OpenHttpConnectionForMd5List(strURL, strUsername,
							strPassword, UPLOAD_PATH + "/", strEncKey);
					bout = new ByteArrayOutputStream();

					byte[] buffer = new byte[8192];
					for (;;) {
						int len = in.read(buffer);
						if (len < 0)
							break;
						bout.write(buffer, 0, len);
					}

					byte[] data = bout.toByteArray();
					String strStatus = new String(data, "UTF-8");

					if (strStatus.trim().equals("")) {
						strResponse = getResources().getString(
								R.string.try_again);
					} else {

						XMLParser xmlParser = new XMLParser(8,
								getApplicationContext());
						xmlParser.parseDocument(strStatus);
						String response = xmlParser.getResponse();
						if (response.equalsIgnoreCase("SUCCESS")) {
							ArrayList<Hashtable<String, String>> totallist = xmlParser
									.getTotalList();
							Boolean isApiTypeMd5 = xmlParser.isApiTypeMd5();
							if(strLaunchType.equalsIgnoreCase(""))
								UtilityBackupAll.clearMd5Checklist();
							for (int i = 0; i < totallist.size(); i++) {
								if (i == 0)
									continue;
								Hashtable<String, String> Item = totallist
										.get(i);
								if (isApiTypeMd5) {
									String md5 = Item.get("md5");
									String name = Item.get("name");
									// Note the differing argument orders: addToMd5Checklist takes
									// (md5, path), while addToMd5Selectivelist takes (path, md5).
									if(strLaunchType.equalsIgnoreCase(""))
										UtilityBackupAll
											.addToMd5Checklist(
													md5,
													UPLOAD_PATH + "/" + name);
									else
										UtilityBackupAll.addToMd5Selectivelist(
												UPLOAD_PATH + "/" + name, md5);

								} else {
									String name = Item.get("resname");
									String size = Item.get("size");
								}

							}
							strResponse = "SUCCESS";
						} else if (response.indexOf("INVALID SERVER ADDRESS") != -1)
							getServerThreadCall();
						else {
							strResponse = getResources().getString(
									R.string.try_again);
						}
					}

				} catch (ClientProtocolException e) {
					strResponse = getResources().getString(
							R.string.try_again_later);

				} catch (IOException e) {
					strResponse = Utility
							.getNoInternetErrorMessage(getApplicationContext());

				} catch (Exception e) {
					strResponse = getResources().getString(R.string.ERROR_EXCEPTION);
				} finally {

					try {
						in.close();
						bout.close();
					} catch (Exception squish) {
					}
				}
			}
		}
		return strResponse;
	}

	/**
	 * Refreshes the stored server address on a new thread, using the sync account (flag true) or
	 * the main account (flag false). The request that got the invalid-address reply is not
	 * retried.
	 */
	private void getServerThreadCall() {
		Runnable getServerName = new Runnable() {
			@Override
			public void run() {

				SharedPreferences settings = getSharedPreferences(
						"IDrivePrefFile", MODE_PRIVATE);
				final String strUsername;
				final String strPassword;
				if (Utility.isSyncListing) {
					strUsername = settings.getString("idrivesync_username", "");
					strPassword = settings.getString("idrivesync_password", "");
					HttpUtils.getServerAddress(strUsername, strPassword,
							getApplicationContext(), true);
				} else {
					strUsername = settings.getString("username", "");
					strPassword = settings.getString("password", "");
					HttpUtils.getServerAddress(strUsername, strPassword,
							getApplicationContext(), false);
				}

			}

		};
		new Thread(getServerName).start();

	}

	/**
	 * Same POST as the insert form but without md5: uid, pwd, p and an optional pvtkey.
	 */
	private InputStream OpenHttpConnectionForMd5List(final String strURL,
			final String username, final String password,
			final String filePath, final String encKey) throws IOException,
			ClientProtocolException {

		URL url = null;
		try {
			String urlParameters = "uid="
					+ URLEncoder.encode(username, "UTF-8") + "&pwd="
					+ URLEncoder.encode(password, "UTF-8") + "&p="
					+ URLEncoder.encode(filePath, "UTF-8");

			if (encKey.length() > 0) {
				urlParameters += "&pvtkey=" + URLEncoder.encode(encKey, "UTF-8");
			}

			url = new URL(strURL);

			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent", "IDriveOnline-Android("
					+ Utility.getVersionName(myCon) + ")");
			connection.setUseCaches(false);

			connection.setDoInput(true);
			connection.setDoOutput(true);
			// Send request
			DataOutputStream wr = new DataOutputStream(
					connection.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();

			InputStream in = connection.getInputStream();
			String encodingType = connection.getContentEncoding();
			if (encodingType != null && encodingType.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
			return in;
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			throw new IOException(Utility
					.getNoInternetErrorMessage(getApplicationContext()));
		}

	}

	/**
	 * Static form used by getMd5tree1. It adds client_md5_count, the number of local MD5 rows for
	 * the folder, and builds the no-internet message from the given context.
	 */
	private static InputStream OpenHttpConnectionForMd5List_NEW1(
			final String strURL, final String username,
			final String password, final String filePath,
			final String encKey, final String filecount, Context context)
			throws IOException, ClientProtocolException {

		URL url = null;
		try {
			String urlParameters = "uid="
					+ URLEncoder.encode(username, "UTF-8") + "&pwd="
					+ URLEncoder.encode(password, "UTF-8") + "&p="
					+ URLEncoder.encode(filePath, "UTF-8")
					+ "&client_md5_count="
					+ URLEncoder.encode(filecount, "UTF-8");

			if (encKey.length() > 0) {
				urlParameters += "&pvtkey=" + URLEncoder.encode(encKey, "UTF-8");
			}

			url = new URL(strURL);

			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent", "IDriveOnline-Android("
					+ Utility.getVersionName(myCon) + ")");
			connection.setUseCaches(false);

			connection.setDoInput(true);
			connection.setDoOutput(true);
			// Send request
			DataOutputStream wr = new DataOutputStream(
					connection.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();

			InputStream in = connection.getInputStream();
			String encodingType = connection.getContentEncoding();
			if (encodingType != null && encodingType.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
			return in;
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			throw new IOException(Utility.getNoInternetErrorMessage(context));
		}

	}

	/**
	 * Fetches the server's MD5 tree for the given folder and reconciles it
	 * with the local MD5 table: new server entries are inserted, entries no
	 * longer present on the server are deleted.
	 */
	public static void getMd5tree1(String paths, Context context,
			String filecount, Cursor cur) {
		InputStream in = null;
		String strResponse = null;
		ByteArrayOutputStream bout = null;

		String strUsername = "";
		String strPassword = "";
		String strServerName = "";
		String strEncKey = "";
		SharedPreferences settings = context.getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);
		strUsername = settings.getString("username", strUsername);
		strPassword = settings.getString("password", strPassword);
		strServerName = settings.getString("servername", strServerName);
		strEncKey = settings.getString("encpassword", strEncKey);
		if (strEncKey != null && !strEncKey.equalsIgnoreCase("")) {
			strEncKey = Utility.getDecryptedPvtKey(context, strEncKey);
		}
		final String strURL;
		strURL = "https://" + strServerName + "/evs/getMD5Tree";
		// The trailing slash makes the common path, everything before the last slash, equal the
		// folder itself: /dev/Photos/Camera/ gives /dev/Photos/Camera.
		if (!paths.endsWith("/"))
			paths = paths + "/";
		try {
			in = OpenHttpConnectionForMd5List_NEW1(strURL, strUsername,
					strPassword, paths, strEncKey, filecount, context);
			bout = new ByteArrayOutputStream();

			byte[] buffer = new byte[8192];
			for (;;) {
				int len = in.read(buffer);
				if (len < 0)
					break;
				bout.write(buffer, 0, len);
			}

			byte[] data = bout.toByteArray();
			String strStatus = new String(data, "UTF-8");

			if (strStatus.trim().equals("")) {
				strResponse = context.getResources().getString(
						R.string.try_again);
			} else {

				XMLParser xmlParser = new XMLParser(8, context);
				xmlParser.parseDocument(strStatus);
				String response = xmlParser.getResponse();
				if (response.equalsIgnoreCase("SUCCESS")) {
					ArrayList<Hashtable<String, String>> totallist = xmlParser
							.getTotalList();
					Boolean isApiTypeMd5 = xmlParser.isApiTypeMd5();
					HashMapEntitiy oHashMapEntitiy = new HashMapEntitiy();
					// An empty server folder deletes every local MD5 row under that folder.
					if (xmlParser.is_noRecords()) {
						String commonpath = paths.substring(0,
								paths.lastIndexOf("/"));
						Utility.deleteMd5Table_allfileswithcommonpath(context,
								commonpath);
						if (cur != null)
							cur.close();
					} else {
						// Local rows are grouped by lower-cased common path into lists of
						// checksums. Each server entry then removes one matching checksum from its
						// folder's list or, if none is found, is inserted locally. Duplicates pair
						// off one for one, and each list ends up holding only the checksums the
						// server no longer lists.
						if (isApiTypeMd5 && cur != null && cur.getCount() > 0) {
							cur.moveToFirst();
							do {
								String filepath = cur.getString(
										cur.getColumnIndex("md5filepath"))
										.toLowerCase();
								String commonpath = cur.getString(
										cur.getColumnIndex("md5filecommonpath"))
										.toLowerCase();
								String md5checksum = cur.getString(cur
										.getColumnIndex("md5filechecksum"));
								oHashMapEntitiy.addtomd5CheckBackupALL(
										md5checksum, filepath);
								if (oHashMapEntitiy.conatainsCommonpath(commonpath)) {
									ArrayList<String> list = oHashMapEntitiy
											.getMd5ChecklistForCommonPath(commonpath);
									list.add(md5checksum);
									oHashMapEntitiy.addToMd5ChecklistForCommonPath(
											commonpath, list);
								} else {
									ArrayList<String> list = new ArrayList<String>();
									list.add(md5checksum);
									oHashMapEntitiy.addToMd5ChecklistForCommonPath(
											commonpath, list);
								}
							} while (cur.moveToNext());
						}
						if (cur != null)
							cur.close();
						for (int i = 0; i < totallist.size(); i++) {
							if (i == 0)
								continue;
							Hashtable<String, String> Item = totallist.get(i);
							// A reply that is not MD5 type stops at its first real entry. The
							// grouping above was also skipped in that case, so nothing is left
							// over to delete.
							if (!isApiTypeMd5)
								break;
							String md5 = Item.get("md5");
							String name = Item.get("file_path");
							// The insert keeps the server's case for the folder, while lookups use
							// the lower-cased form to match the lower-cased local grouping.
							String Commonpath = name.substring(0,
									name.lastIndexOf("/"));
							String commonpathLower = Commonpath.toLowerCase();
							if (oHashMapEntitiy.conatainsCommonpath(commonpathLower)) {
								ArrayList<String> list = oHashMapEntitiy
										.getMd5ChecklistForCommonPath(commonpathLower);
								int index = list.indexOf(md5);
								if (index == -1) {
									Utility.insertDataToMd5InfoTable(name, md5,
											Commonpath, context);
								} else {
									list.remove(index);
									oHashMapEntitiy.addToMd5ChecklistForCommonPath(
											commonpathLower, list);
									if (oHashMapEntitiy.getMd5ChecklistForCommonPath(
											commonpathLower).size() == 0) {
										oHashMapEntitiy.removeCommonpath(commonpathLower);
									}
								}
							} else {
								Utility.insertDataToMd5InfoTable(name, md5,
										Commonpath, context);
							}
						}
						// Whatever is left locally was not found on the server
						if (oHashMapEntitiy.getCommonpathMapSize() > 0) {
							for (String commpath : oHashMapEntitiy
									.getKeySetForCommonpathMap()) {
								for (String checksum : oHashMapEntitiy
										.getMd5ChecklistForCommonPath(commpath)) {
									Utility.deleteMd5Table_commonpath(context,
											checksum, commpath);
								}
							}
						}
					}
				} else {
					strResponse = context.getResources().getString(
							R.string.try_again);
				}
			}

		} catch (ClientProtocolException e) {
			strResponse = context.getResources().getString(
					R.string.try_again_later);

		} catch (IOException e) {
			strResponse = Utility.getNoInternetErrorMessage(context);

		} catch (Exception e) {
			strResponse = context.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {

			try {
				in.close();
				bout.close();
			} catch (Exception squish) {
			}
		}
	}

	/**
	 * Merges camera-bucket images and videos through SortCursor on DATE_TAKEN, records dates in
	 * dateTable and ids in pathTableforSpecialcases, and returns the paths in reverse of the
	 * merged order. Column 1 is DATA in both projections, so strName is the file path.
	 */
	public ArrayList<String> getImageVideoListForCamera() {
		ArrayList<String> result = null;
		SortCursor sortcursor = null;
		Cursor imageCursor = null;
		Cursor vdoCursor = null;
		try {
			Cursor[] cursors = new Cursor[2];
			imageCursor = getCursorForCameraImages(getApplicationContext(),
					"camera");
			vdoCursor = getCursorForCameraVideos(getApplicationContext(),
					"camera");
			cursors[0] = imageCursor;
			cursors[1] = vdoCursor;
			sortcursor = new SortCursor(cursors,
					MediaStore.Images.Media.DATE_TAKEN);
			int nCount = 0;
			result = new ArrayList<String>();
			if (sortcursor != null && sortcursor.getCount() > 0) {
				if (sortcursor.moveToFirst()) {
					do {
						String strName = sortcursor.getString(1);
						int pathColumn = sortcursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						int idColumn = sortcursor
								.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
						int dateColumn = sortcursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
						String path = sortcursor.getString(pathColumn);
						String id = sortcursor.getString(idColumn);
						String date = sortcursor.getString(dateColumn);
						dateTable.put(path, date);
						pathTableforSpecialcases.put(path, id);
						// nCount always equals the list size here, so add(nCount, ...) is a plain
						// append.
						result.add(nCount, strName);
						nCount++;
					} while (sortcursor.moveToNext());
				}
			}
			sortcursor.close();
			if (imageCursor != null)
				imageCursor.close();
			if (vdoCursor != null)
				vdoCursor.close();
			Collections.reverse(result);
		} catch (Exception e) {
			e.printStackTrace();
			sortcursor.close();
			imageCursor.close();
			vdoCursor.close();
		}
		return result;
	}

	/**
	 * Same merge as the camera list, but over every bucket except the camera one, through the <>
	 * branch of the cursor helpers.
	 */
	public ArrayList<String> getImageVideoListForNonCamera() {
		ArrayList<String> result = null;
		Cursor imageCursor = null;
		Cursor vdoCursor = null;
		SortCursor sortcursor = null;
		try {
			Cursor[] cursors = new Cursor[2];
			imageCursor = getCursorForCameraImages(getApplicationContext(), "");
			vdoCursor = getCursorForCameraVideos(getApplicationContext(), "");
			cursors[0] = imageCursor;
			cursors[1] = vdoCursor;
			sortcursor = new SortCursor(cursors,
					MediaStore.Images.Media.DATE_TAKEN);
			int nCount = 0;
			result = new ArrayList<String>();
			if (sortcursor != null && sortcursor.getCount() > 0) {
				if (sortcursor.moveToFirst()) {
					do {
						String strName = sortcursor.getString(1);
						int pathColumn = sortcursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						int idColumn = sortcursor
								.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
						int dateColumn = sortcursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
						String path = sortcursor.getString(pathColumn);
						String id = sortcursor.getString(idColumn);
						String date = sortcursor.getString(dateColumn);
						dateTable.put(path, date);
						pathTableforSpecialcases.put(path, id);
						result.add(nCount, strName);
						nCount++;
					} while (sortcursor.moveToNext());
				}
			}
			sortcursor.close();
			if (imageCursor != null)
				imageCursor.close();
			if (vdoCursor != null)
				vdoCursor.close();
			Collections.reverse(result);
		} catch (Exception e) {
			e.printStackTrace();
			sortcursor.close();
			imageCursor.close();
			vdoCursor.close();
		}
		return result;
	}

	/**
	 * Returns a cursor over images in the camera bucket when the name is "camera" (any case), or
	 * outside it for any other name, newest first. It first walks the cursor once to record each
	 * path's _ID in pathTable. The cursor is returned still open, positioned past its last row,
	 * and the caller closes it. Any exception gives null.
	 */
	public Cursor getCursorForCameraImages(Context context, String strBucketName) {
		Cursor cursor;
		try {
			String[] projection = { MediaStore.Images.Media._ID,
					MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.DATE_TAKEN };
			String selection;
			if (strBucketName.equalsIgnoreCase("camera"))
				selection = MediaStore.Images.Media.BUCKET_ID + " = ?";
			else
				selection = MediaStore.Images.Media.BUCKET_ID + " <> ?";
			String[] selectionArgs = { CAMERA_IMAGE_BUCKET_ID };
			cursor = context.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
					selection, selectionArgs,
					MediaStore.Images.Media.DATE_TAKEN + " DESC");
			if (pathTable == null)
				pathTable = new Hashtable<String, String>();
			if (cursor != null && cursor.moveToFirst()) {
				do {
					int pathColumn = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					int idColumn = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
					String path = cursor.getString(pathColumn);
					String id = cursor.getString(idColumn);
					pathTable.put(path, id);
				} while (cursor.moveToNext());
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			cursor = null;
		} catch (Exception e) {
			cursor = null;
		}
		return cursor;
	}

	/**
	 * Video form of getCursorForCameraImages, with the same bucket rule, ordering and pathTable
	 * side effect, and the same open cursor handed back.
	 */
	public Cursor getCursorForCameraVideos(Context context, String strBucketName) {
		Cursor cursor;
		try {
			String[] projection = { MediaStore.Video.Media._ID,
					MediaStore.Video.Media.DATA,
					MediaStore.Video.Media.DATE_TAKEN };
			String selection;
			if (strBucketName.equalsIgnoreCase("camera"))
				selection = MediaStore.Video.Media.BUCKET_ID + " = ?";
			else
				selection = MediaStore.Video.Media.BUCKET_ID + " <> ?";
			String[] selectionArgs = { CAMERA_IMAGE_BUCKET_ID };
			cursor = context.getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
					selection, selectionArgs,
					MediaStore.Video.Media.DATE_TAKEN + " DESC");
			if (pathTable == null)
				pathTable = new Hashtable<String, String>();
			if (cursor != null && cursor.moveToFirst()) {
				do {
					int pathColumn = cursor
							.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
					int idColumn = cursor
							.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
					String path = cursor.getString(pathColumn);
					String id = cursor.getString(idColumn);
					pathTable.put(path, id);
				} while (cursor.moveToNext());
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			cursor = null;
		} catch (Exception e) {
			cursor = null;
		}
		return cursor;
	}

	/**
	 * Posts browseFolder for searchPath and, on SUCCESS, replaces oHashMapEntitiy2 with the
	 * parser's path map, which getView reads for new accounts. On any failure the previous map
	 * stays.
	 */
	public void getSearchResultFromServer(Context myCon, String searchPath) {

		InputStream in = null;
		String strEvsServerName = "";
		String strUsername = "";
		String strPassword = "";
		String strResponse = null;
		SharedPreferences settings = myCon.getSharedPreferences(
				"IDrivePrefFile", MODE_PRIVATE);
		strUsername = settings.getString("username", strUsername);
		strPassword = settings.getString("password", strPassword);
		strEvsServerName = settings.getString("servername", strEvsServerName);
		String encKey = settings.getString("encpassword", "");
		if (encKey != null && !encKey.equalsIgnoreCase("")) {
			encKey = Utility.getDecryptedPvtKey(getApplicationContext(), encKey);
		}
		final String strURL;
		strURL = "https://" + strEvsServerName + "/evs/browseFolder";
		try {
			in = OpenHttpConnectionForSearch(strURL, strUsername, strPassword,
					encKey, searchPath);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			String strStatus;

			byte[] buffer = new byte[8000];
			for (;;) {
				int len = in.read(buffer);
				if (len < 0)
					break;
				bout.write(buffer, 0, len);
			}
			byte[] data = bout.toByteArray();
			strStatus = new String(data, "UTF-8");
			if (strStatus.trim().equals("")) {
				strResponse = getResources().getString(R.string.try_again);
			} else {
				XMLParser xmlParser = new XMLParser(25, myCon);

				xmlParser.parseDocument(strStatus);
				String response = xmlParser.getResponse();
				if (response.equalsIgnoreCase("SUCCESS")) {
					oHashMapEntitiy2 = xmlParser.getHashMapEntity();
				} else {
					strResponse = getResources().getString(R.string.try_again);
				}

			}
		} catch (ClientProtocolException csException) {

			strResponse = getResources().getString(R.string.try_again_later);
		} catch (IOException e) {
			strResponse = Utility
					.getNoInternetErrorMessage(getApplicationContext());
		} catch (Exception e) {
			e.getStackTrace();

		} finally {

			try {
				in.close();
			} catch (Exception ex) {
			}
		}

	}

	/**
	 * Always sends pvtkey, even when empty, and sets a form content type. The path gets a trailing
	 * slash if it lacks one. Both exception types are rethrown with the no-internet message.
	 */
	private InputStream OpenHttpConnectionForSearch(String strURL,
			String strUsername, String strPassword, String strEncKey,
			String strSearchPath) throws IOException, ClientProtocolException {
		URL url = null;
		try {
			String strRequestPath = "";
			if (!strSearchPath.endsWith("/"))
				strRequestPath = strSearchPath + "/";
			else
				strRequestPath = strSearchPath;

			String urlParameters = "uid="
					+ URLEncoder.encode(strUsername, "UTF-8") + "&pwd="
					+ URLEncoder.encode(strPassword, "UTF-8") + "&pvtkey="
					+ URLEncoder.encode(strEncKey, "UTF-8") + "&p="
					+ URLEncoder.encode(strRequestPath, "UTF-8");

			url = new URL(strURL);

			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection.setRequestMethod("POST");
			connection
					.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded;charset=UTF-8");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent", "IDriveOnline-Android("
					+ Utility.getVersionName(myCon) + ")");
			connection.setUseCaches(false);

			connection.setDoInput(true);
			connection.setDoOutput(true);
			// Send request
			DataOutputStream wr = new DataOutputStream(
					connection.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();

			InputStream in = connection.getInputStream();
			String encodingType = connection.getContentEncoding();
			if (encodingType != null && encodingType.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
			return in;
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(
					Utility.getNoInternetErrorMessage(getApplicationContext()));
		} catch (IOException e) {
			throw new IOException(
					Utility.getNoInternetErrorMessage(getApplicationContext()));
		}

	}

	/**
	 * Runs getMd5 over the folder list given at construction off the UI thread, then calls
	 * onMd5TaskCompleted whatever the result.
	 */
	private class GetMd5Task extends AsyncTask<String, Void, String> {

		ArrayList<String> listPaths = null;

		GetMd5Task(ArrayList<String> listPath) {
			listPaths = listPath;
		}

		@Override
		protected String doInBackground(String... params) {
			String result = getMd5(listPaths);

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			onMd5TaskCompleted();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}

	/**
	 * Backup-all builds the device folder from getdeviceModel_deviceId plus Photos/ or Videos/ and
	 * the bucket name. New accounts browse that folder; other accounts reconcile the local MD5
	 * table with getMd5tree1, passing the local row count. Other launches browse the selected
	 * drive path. onPostExecute then builds the grid.
	 */
	private class GetMd5TreeTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Hides the activity field of the same name and holds the drive path captured at
		 * construction.
		 */
		private String strSelectedDrivePath;

		public GetMd5TreeTask(String strSelectedDrivePath) {
			this.strSelectedDrivePath = strSelectedDrivePath;
		}

		@Override
		protected Void doInBackground(Void... params) {

			if (strLaunchType.equalsIgnoreCase("backupall")) {
				String path = "/"
						+ Utility
								.getdeviceModel_deviceId(getApplicationContext())
						+ "/";
				if (strthumbType.equalsIgnoreCase("photo")) {
					path = path + "Photos/" + strBucketName;
				} else if (strthumbType.equalsIgnoreCase("video")) {
					path = path + "Videos/" + strBucketName;
				}
				if (Utility.isAccountCreatedNewely(getApplicationContext()))
					getSearchResultFromServer(getApplicationContext(), path);
				else {
					Cursor cur1 = Utility.get_files_commonpath(
							getApplicationContext(), path);
					int no_rows = 0;
					if (cur1 != null) {
						no_rows = cur1.getCount();
					}
					if (no_rows > 0) {

						getMd5tree1(path, getApplicationContext(),
								"" + no_rows, cur1);
					} else {
						getMd5tree1(path, getApplicationContext(),
								"" + 0, cur1);
					}
					// getMd5tree1 also closes this cursor on most paths; the try guards this
					// second close.
					if (cur1 != null) {
						try {
							cur1.close();
						} catch (Exception ex) {

						}
					}
				}

			} else {
				String path = strSelectedDrivePath;
				getSearchResultFromServer(getApplicationContext(), path);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			onMd5TaskCompleted();
			super.onPostExecute(result);
		}

	}

	/**
	 * mPauseWorkLock guards mPauseWork; worker threads read the flag, and setPauseWork writes it,
	 * only while holding the lock.
	 */
	private final Object mPauseWorkLock = new Object();
	protected boolean mPauseWork = false;
	/**
	 * When true, BitmapWorkerTask skips both the disk-cache lookup and decoding.
	 */
	private boolean mExitTasksEarly = false;
	private String strBucketName = "";
	private String strBucketPath = "";
	Boolean isSelectAll = null;
	/**
	 * Path map from the last successful browseFolder call, which getView checks for new accounts.
	 * It starts empty, so until a browse succeeds that check dims no cell.
	 */
	HashMapEntitiy oHashMapEntitiy2 = new HashMapEntitiy();
}
