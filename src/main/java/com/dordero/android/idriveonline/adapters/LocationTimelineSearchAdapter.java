/*
 * Backs a list of location names: each row shows one string from items next to a location icon
 * parsed from an SVG raw resource at 28 by 28. Rows reuse convertView when one is given, and item
 * ids are the row positions.
 */
package com.dordero.android.idriveonline.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.Utility;

import java.util.ArrayList;

public class LocationTimelineSearchAdapter extends BaseAdapter {

    private Activity activity;
    private Context context;
    private ArrayList<String> items;
    ViewHolder viewHolder;

    public LocationTimelineSearchAdapter(Context context, Activity activity, ArrayList<String> items) {
        this.activity = activity;
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        String item = items.get(position);

        // A new holder is made on every call and the views are looked up again; the holder is only
        // kept in a field, not attached to the row.
        viewHolder = new ViewHolder();

        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the layout root's own layout params are not applied.
            convertView = inflater.inflate(R.layout.timeline_adapter_items, null);

        }

        viewHolder.text = (TextView) convertView.findViewById(R.id.item_name);
        viewHolder.image = (ImageView) convertView.findViewById(R.id.item_icon);


        viewHolder.text.setText(items.get(position));

        // The icon is parsed again for every row that is shown.
        viewHolder.image.setImageDrawable(Utility.parseSVGFileWithHeightAndWidth(activity, context, R.raw.location_icon, 28, 28));

        // The icon view draws in a software layer rather than with hardware acceleration.
        if (Build.VERSION.SDK_INT >= 15) {
            viewHolder.image.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
        public TextView text;
        public ImageView image;
    }

}
