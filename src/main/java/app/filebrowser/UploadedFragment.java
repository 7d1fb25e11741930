/*
 * Lists the upload records for one category, newest first, in a RecyclerView through
 * UploadQueueAdapter. A CursorLoader queries the provider's upload table for a fixed set of five
 * status values. The loader is created in onCreateView and restarted in every onStart, so the
 * query runs again each time the fragment becomes visible.
 */
package app.filebrowser;

import app.adapters.UploadQueueAdapter;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

public class UploadedFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private UploadQueueAdapter adapter = null;
    /**
     * Identifies this loader within the fragment's own LoaderManager.
     */
    private static final int LOADER_ID = 101;
    private int category;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.uploadedfragment_layout, container, false);
        Bundle b = getArguments();
        // The fragment's arguments are required, because getArguments returns null without them
        // and this line then throws; a missing key yields category 0.
        category = b.getInt("category");
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        // use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(requireActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        // The adapter starts without a cursor and gets its data in onLoadFinished.
        adapter = new UploadQueueAdapter(requireActivity(), null, category);
        recyclerView.setAdapter(adapter);
        LoaderManager.getInstance(this).initLoader(LOADER_ID, null, this);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        LoaderManager.getInstance(this).restartLoader(LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Matches five fixed status values bound as parameters, plus a mime column equal to the
        // category, and sorts by descending _id so the newest rows come first.
        String selection = "uploadstatus IN (?,?,?,?," +
                "?) AND uploadfilemime = ?";
        String[] selectionArgs = {String.valueOf(1),
                String.valueOf(7),
                String.valueOf(6),
                String.valueOf(5),
                String.valueOf(8),
                String.valueOf(category)};
        return new CursorLoader(requireActivity(),
                MyIDriveOnlineProvider.uploadInfoUri, null,
                selection, selectionArgs, "_id DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null result is ignored, and the adapter keeps its previous cursor.
        if (data != null) {
            adapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
