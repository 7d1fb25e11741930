/*
 * Lists photo albums or music albums on the device with the number of items in each, and opens the
 * chosen one in LoadImagesFromSDCardActivity. onCreate reads the drive path, drive name, display
 * type and launch source from the intent, sets the header, wires the list and starts
 * ImageBucketTask. The task's background step scans the MediaStore images or audio table into a
 * fresh tableData list. onTaskCompleted then copies that list into the adapter through returnRes
 * and shows a no-items message when it is empty. Choosing an album forwards all four extras plus
 * the bucket name and closes this screen.
 */
package com.dordero.android.idriveonline;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Window;
import com.dordero.android.idriveonline.upload.LoadImagesFromSDCardActivity;
import com.dordero.android.idriveonline.util.AlbumListAdapter;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.BucketItem;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Shows the list of photo or music albums along with the count of items
 * under each album.
 *****/

public class AlbumMusicListActivity extends IDriveActivity {

	private String strSelectedDrivePath = "";
	private String strSelectedDriveName = "";
	private String strDisplayType = "";
	/**
	 * Only forwarded to the next screen as "launchedFrom".
	 */
	private String strLaunchType = "";

	public ListView listView = null;

	private TextView textMiddle = null;
	private TextView textHeader = null;
	private AlbumListAdapter myListAdapter = null;
	private ProgressBar barProgress = null;
	private ArrayList<BucketItem> tableData = null;
	private ImageBucketTask bucketTask = null;

