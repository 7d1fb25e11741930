/*
 * Lists downloads whose status is started, fileinqueue or new, reading them from the download-info
 * table through a CursorLoader into a RecyclerView, and moves each visible row's progress bar as
 * local progress broadcasts arrive. onCreateView builds the list with an empty adapter and starts
 * the loader; onLoadFinished hands the cursor to the adapter, or closes the whole activity once no
 * matching rows remain. The receiver is registered in onStart and removed in onStop, so progress
 * is only drawn while the fragment is visible. cancelDownload stops the file's queued work and
 * then clears its download state through Utility helpers.
 */
package com.dordero.android.idriveonline.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkManager;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.adapters.DownloadsListAdapter;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.workmanager.FilesDownloadWorkManager;

public class DownloadsListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
		DownloadsListAdapter.CancelDownloadListener {

	private RecyclerView recyclerView = null;
	private LinearLayoutManager mLayoutManager = null;
	private DownloadsListAdapter downloadsListAdapter;
	private Context mContext;
	/**
	 * Last progress and path read from a broadcast; written by the receiver and used only inside
	 * it.
	 */
	private int progress=0;
	private String path = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.layout_downloads_list, container, false);
		FragmentActivity activity = getActivity();
		mContext = activity.getApplicationContext();
		getActivity().setTitle(R.string.downloads_text);
		recyclerView = (RecyclerView) rootView.findViewById(R.id.id_recyclerView);
		mLayoutManager = new LinearLayoutManager(mContext);
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		// The adapter starts with no cursor; rows appear only after onLoadFinished swaps one in.
		downloadsListAdapter = new DownloadsListAdapter(getActivity(), null, this);
		recyclerView.setAdapter(downloadsListAdapter);
		// The loader belongs to the activity's loader manager, so id 15 must not be used by
		// another loader of the same activity.
		getActivity().getSupportLoaderManager().initLoader(15, null, this);
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// register the downloads progressReceiver with LocalBroadcastManager
		LocalBroadcastManager.getInstance(mContext).registerReceiver(progressReceiver,
				new IntentFilter("com.dordero.intent.action.idrive.DOWNLOAD_PROGRESS"));
	}

	@Override
	public void onStop() {
		// Mirrors the registration in onStart.
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(progressReceiver);
		super.onStop();
	}

	protected BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {

				path = intent.getStringExtra("path");
				progress = intent.getIntExtra("progress", 0);
				// Only rows currently laid out are checked; a row scrolled off screen misses the
				// update and shows whatever the adapter binds for it.
				for (int i = 0,count = mLayoutManager.getChildCount(); i < count; i++) {
					View childView = mLayoutManager.getChildAt(i);
					if(childView!=null) {
						// A row is matched when its content description equals the broadcast path,
						// ignoring case, so rows must carry their file path there.
						if(childView.getContentDescription().toString().equalsIgnoreCase(path)) {
							ProgressBar progressBar = (ProgressBar)childView.findViewById(R.id.id_download_progress);
							TextView txtView = (TextView)childView.findViewById(R.id.id_download_wait_txt);
							if(progressBar!=null) {
								// Progress only moves forward: after 55, a late broadcast of 40 is
								// ignored, while 55 or more is shown and hides the waiting text.
								if (progress >= progressBar.getProgress()) {
									progressBar.setVisibility(View.VISIBLE);
									progressBar.setProgress(progress);
									txtView.setVisibility(View.GONE);
								}
							}
						}
					}
				}
			} catch (Exception e) {

			}
		}
	};

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		String[] args = new String[]{"started","fileinqueue","new"};
		// rows whose download has started are sorted first
		String sort = "case when downloadfilestatus="+ DatabaseUtils.sqlEscapeString("started") +
				" then downloadfilestatus="+ DatabaseUtils.sqlEscapeString("started") +" end DESC";
		// The three statuses fill the placeholders in order. The CASE gives 1 for started rows and
		// null for the rest, and SQLite sorts nulls last when descending.
		return new CursorLoader(mContext, MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE, null,"downloadfilestatus IN (?,?,?)", args, sort);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {

		if (cursor != null && cursor.getCount() > 0) {
			downloadsListAdapter.swapCursor(cursor);
		} else {
			// An empty or null result ends the activity, so the screen closes once the last listed
			// download leaves these three statuses.
			getActivity().finish();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Drops the adapter's cursor so the old one is not read after the loader releases it.
		downloadsListAdapter.swapCursor(null);
	}

	@Override
	public void onDestroy() {
		try {
			// A second unregister after the one in onStop.
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(progressReceiver);
			super.onDestroy();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void cancelDownload(String filePath,String uniqueName) {

		// The work is queued under the file path as its unique name, so this stops it whether or
		// not it has begun.
		WorkManager.getInstance(mContext).cancelUniqueWork(filePath);
		// For a started file the record is removed and the static cancel flag set before the
		// cancelled case is handled; otherwise the cancelled case is handled first, then the
		// record removed.
		if (Utility.isStatusStartedForRestore(mContext, filePath)) {
			Utility.removeFileFromDownload(mContext,filePath);
			FilesDownloadWorkManager.setCancelFlag(true);
			Utility.handleCancelledCase(mContext, uniqueName);
		} else {
			Utility.handleCancelledCase(mContext, uniqueName);
			Utility.removeFileFromDownload(mContext,filePath);
		}
	}
}
