/*
 * Lists faces as circular thumbnails with names and narrows them by typed text. The data is a map
 * from image path to name. mKeys fixes an order over the current map's keys, so a position
 * resolves to a path, and getItem returns the name for that path. The filter searches the full map
 * kept in mStringFilterList. publishResults swaps in the matching map, rebuilds mKeys and
 * refreshes the list.
 */
package com.dordero.android.people.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dordero.android.idriveonline.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;

public class FaceSearchAdapter extends BaseAdapter implements Filterable {

    static class ViewHolder {
        public CircleImageView image;
        public TextView text;
    }

    private HashMap<String, String> items;
    ValueFilter valueFilter;
    ViewHolder viewHolder;
    private Context context;
    /**
     * Holds the keys in the map's iteration order. It must be rebuilt whenever items changes, or
     * positions will point at wrong or absent keys.
     */
    private String[] mKeys;
    /**
     * This is the unfiltered map, the same object the caller passed, so each new filter starts
     * from all entries.
     */
    private HashMap<String, String> mStringFilterList;

    public FaceSearchAdapter(Context context, HashMap<String, String> list_item_names) {
        this.context = context;
        this.items = list_item_names;
        mStringFilterList = list_item_names;
        mKeys = list_item_names.keySet().toArray(new String[list_item_names.size()]);
    }

    @Override
    public Filter getFilter() {
        if(valueFilter == null) {
            valueFilter = new ValueFilter();
        }
        return valueFilter;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        return items.get(mKeys[position]);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever filtering changes which entries are
        // shown.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // The key is the image path that Glide loads; the mapped value is the label.
            String image_path = mKeys[position];
            String item_name = getItem(position);

            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.face_search_adapter_items, parent, false);
                viewHolder = new ViewHolder();
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Lookups run on every call, recycled or not, overwriting the holder's fields each
            // time.
            viewHolder.text = (TextView) convertView.findViewById(R.id.item_name);
            viewHolder.image = (CircleImageView) convertView.findViewById(R.id.item_icon);
            viewHolder.text.setText(item_name);

            Glide.with(context).asBitmap().load(image_path).dontTransform().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.circle_face_placeholder).into(viewHolder.image);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    private class ValueFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (constraint == null || constraint.length() <= 0) {
                // No filter, return the whole list
                results.count = mStringFilterList.size();
                results.values = mStringFilterList;
            } else {
                // Keep entries whose name contains the constraint, ignoring case
                HashMap<String, String> hashMapFilterList = new HashMap<String, String>();
                for (Map.Entry<String, String> stringStringEntry : mStringFilterList.entrySet()) {
                    // Both sides are lowercased, so the typed text "an" matches a name such as
                    // "Ann".
                    if (stringStringEntry.getValue().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        hashMapFilterList.put(stringStringEntry.getKey(), stringStringEntry.getValue());
                    }
                }
                results.count = hashMapFilterList.size();
                results.values = hashMapFilterList;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
                // The cast holds because performFiltering stores a HashMap in both of its
                // branches.
                items = (HashMap<String, String>) results.values;
                mKeys = items.keySet().toArray(new String[items.size()]);
                notifyDataSetChanged();
        }
    }
}