	/**
	 * Taps go straight to onItemSelected with the bucket name of the tapped row.
	 */
	final AdapterView.OnItemClickListener myClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {

			BucketItem tempInfo = (BucketItem) listView
					.getItemAtPosition(arg2);

			onItemSelected(tempInfo.getBucketName());
		}
	};

	public void onItemSelected(String strBucketName) {
		movetoPagerViewForTablet(strBucketName);
	}

	/**
	 * Appends the scanned items to the adapter; with no items the adapter is left as is.
	 */
	private Runnable returnRes = new Runnable() {

		public void run() {
			if (tableData != null && tableData.size() > 0) {
				myListAdapter.notifyDataSetChanged();
				for (int i = 0; i < tableData.size(); i++) {
					myListAdapter.add(tableData.get(i));
				}
				myListAdapter.notifyDataSetChanged();
			}
		}
	};

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this.getClass().getName());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photo_thumb_list);

		Bundle bundleObj = getIntent().getExtras();
		if (bundleObj != null) {
			strSelectedDrivePath = bundleObj.getString("drivepath");
			strSelectedDriveName = bundleObj.getString("drivename");
			strDisplayType = bundleObj.getString("displaytype");
			strLaunchType = bundleObj.getString("launchedFrom");
		}

		tableData = new ArrayList<BucketItem>();

		textMiddle = (TextView) findViewById(R.id.textRowMessage);
		barProgress = (ProgressBar) findViewById(R.id.progressBar);
		listView = (ListView) findViewById(R.id.listOfForms);
		textHeader = (TextView) findViewById(R.id.listHeaderText);

		// Any display type containing "photo" gets the photos header; every other value, including
		// "audio", gets the music header.
		if (strDisplayType.contains("photo")) {
			textHeader.setText(R.string.tabPhotos);
		} else {
			textHeader.setText(R.string.tabMusic);
		}

		listView.setOnItemClickListener(myClickListener);
		myListAdapter = new AlbumListAdapter(this, 0,
				tableData);

		listView.setAdapter(myListAdapter);

		// The task keeps this activity and calls back into onTaskCompleted once the scan returns.
		bucketTask = new ImageBucketTask(this);

		if (android.os.Build.VERSION.SDK_INT >= 14) {
			bucketTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new Uri[] {});

		} else {
			bucketTask.execute(new Uri[] {});
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		boolean flag = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back closes this screen and reports the key as consumed; other keys return the
			// superclass result.
			finish();
			flag = true;
			break;

		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}

		return flag;

	}

	/**
	 * Move to album content screen
	 * 
	 * @param strBucketName
	 */
	private void movetoPagerViewForTablet(String strBucketName) {
		Intent results = new Intent(this, LoadImagesFromSDCardActivity.class);
		results.putExtra("bucketname", strBucketName);
		results.putExtra("drivepath", strSelectedDrivePath);
		results.putExtra("drivename", strSelectedDriveName);
		results.putExtra("displaytype", strDisplayType);
		results.putExtra("launchedFrom", strLaunchType);
		startActivity(results);
		// Finishing here removes the album list from the back stack, so going back from the next
		// screen skips it.
		finish();
	}

	private void onTaskCompleted() {
		
		barProgress.setVisibility(View.GONE);
		
		textMiddle.setText("");
		// The empty check below reads tableData directly, so it does not depend on when returnRes
		// runs.
		runOnUiThread(returnRes);
		
		// Example: display type "audio" on a device with no music rows leaves tableData empty, so
		// the no-audio message replaces the cleared text. A display type that is neither "audio"
		// nor "photo" skips the scan and also lands here, with the empty list from onCreate.
		if (tableData == null || tableData.size() <= 0) {
			if (strDisplayType.contains("photo")) {
				textMiddle.setText(R.string.tabSetNoPhoto);
			} else {
				textMiddle.setText(R.string.tabSetNoAudio);
			}
		}

	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	private String getImageBucketNamesFromGallery() {

		// The shared bucket list is null during the scan and is set to this scan's result at the
		// end, even when the scan throws.
		ArrayListContainer.setBucketNames(null);
		String[] projection = null;
		Cursor cursor = null;
		try {
			projection = new String[] { MediaStore.Images.ImageColumns._ID,
					MediaStore.Images.ImageColumns.BUCKET_ID,
					MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
					MediaStore.Images.ImageColumns.DATE_TAKEN,
					MediaStore.Images.ImageColumns.DATA };

			Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

			cursor = getContentResolver().query(images,
					projection, // Which columns to return
					"", // Return all rows
					null, "");

			// Rows without a bucket name are skipped, since the Hashtable does not accept null
			// keys.
			Hashtable<String, Integer> tabHashtable = new Hashtable<String, Integer>();

			// Replaced on every scan and filled only after all rows are counted, so an error in
			// the middle of the loop publishes an empty list.
			tableData = new ArrayList<BucketItem>();
			if (cursor != null && cursor.getCount() > 0) {

				if (cursor.moveToFirst()) {
					String tempBucketName;
					String tempUri;
					String bucketId;
					String DCIMPath;

					int bucketColumn = cursor
							.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

					int dateColumn = cursor
							.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);

					int bucketIdColumn = cursor
							.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);

					int pathColumn = cursor
							.getColumnIndex(MediaStore.Images.ImageColumns.DATA);

					do {

						tempBucketName = cursor.getString(bucketColumn);
						tempUri = cursor.getString(dateColumn);
						bucketId = cursor.getString(bucketIdColumn);
						DCIMPath = cursor.getString(pathColumn);

						// continue in a do-while jumps to the moveToNext condition, so a skipped
						// row still advances the cursor.
						if (tempBucketName == null) {
							continue;
						}

						// Each photo counts under its own bucket name; for example, buckets
						// "Camera", "Camera" and "Download" give the entries ("Camera", "2") and
						// ("Download", "1").
						if (tabHashtable.containsKey(tempBucketName)) {
							int count = tabHashtable.get(tempBucketName);
							tabHashtable.put(tempBucketName, count + 1);
						} else {
							tabHashtable.put(tempBucketName, 1);
						}

					} while (cursor.moveToNext());
				}

				String tempBucketName = "";

				Enumeration<String> names;
				names = tabHashtable.keys();
				// Hashtable enumeration order is unspecified, so album order in the list is too;
				// counts become decimal strings.
				while (names.hasMoreElements()) {
					tempBucketName = names.nextElement();
					tableData.add(new BucketItem(tempBucketName, ""
							+ String.valueOf(tabHashtable.get(tempBucketName))));
				}
			}

			cursor.close();
		} catch (Exception e) {
			e.getStackTrace();
		} finally {
			// Closes the cursor also when the query or the loop throws; errors are not rethrown,
			// and "SUCCESS" is returned either way.
			if (cursor != null) {
				cursor.close();
			}
		}

		ArrayListContainer.setBucketNames(tableData);
		return "SUCCESS";
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	private String getAudioBucketNamesFromGallery() {

		// Same flow as the photo scan, but over the audio table, with the album title taking the
		// place of the bucket name.
		ArrayListContainer.setBucketNames(null);
		String[] projection = null;
		Cursor cursor = null;
		try {
			projection = new String[] { MediaStore.Audio.Media._ID,
					MediaStore.Audio.Media.ALBUM_ID,
					MediaStore.Audio.Media.ALBUM };

			Uri audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			cursor = getContentResolver().query(audio,
					projection, // Which columns to return
					"", // Return all rows
					null, "");

			Hashtable<String, Integer> tabHashtable = new Hashtable<String, Integer>();

			tableData = new ArrayList<BucketItem>();
			if (cursor != null && cursor.getCount() > 0) {

				if (cursor.moveToFirst()) {
					String tempBucketName;
					String albumId;

					int bucketColumn = cursor
							.getColumnIndex(MediaStore.Audio.Media.ALBUM);

					int bucketIdColumn = cursor
							.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);

					do {

						tempBucketName = cursor.getString(bucketColumn);
						albumId = cursor.getString(bucketIdColumn);

						if (tempBucketName == null) {
							continue;
						}

						// Groups tracks by album title only, so albums that share a title but
						// differ in ALBUM_ID merge; for example, "Greatest Hits" with 10 tracks
						// from one artist and 12 from another gives ("Greatest Hits", "22").
						if (tabHashtable.containsKey(tempBucketName)) {
							int count = tabHashtable.get(tempBucketName);
							tabHashtable.put(tempBucketName, count + 1);
						} else {
							tabHashtable.put(tempBucketName, 1);
						}

					} while (cursor.moveToNext());
				}

				String tempBucketName = "";

				Enumeration<String> names;
				names = tabHashtable.keys();
				while (names.hasMoreElements()) {
					tempBucketName = names.nextElement();
					tableData.add(new BucketItem(tempBucketName, ""
							+ String.valueOf(tabHashtable.get(tempBucketName))));
				}
			}

			cursor.close();
		} catch (Exception e) {
			e.getStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		ArrayListContainer.setBucketNames(tableData);
		return "SUCCESS";
	}

	/**
	 * Shows the progress bar and loading text in onPreExecute, chooses the audio or photo scan by
	 * display type in doInBackground, and reports back in onPostExecute; the result string is
	 * always null and unused.
	 */
	private class ImageBucketTask extends AsyncTask<Uri, Void, String> {

		private AlbumMusicListActivity activity;

		private ImageBucketTask(AlbumMusicListActivity albumMusicListActivity) {
			this.activity = albumMusicListActivity;
		}

		@Override
		protected void onPreExecute() {

			barProgress.setVisibility(View.VISIBLE);
			textMiddle.setText(R.string.loading_albums);
		}

		@Override
		protected String doInBackground(Uri... theUri) {

			if (strDisplayType.equalsIgnoreCase("audio")) {
				getAudioBucketNamesFromGallery();
			} else if (strDisplayType.equalsIgnoreCase("photo")) {
				getImageBucketNamesFromGallery();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String strResult) {

			notifyActivityTaskCompleted();
		}

		private void notifyActivityTaskCompleted() {

			if (null != activity) {
				// The field only guards the call; the call itself goes to the enclosing activity,
				// which is the same instance passed in from onCreate.
				AlbumMusicListActivity.this.onTaskCompleted();
			}
		}
	}
}
