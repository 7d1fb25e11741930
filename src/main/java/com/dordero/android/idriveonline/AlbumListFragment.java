/*
 * Lists the device's photo or video albums with the number of items in each, and reports the album
 * the user taps to its host activity. onCreateView builds the list and starts ImageBucketTask,
 * whose background step queries the MediaStore and counts rows per bucket name into a fresh
 * tableData list. When the task ends, onTaskCompleted hides the progress bar and runs returnRes on
 * the UI thread, which copies tableData into the adapter. The host must implement
 * OnItemSelectedListener, which onAttach checks, and the display type comes from the arguments set
 * by getInstance.
 */
package com.dordero.android.idriveonline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.dordero.android.idriveonline.util.AlbumListAdapter;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.BucketItem;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class AlbumListFragment extends SherlockFragment {

	private View oView = null;
	public ListView listView = null;

	private TextView textMiddle = null;
	private AlbumListAdapter myListAdapter = null;
	private ProgressBar barProgress = null;
	private ArrayList<BucketItem> tableData = null;
	private ImageBucketTask bucketTask = null;
	private String strDisplayType = "";
	public boolean mDualFragments = false;

	/**
	 * Reads the BucketItem at the tapped row and passes only its bucket name to the host.
	 */
	final AdapterView.OnItemClickListener myClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {

			BucketItem tempInfo = (BucketItem) listView
					.getItemAtPosition(arg2);

			mListener.onItemSelected(tempInfo.getBucketName());
		}
	};
	OnItemSelectedListener mListener;

	public interface OnItemSelectedListener {
		public void onItemSelected(String strBucketName);
	}

	/**
	 * Appends each scanned item to the adapter; when the scan produced nothing, the adapter is
	 * left untouched and the list stays empty.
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


	/**
	 * Callers must pass a bundle holding "displaytype", because onCreateView reads the arguments
	 * without a null check.
	 */
	public static AlbumListFragment getInstance(Bundle args) {
		AlbumListFragment f = new AlbumListFragment();
		f.setArguments(args);
		return f;
	}

	 @Override
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         
     }

	 @Override
	 public void onResume() {
		 super.onResume();
	 }

	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {

		
		 // Only "video" and "photo", in any letter case, start a scan; any other value leaves
		 // tableData as the empty list created below.
		 strDisplayType = getArguments().getString("displaytype");
		
		 tableData = new ArrayList<BucketItem>();
		
		 oView = inflater.inflate(R.layout.photo_thumb_list, container, false);

		 textMiddle = (TextView) oView.findViewById(R.id.textRowMessage);
		 barProgress = (ProgressBar) oView.findViewById(R.id.progressBar);

		 getSherlockActivity().getSupportActionBar().setTitle(
		 R.string.photo_albums);
		 getActivity().getIntent().getExtras();

		 listView = (ListView) oView.findViewById(R.id.listOfForms);
		 listView.setOnItemClickListener(myClickListener);
		 myListAdapter = new AlbumListAdapter(getActivity(), 0, tableData);

		 listView.setAdapter(myListAdapter);

		 // The task holds this fragment so it can call onTaskCompleted once the background scan
		 // returns.
		 bucketTask = new ImageBucketTask(this);

		 if (android.os.Build.VERSION.SDK_INT >= 14) {
			 bucketTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					 new Uri[] {});

		 } else {
			 bucketTask.execute(new Uri[] {});
		 }

		 return oView;
	 }

	 @Override
	 public void onAttach(Activity activity) {
		 super.onAttach(activity);

		 // This makes sure that the container activity has implemented
		 // the callback interface. If not, it throws an exception
		 try {
			 // onAttach runs before onCreateView, so the click listener has a host to report to by
			 // the time the list exists.
			 mListener = (OnItemSelectedListener) activity;
		 } catch (ClassCastException e) {
			 throw new ClassCastException(activity.toString()
					 + " must implement OnItemSelectedListener");
		 }
	 }

	 private void onTaskCompleted() {
		
		// The progress bar and message are updated even when the fragment is no longer attached;
		// only filling the list needs the activity.
		barProgress.setVisibility(View.GONE);
		
		textMiddle.setText("");

		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(returnRes);
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	private String getImageBucketNamesFromGallery() {

		// The shared bucket list is null while the scan runs and is set to this scan's result at
		// the end, even when the scan throws.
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

			cursor = getActivity().getContentResolver().query(images,
					projection, // Which columns to return
					"", // Return all rows
					null, "");

			Hashtable<String, Integer> tabHashtable = new Hashtable<String, Integer>();

			// Replaced on every scan; items are appended only after all rows are counted, so an
			// error in the middle of the loop publishes an empty list.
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

						// Everything under the DCIM folder is grouped as the camera album
						if (DCIMPath.indexOf("/DCIM/") != -1) {
							tempBucketName = "Camera";
						}

						// Counts rows per final name; for example, two rows in "Screenshots" and
						// two files under /DCIM/ subfolders give the entries ("Screenshots", "2")
						// and ("Camera", "2").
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
				// Hashtable enumeration has no fixed order, so the albums appear in no particular
				// order; each count is stored as a decimal string.
				while (names.hasMoreElements()) {
					tempBucketName = names.nextElement();
					tableData.add(new BucketItem(tempBucketName, ""
							+ String.valueOf(tabHashtable.get(tempBucketName))));
				}
			}

			cursor.close();
		} catch (Exception e) {
			// Errors end the scan without being rethrown; the method returns "SUCCESS" either way,
			// and the task ignores that value.
			e.getStackTrace();
		} finally {
			// Closes the cursor also when the query or the loop throws.
			if (cursor != null) {
				cursor.close();
			}
		}

		ArrayListContainer.setBucketNames(tableData);
		return "SUCCESS";
	}


	@SuppressLint({ "InlinedApi", "NewApi" })
	private String getVideoBucketNamesFromGallery() {

		// Same flow as the image scan, but over the video table and without the camera-folder
		// merge; it reads no file path column.
		ArrayListContainer.setBucketNames(null);
		String[] projection = null;
		Cursor cursor = null;
		try {
			projection = new String[] { MediaStore.Video.VideoColumns._ID,
					MediaStore.Video.VideoColumns.BUCKET_ID,
					MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
					MediaStore.Video.VideoColumns.DATE_TAKEN, };

			Uri video = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			cursor = getActivity().getContentResolver().query(video,
					projection, // Which columns to return
					"", // Return all rows
					null, "");

			Hashtable<String, Integer> tabHashtable = new Hashtable<String, Integer>();

			tableData = new ArrayList<BucketItem>();
			if (cursor != null && cursor.getCount() > 0) {

				if (cursor.moveToFirst()) {
					String tempBucketName;
					String tempUri;
					String bucketId;

					int bucketColumn = cursor
							.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);

					int dateColumn = cursor
							.getColumnIndex(MediaStore.Video.VideoColumns.DATE_TAKEN);

					int bucketIdColumn = cursor
							.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_ID);

					do {

						tempBucketName = cursor.getString(bucketColumn);
						tempUri = cursor.getString(dateColumn);
						bucketId = cursor.getString(bucketIdColumn);

						// Rows without a bucket name are skipped, since Hashtable rejects null
						// keys; continue in a do-while still evaluates moveToNext, so the cursor
						// advances.
						if (tempBucketName == null) {
							continue;
						}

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
	 * Shows the progress bar and loading text in onPreExecute, picks the scan by display type in
	 * doInBackground, and hands completion back to the fragment in onPostExecute.
	 */
	private class ImageBucketTask extends AsyncTask<Uri, Void, String> {

		private AlbumListFragment activity;

		private ImageBucketTask(AlbumListFragment activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {

			barProgress.setVisibility(View.VISIBLE);
			textMiddle.setText(R.string.loading_albums);
		}

		@Override
		protected String doInBackground(Uri... theUri) {

			if (strDisplayType.equalsIgnoreCase("video")) {
				getVideoBucketNamesFromGallery();
			} else if (strDisplayType.equalsIgnoreCase("photo")) {
				getImageBucketNamesFromGallery();
			}

			// The scan result is read from tableData, not from this return value, which is always
			// null.
			return null;
		}

		@Override
		protected void onPostExecute(String strResult) {

			notifyActivityTaskCompleted();
		}

		private void notifyActivityTaskCompleted() {

			if (null != activity) {
				activity.onTaskCompleted();
			}
		}
	}
}
