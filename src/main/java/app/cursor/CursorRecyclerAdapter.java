package app.cursor;

import android.content.Context;
import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.database.MyCursorAdapterForRecyclerView;

/**
 * The cursor-backed RecyclerView adapter as the app.* adapters know it (MyCursorAdapterForRecyclerView).
 * A row is bound through whichever of onBindViewHolder/bindViewHolder/bindView the subclass overrides,
 * with the cursor already on the row.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends MyCursorAdapterForRecyclerView<VH> {

    public CursorRecyclerAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    public CursorRecyclerAdapter(Context context, Cursor cursor, boolean forHeader) {
        super(context, cursor, forHeader);
    }

    @Override
    public void onBindViewHolder(VH holder, Cursor cursor, int position) {
        bindViewHolder(holder, cursor, position);
    }

    public void bindViewHolder(VH holder, Cursor cursor, int position) {
        bindView(holder, cursor, position);
    }

    public void bindView(VH holder, Cursor cursor, int position) {
    }
}
