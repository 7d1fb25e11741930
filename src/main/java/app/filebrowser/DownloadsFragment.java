/*
 * Shows pending downloads from the content provider and updates their progress bars live. A
 * CursorLoader queries rows whose status is started, fileinqueue or new, with started rows first,
 * and feeds them to DownloadListAdapter. When the loader returns no rows, the host activity is
 * finished. A receiver registered in onStart reads the path and progress extras from each
 * DOWNLOAD_PROGRESS broadcast and updates the visible row whose content description matches that
 * path. Cancelling from the adapter removes the scheduled task, the queue entry and the file.
 */
package app.filebrowser;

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
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.workmanager.FilesDownloadWorkManager;

import app.adapters.DownloadListAdapter;
import app.util.AppUtils;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import scheduler.TaskScheduler;

public class DownloadsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
												DownloadListAdapter.DownloadCancelListener {
	/**
	 * Application context, set in onCreateView before onStart registers the receiver, which uses
	 * it.
	 */
	private Context appContext;
	private DownloadListAdapter adapter;
	private RecyclerView recyclerView= null;
	private LinearLayoutManager layoutManager = null;
	private int progress = 0;
	private String currentPath = "";

	/**
	 * Only rows the layout manager has laid out are scanned, so off-screen rows miss updates. A
	 * bar only moves forward: at 40, a broadcast of 35 is ignored and 55 is applied, which also
	 * hides the wait text.
	 */
	protected BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				currentPath = intent.getStringExtra("path");
				progress = intent.getIntExtra("progress", 0);
				int i = 0;
				int count = layoutManager.getChildCount();
				while (i < count) {
					View view = layoutManager.getChildAt(i);
					if (view != null) {
						// A row with no content description throws here, and the catch below ends
						// the whole pass for that broadcast.
						String contentDescription = view.getContentDescription().toString();
						if (contentDescription.equalsIgnoreCase(currentPath)) {

							ProgressBar pro = (ProgressBar) view.findViewById(R.id.id_download_progress);
							TextView wait_txt = (TextView) view.findViewById(R.id.id_download_wait_txt);

							if (pro != null && progress >= pro.getProgress()) {
								pro.setVisibility(View.VISIBLE);
								pro.setProgress(progress);
								wait_txt.setVisibility(View.GONE);
							}
						}
					}
					i++;
				}
			} catch (Exception e) {
				// Errors while updating the progress views are ignored.
			}
		}
	};

	public DownloadsFragment() {
	}

	/**
	 * The scheduled task keyed by entryPath is cancelled first. For the running download, the
	 * entry is removed and the worker's cancel flag is set before the file is deleted; for others,
	 * the file is deleted first and then the entry.
	 */
	@Override
	public void onDownloadCancel(String entryPath, String idrivePath) {
		// Cancel the scheduled download
		TaskScheduler.getInstance(appContext).cancel(entryPath);

		if (AppUtils.isCurrentDownload(appContext, entryPath)) {
			AppUtils.removeDownloadEntry(appContext, entryPath);
			FilesDownloadWorkManager.setDownloadCancelled(true);
			AppUtils.removeDownloadFile(appContext, idrivePath);
		} else {
			AppUtils.removeDownloadFile(appContext, idrivePath);
			AppUtils.removeDownloadEntry(appContext, entryPath);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] downloadFileStatus = new String[]{"started",
				"fileinqueue",
				"new"};

		// For started rows the CASE yields the comparison result 1, and for others NULL; SQLite
		// sorts NULL lowest, so DESC puts started rows first.
		String orderBy = "case when downloadfilestatus="+DatabaseUtils.sqlEscapeString("started")+" " +
				"then downloadfilestatus="+DatabaseUtils.sqlEscapeString("started")+" "+
				"end DESC";

		return new CursorLoader(appContext, MyIDriveOnlineProvider.downloadInfoUri, null, "downloadfilestatus IN (?,?,?)", downloadFileStatus, orderBy);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// A null or empty result closes the whole screen instead of showing an empty list.
		if(data!=null&&data.getCount()>0) {
			adapter.swapCursor(data);
		} else {
			requireActivity().finish();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor so the loader can release it.
		adapter.swapCursor(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View viewLayout = inflater.inflate(R.layout.layout_downloads_list, container, false);

		appContext = requireActivity().getApplicationContext();
		requireActivity().setTitle(R.string.downloads_text);
		//init UI
		//Get RecyclerView
		recyclerView = (RecyclerView)viewLayout.findViewById(R.id.id_recyclerView);

		//use a linear layout manager
		layoutManager = new LinearLayoutManager(appContext);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());

		// specify an adapter
		adapter = new DownloadListAdapter(requireActivity(), null, this);
		recyclerView.setAdapter(adapter);
		// Loader id 15 lives on the activity's loader manager, not on this fragment's.
		requireActivity().getSupportLoaderManager().initLoader(15, null, this);

		return viewLayout;
	}

	@Override
	public void onDestroy() {
		try {
			// Pairs with the registration in onStart.
			AppUtils.unregisterReceiver(appContext, downloadReceiver);
			super.onDestroy();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		IntentFilter filterDownload = new IntentFilter("com.dordero.intent.action.idrive.DOWNLOAD_PROGRESS");
		AppUtils.registerReceiver(appContext, downloadReceiver, filterDownload);
	}
}
