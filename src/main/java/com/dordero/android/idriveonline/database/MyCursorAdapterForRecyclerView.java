/*
 * Adapts a database Cursor to a RecyclerView, so each adapter position maps to the cursor row at
 * the same index. The constructors and swapCursor keep three pieces of state in step: the cursor,
 * the mDataValid flag and the cached indexes of the "_id" and "_data" columns. getItemCount,
 * getItemId and onBindViewHolder read that state and move the one shared cursor before reading it,
 * so the cursor's position is whatever the last of these calls left. Filtering goes through a
 * lazily created MyCursorFilter that holds this adapter and gets its cursor from
 * runQueryOnBackgroundThread.
 */
package com.dordero.android.idriveonline.database;

import android.content.Context;
import android.database.Cursor;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

public abstract class MyCursorAdapterForRecyclerView<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements Filterable, MyCursorFilter.CursorFilterClient {
    /**
     * True only while mCursor is non-null; onBindViewHolder throws when it is false.
     */
    protected boolean mDataValid;
    private Context mContext;
    private Cursor mCursor;
    /**
     * Cached index of the "_id" column, or -1 when there is no cursor; getItemId reads row ids
     * from this column.
     */
    private int mRowIdColumn;
    private FilterQueryProvider mFilterQueryProvider;
    private MyCursorFilter mCursorFilter;
    /**
     * When true, onBindViewHolder leaves the cursor where it is instead of moving it to the bound
     * position.
     */
    private boolean isForheader = false;
    /**
     * Cached index of the "_data" column, or -1 when there is no cursor or the column is absent;
     * it is public so subclasses and callers can read it.
     */
    public   int mdataIdColumn;

    public MyCursorAdapterForRecyclerView(Context cont, Cursor cursor) {
        mContext = cont;
        mCursor = cursor;
        mDataValid = cursor != null;
        // getColumnIndex returns -1 rather than throwing when "_id" is missing, unlike the lookup
        // in swapCursor.
        mRowIdColumn = mDataValid ? mCursor.getColumnIndex("_id") : -1;
        mdataIdColumn =  mDataValid ? mCursor.getColumnIndex("_data") : -1;
    }
    /**
     * Same setup as the two-argument constructor, plus the header flag that changes how
     * onBindViewHolder positions the cursor.
     */
    public MyCursorAdapterForRecyclerView(Context cont, Cursor cursor,boolean forHeader) {
        mContext = cont;
        mCursor = cursor;
        mDataValid = cursor != null;
        mRowIdColumn = mDataValid ? mCursor.getColumnIndex("_id") : -1;
        mdataIdColumn =  mDataValid ? mCursor.getColumnIndex("_data") : -1;
        isForheader = forHeader;
    }
    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * A closed cursor reports zero items, so the list shows as empty instead of failing on
     * getCount.
     */
    public int getItemCount() {
        if (mDataValid && mCursor != null && !mCursor.isClosed()) {
            return mCursor.getCount();
        } else {
            return 0;
        }
    }

    /**
     * Moves the shared cursor to position and reads the cached "_id" column; it returns 0 when
     * there is no data or the move fails, for example when position is past the last row.
     */
    public long getItemId(int position) {
        if (mDataValid && mCursor != null ) {
            if (mCursor.moveToPosition(position)) {
                return mCursor.getLong(mRowIdColumn);
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }
    /**
     * Ignores the argument and always turns stable ids on, so RecyclerView relies on getItemId for
     * item identity.
     */
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(true);
    }
    public abstract void onBindViewHolder(VH viewHolder, Cursor cursor, int position);

    /**
     * Positions the cursor and then hands it to the abstract three-argument overload, which reads
     * the current row. It returns without binding when the cursor is closed or the move fails.
     */
    public void onBindViewHolder(VH holder, int position) {
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (mCursor.isClosed() ) {
            return;
        }
        // Header adapters bind without moving the cursor
        if (isForheader != true) {
            if (!mCursor.moveToPosition(position)) {
                return;
            }
        }
        onBindViewHolder(holder, mCursor,position);
    }



    /**
     * Unlike swapCursor, this closes the replaced cursor, so callers must not keep using the
     * cursor they passed in before.
     */
    public void changeCursor(Cursor cursor) {
        Cursor oldCursor = swapCursor(cursor);
        if (oldCursor != null) {
            oldCursor.close();
        }
    }
    public Cursor swapCursor(Cursor newCursor) {
        // Returning null here means changeCursor does not close the cursor that is still in use.
        if (newCursor == mCursor) {
            return null;
        }
        Cursor oldCursor = mCursor;
        mCursor = newCursor;
        if (newCursor != null) {
            // Throws IllegalArgumentException if the new cursor has no "_id" column, even though
            // the constructors accept one without it.
            mRowIdColumn = newCursor.getColumnIndexOrThrow("_id");
            mdataIdColumn = newCursor.getColumnIndex("_data");
            mDataValid = true;
            notifyDataSetChanged();
        } else {
            mRowIdColumn = -1;
            mdataIdColumn = -1;
            mDataValid = false;
            notifyDataSetChanged();
        }
        // The old cursor is handed back open; closing it is left to the caller.
        return oldCursor;
    }
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {

        if (mFilterQueryProvider != null) {
            return mFilterQueryProvider.runQuery(constraint);
        }
        // With no provider set, the current cursor is returned unfiltered for any constraint.
        return mCursor;
    }
    public Filter getFilter() {
        // Created on first use and then reused, so every caller gets the same filter bound to this
        // adapter.
        if (mCursorFilter == null) {
            mCursorFilter = new MyCursorFilter(this);
        }
        return mCursorFilter;
    }
    public CharSequence convertToString(Cursor cursor) {

        // Returns the cursor object's own toString text, not a column value; null gives an empty
        // string.
        return cursor == null ? "" : cursor.toString();
    }
    public FilterQueryProvider getFilterQueryProvider() {
        return mFilterQueryProvider;
    }
    public void setFilterQueryProvider(FilterQueryProvider filterQueryProvider) {
        mFilterQueryProvider = filterQueryProvider;
    }
}
