package com.dordero.android.idriveonline.adapters;

import android.content.Context;
import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.adapters.SectionCursorAdapter;

/**
 * The cursor adapter with section header rows (app.adapters.SectionCursorAdapter) under the names
 * the gallery, thumbnail and timeline adapters use: they return the adapter positions of the
 * headers from createHeadersForCursor and bind rows and headers in
 * onBindViewHolder(holder, cursor, position, isHeader).
 */
public abstract class SectionedCursorAdapter<VH extends RecyclerView.ViewHolder> extends SectionCursorAdapter<VH> {

    public SectionedCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    // Called with the cursor on its first row
    protected abstract List<Integer> createHeadersForCursor(Cursor cursor);

    protected abstract void onBindViewHolder(VH holder, Cursor cursor, int position, boolean isHeader);

    @Override
    protected List<Integer> computeSections(Cursor newCursor, boolean sameCount) {
        return createHeadersForCursor(newCursor);
    }

    @Override
    protected void bindViewHolder(VH holder, Cursor cursor, int position, boolean isHeader) {
        onBindViewHolder(holder, cursor, position, isHeader);
    }

    public int getCursorPositionForPosition(int position) {
        return toCursorPosition(position);
    }

    /**
     * Cursor row of the first item of the section that holds the adapter position, the row its
     * header is bound with.
     */
    public int getHeaderPositionForPosition(int position) {
        for (int p = position; p >= 0; p--) {
            if (isHeaderPosition(p)) {
                return toCursorPosition(p + 1);
            }
        }
        return toCursorPosition(position);
    }
}
