/*
 * Shows a list of upload records that a cursor loader reads from the upload-info database,
 * filtered by the backup type in the hosting activity's intent. onAttach stores the activity, and
 * onCreate reads drivepath, drivename and backuptype from the intent extras. onCreateView builds
 * the views and an empty CompletedUploadAdapter, then starts loader 1. onCreateLoader builds the
 * query and keeps the loader in cursorLoader, and onLoadFinished hands each result cursor to the
 * adapter and toggles the loading and no-files labels. A broadcast receiver and onResume both call
 * forceLoad on that loader, so the list is reread when an upload reports an end state or the
 * screen comes back.
 */
package app.upload3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import app.cursor.QueryCursorLoader;

import util.AppUtils;
import app.util.UploadInfoDB;

import com.dordero.android.idriveonline.R;
import androidx.loader.content.Loader;

public class UploadCompletedFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private CompletedUploadAdapter adapter = null;

    QueryCursorLoader pendingLoader = null;
    private QueryCursorLoader cursorLoader = null;
    boolean loaded = false;
    FragmentActivity activity = null;
    String drivePath = null;
    private String backupType = null;
    String driveName = null;
    TextView noFilesText;
    String completedQuery = "SELECT * FROM uploadinfo WHERE uploadstatus=0";

    String queueQuery = "SELECT * FROM uploadinfo WHERE uploadstatus=1 ORDER BY uploadfilename COLLATE NOCASE";
    ListView listView;
    TextView loadingText;
    ProgressDialog progressDialog = null;


    public static UploadCompletedFragment newInstance(Bundle bundle) {
        UploadCompletedFragment fragment = new UploadCompletedFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Registered in onCreateView and unregistered in onDestroy. It reads the "progress" extra,
     * which defaults to 0, and only a value of 100 or -1 triggers a reload.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final Integer
                    progress = intent.getIntExtra("progress", 0);

            // cursorLoader is assigned in onCreateLoader; if a reload runs before that, the
            // exception is caught and printed below.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (progress == 100 || progress == -1) {

                           cursorLoader.forceLoad();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Runs for each new cursor from the loader. The loading label is hidden; a non-empty result
     * hides the no-files label and an empty one shows it. In both cases the adapter receives the
     * cursor through changeCursor and is notified that the data changed.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {

            loadingText.setVisibility(View.INVISIBLE);
            int cnt = data.getCount();

            if (cnt > 0) {
                noFilesText.setVisibility(View.INVISIBLE);
                // A new adapter is built only if none exists; the cursor is still handed over
                // through changeCursor below.
                if (adapter == null) {

                    adapter = new CompletedUploadAdapter(activity.getApplicationContext(), data);

                    listView.setAdapter(adapter);

                }

                adapter.changeCursor(data);
            }
            //no files available
            else {

                // The adapter still receives an empty cursor, so stale rows disappear. The adapter
                // exists here because onCreateView creates it before it starts the loader.
                noFilesText.setVisibility(View.VISIBLE);
                adapter.changeCursor(data);
                listView.setAdapter(adapter);

            }
            adapter.notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the activity before onCreate, which reads its intent, and before onCreateView and the
     * loader callbacks, which use it for contexts and for the loader manager.
     */
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        this.activity = (FragmentActivity) activity;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Extras are optional; without them drivePath, driveName and backupType stay null, and a
        // null backupType selects rows with no MIME value in onCreateLoader.
        Intent intent = activity.getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {

            drivePath = extras.getString("drivepath");
            driveName = extras.getString("drivename");
        }

        if (extras != null) {
            backupType = extras.getString("backuptype");
        }


    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.upload_completed, null);
        listView = (ListView) root.findViewById(R.id.uploadcompleted_listview);
        noFilesText = (TextView) root.findViewById(R.id.no_files);
        loadingText = (TextView) root.findViewById(R.id.loading_files);
        requireActivity().invalidateOptionsMenu();

        // An adapter with no cursor is set up front so that onLoadFinished can call changeCursor
        // on it, even when the first result is empty.
        adapter = new CompletedUploadAdapter(activity.getApplicationContext(), null);
        listView.setAdapter(adapter);

        // Started only after the views are found, because onCreateLoader shows loadingText and
        // onLoadFinished uses the list and both labels.
        activity.getSupportLoaderManager().initLoader(1, null, this);
        AppUtils.registerReceiver(activity, progressReceiver, new IntentFilter(
                "com.dordero.android.idriveonline.upload.MyUploadQueue"));

        return root;
    }

    @Override
    public void onDestroy() {

        try {
            if (progressReceiver != null) {
                // Pairs with the registration in onCreateView; any exception here, including one
                // from super.onDestroy, is caught and printed.
                AppUtils.unregisterReceiver(activity, progressReceiver);
            }

            super.onDestroy();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // cursorLoader is null until onCreateLoader has run, so the first resume relies on the
        // load that initLoader starts.
        if (cursorLoader != null) {
            cursorLoader.forceLoad();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        UploadInfoDB dbObj = new UploadInfoDB(activity.getApplicationContext());

        loadingText.setVisibility(View.VISIBLE);
        String uploadCompleteClause = "uploadstatus =1";

        String backupTypeClause;
        String[] selectionArgs;
        // A MIME filter needs a bound argument; with no backup type the clause uses IS NULL,
        // because an SQL comparison with NULL matches no rows. For example, backupType X gives
        // "uploadstatus =1 AND uploadfilemime = ?" with args {X}, while null gives "uploadstatus
        // =1 AND uploadfilemime IS NULL" with no args.
        if (backupType != null) {
            backupTypeClause = "uploadfilemime = ?";
            selectionArgs = new String[]{backupType};
        } else {
            backupTypeClause = "uploadfilemime IS NULL";
            selectionArgs = null;
        }
        String selectClause =
                uploadCompleteClause + " AND " + backupTypeClause;

        // Rows are sorted by isphoto ascending, then by _id descending, so the highest _id comes
        // first within each isphoto group.
        cursorLoader = new QueryCursorLoader(activity.getApplicationContext(), dbObj, "", null, selectClause, selectionArgs,
                "isphoto,_id DESC");


        return cursorLoader;
    }

}
