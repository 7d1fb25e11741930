/*
 * Shows, as a vertical list, the upload-table rows of one category whose status is any of five
 * codes, newest id first. onCreateView reads the "category" argument, attaches an adapter that
 * starts with no cursor, and starts loader 101 on the activity's loader manager. onStart restarts
 * that loader, so the query runs again each time the fragment is started. onCreateLoader builds
 * the CursorLoader against the upload info content URI, and onLoadFinished hands each non-null
 * cursor to the adapter.
 */
package com.dordero.android.idriveonline.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.adapters.UploadedFragmentAdapter;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

public class UploadedFragment  extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private UploadedFragmentAdapter uploadedFragmentAdapter = null;
    private int category;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.uploadedfragment_layout,container,false);
        // getArguments() must be non-null here; a bundle without "category" yields 0.
        category = getArguments().getInt("category");
        RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter gets a null cursor, so the list stays empty until onLoadFinished swaps one
        // in.
        uploadedFragmentAdapter = new UploadedFragmentAdapter(getActivity(), null,category);
        recyclerView.setAdapter(uploadedFragmentAdapter);
        // The loader belongs to the activity, so id 101 must differ from other loaders there;
        // UploadingFragment uses 100.
        getActivity().getSupportLoaderManager().initLoader(101, null, this);
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // restartLoader drops the previous loader's data and runs the query again.
        getActivity().getSupportLoaderManager().restartLoader(101,null,this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int i, @Nullable Bundle bundle) {

        String selection = "uploadstatus IN (?,?,?,?,?) AND uploadfilemime = ?";
        // Values follow the placeholders in order: five status codes, then the category; category
        // 1 gives {"1","7","6","5","8","1"}.
        String[] selectionArgs = new String[]{String.valueOf(1),String.valueOf(7),String.valueOf(6),String.valueOf(5),String.valueOf(8),String.valueOf(category)};

        return new CursorLoader(getActivity(), MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE,null,
                selection,selectionArgs,"_id DESC");

    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // A null cursor is ignored and the adapter keeps showing its previous one.
        if(cursor != null){
            uploadedFragmentAdapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

    }
}
