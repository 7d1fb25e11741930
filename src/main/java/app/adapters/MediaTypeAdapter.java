/*
 * Backs a list view with a list of strings, showing each string as a row label from the
 * timeline_adapter_items layout. Rows 0 and 1 also get a 28x28 icon from raw resources, drawn on a
 * software layer. getItemViewType gives rows 0 and 1 their own view types and puts every later row
 * in a third, so a recycled row only returns to the same kind of position and an icon set for row
 * 0 or 1 is not handed to a later row.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordero.android.idriveonline.R;

import java.util.ArrayList;

import util.AppUtils;

/**
 * A list item adapter, holds the image and corresponding title
 */
public class MediaTypeAdapter extends BaseAdapter {
    /**
     * Overwritten on every getView call, so it only ever refers to the views of the row bound
     * last.
     */
    ItemHolder holder;
    private Context context;
    private ArrayList<String> items;
    private Activity activity;

    /**
     * The list is held by reference, so its later contents are what getCount and getView read.
     */
    public MediaTypeAdapter(Context ctx, Activity act, ArrayList<String> objects) {
        activity = act;
        context = ctx;
        items = objects;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int index) {
        return items.get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        String namestr = items.get(index);

        holder = new ItemHolder();
        View row = convertView;

        // A row is inflated only when the list view offers no recycled one; with a null root, the
        // layout's own root layout parameters are not applied.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.timeline_adapter_items, null);
        }

        holder.label = (TextView) row.findViewById(R.id.item_name);
        holder.icon = (ImageView) row.findViewById(R.id.item_icon);

        holder.label.setText(items.get(index));

        // Only positions 0 and 1 set an icon; later rows keep whatever the layout's icon view
        // already shows.
        switch (index) {
            case 0:
                holder.icon.setImageDrawable(AppUtils.createSizedDrawable(activity, context, R.raw.photo_icon, 28, 28));
                holder.icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                break;
            case 1:
                holder.icon.setImageDrawable(AppUtils.createSizedDrawable(activity, context, R.raw.video_icon, 28, 28));
                holder.icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                break;
            default:
                break;
        }

        return row;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: position 0 gives type 0, position 1 gives type 1, and position 5 gives type 2,
        // which stays below the 3 reported by getViewTypeCount.
        return Math.min(position, 2);
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    static class ItemHolder {
        public TextView label;
        public ImageView icon;
    }
}
