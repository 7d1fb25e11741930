/*
 * Maps between RecyclerView adapter positions and cursor rows once header positions are inserted.
 * Header positions are recomputed by the subclass before the new cursor is installed, when the
 * cursor is given, swapped or changed. The item count is the cursor rows plus the header count. A
 * row's cursor position is its adapter position minus the number of headers at or before it.
 * Headers get ids counted down from Long.MAX_VALUE by their index.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.cursor.CursorRecyclerAdapter;

/**
 * A cursor adapter for a RecyclerView that inserts section header rows.
 * <p>
 * Subclasses return the adapter positions of the headers from [computeSections];
 * every other adapter position is mapped back to a cursor row by skipping the
 * headers in front of it. Rows and headers are bound through [bindViewHolder].
 */
public abstract class SectionCursorAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter<VH> {

    /**
     * Header positions in adapter coordinates, headers included; findSectionIndex relies on them
     * being in ascending order.
     */
    List<Integer> sectionStarts;
    Context context;
    public SectionCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor, true);
        try {
            this.context = context;
            // Starts as an empty list so that lookups and getItemCount work even when the first
            // cursor is null or empty.
            if (sectionStarts == null) sectionStarts = new ArrayList<>();
            updateSections(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Returns the adapter positions at which section headers are shown
    protected abstract List<Integer> computeSections(Cursor newCursor, boolean sameCount);

    private long headerStableId(int sectionStart) {
        // With headers at [0, 4], the ids are Long.MAX_VALUE and Long.MAX_VALUE-1, which stay
        // apart from row ids as long as those remain small.
        return Long.MAX_VALUE - sectionStarts.indexOf(sectionStart);
    }

    private void loadSections(Cursor newCursor, boolean sameCount) {
        try {
            // The subclass starts reading from the first row, and the cursor is moved back to the
            // first row afterwards instead of being left where the computation stopped.
            newCursor.moveToFirst();
            sectionStarts = computeSections(newCursor, sameCount);
            newCursor.moveToFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean updateSections(Cursor newCursor) {
        try {
            // A null or empty cursor leaves the previous header positions in place.
            if (newCursor != null && newCursor.getCount() > 0) {
                // This runs before the swap, so getCursor() is still the old cursor and sameCount
                // compares old and new row counts.
                loadSections(newCursor, getCursor() != null && getCursor().getCount() == newCursor.getCount());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        updateSections(newCursor);
        // Unlike changeCursor, the previous cursor is handed back open, and closing it is up to
        // the caller.
        return super.swapCursor(newCursor);
    }

    public int toCursorPosition(int adapterPosition) {
        // With headers at [0, 3], position 5 finds section index 1 and maps to 5-2=3, while
        // position 1 maps to 0. When no header lies at or before the position, the index is -1 and
        // the position is returned unchanged.
        return adapterPosition - (findSectionIndex(adapterPosition) + 1);
    }

    @SuppressWarnings("WeakerAccess")
    int findSectionIndex(int viewPosition) {
        try {
            // Scanning from the end returns the last header at or before the position, which is
            // the nearest one when the list is ascending.
            for (int i = sectionStarts.size() - 1; i >= 0; i--) {
                if (sectionStarts.get(i) <= viewPosition)
                    return i;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public boolean isHeaderPosition(int viewPosition) {
        try {
            // A linear search of the list, run for every id, view type and bind request.
            return sectionStarts != null && sectionStarts.contains(viewPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void changeCursor(Cursor cursor) {
        updateSections(cursor);
        // Sections are recomputed first, then the previous cursor is closed after the swap.
        Cursor old = super.swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    @Override
    public int getItemCount() {
        int count = super.getItemCount();
        // When there are no cursor rows the count is 0, even if stale header positions remain.
        if (count == 0) return count;
        try {
            int sections = sectionStarts == null ? 0 : sectionStarts.size();
            return count + sections;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    @Override
    public long getItemId(int viewPosition) {
        if (isHeaderPosition(viewPosition)) {
            return headerStableId(viewPosition);
        }
        return super.getItemId(toCursorPosition(viewPosition));
    }

    @Override
    public int getItemViewType(int position) {
        // Headers are view type 0 and rows are view type 1.
        return isHeaderPosition(position) ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(final VH viewHolder, Cursor cursor, final int position) {

        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }

        // For a header, position+1 maps to the section's first row: with headers at [0, 3], header
        // 3 maps to 4-2=2. If that move fails, the header falls through and is handled like an
        // ordinary row below.
        if (isHeaderPosition(position) && cursor.moveToPosition(toCursorPosition(position + 1))) {
            bindViewHolder(viewHolder, cursor, position, true);
        } else if (!cursor.moveToPosition(toCursorPosition(position))) {
            // The bind is skipped and the holder keeps whatever it showed before.
            Log.e("cann't move cur to pos:", "" + position);
            return;
        } else {
            bindViewHolder(viewHolder, cursor, position, false);
        }
    }

    // Called with the cursor already moved to the row; for a header it is on the first row of the section
    protected abstract void bindViewHolder(VH viewHolder, Cursor cursor, int position, boolean isSection);
}
