/*
 * Backs a searchable list of faces in which each row shows a display name and a circular image
 * loaded from a URL; the map keys are the URLs and the values are the names. The map given at
 * construction stays as the full set. The filter searches that set by name and publishes either
 * the set itself or a narrowed copy as the shown map. getCount, getItem and getView read the shown
 * map through a keys array that is rebuilt on every publish, so positions index the latest result.
 */
package app.adapters2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dordero.android.idriveonline.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class FaceSearchAdapter extends BaseAdapter implements Filterable {
    private Context context;
    /**
     * Holds the entries shown right now, and each published filter result replaces it.
     */
    private HashMap<String, String> faceMap;
    /**
     * Positions map to these keys, so the array must be rebuilt whenever faceMap changes. HashMap
     * iteration order is unspecified, so row order can differ between results.
     */
    private String[] keys;
    private HashMap<String, String> originalMap = null;
    NameFilter nameFilter = null;
    FaceViewHolder holder = null;

    public FaceSearchAdapter(Context context, HashMap<String, String> data) {
        this.context = context;
        this.faceMap = data;
        originalMap = data;
        keys = data.keySet().toArray(new String[data.size()]);
    }

    @Override
    public int getCount() {
        return faceMap.size();
    }

    @Override
    public String getItem(int position) {
        return faceMap.get(keys[position]);
    }

    @Override
    public Filter getFilter() {
        // The filter is built once on first request and then reused for every later search.
        if(nameFilter == null) {
            nameFilter = new NameFilter();
        }
        return nameFilter;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type. getViewTypeCount reports the current size but never
        // less than one, so an empty list still declares one type.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return Math.max(1, faceMap.size());
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        try {
            String folderUrl = keys[position];
            String folderName = getItem(position);

            // A fresh row stores a new holder as its tag, and a recycled row gets its holder back
            // from the tag.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.face_search_adapter_items, parent, false);
                holder = new FaceViewHolder();
                view.setTag(holder);
            } else {
                holder = (FaceViewHolder) view.getTag();
            }
            holder.nameView = (TextView) view.findViewById(R.id.item_name);
            holder.iconView = (de.hdodenhof.circleimageview.CircleImageView) view.findViewById(R.id.item_icon);

            holder.nameView.setText(folderName);

            com.bumptech.glide.Glide.with(context)
                    .load(folderUrl)
                    .dontTransform()
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .placeholder(R.drawable.circle_face_placeholder)
                    .into(holder.iconView);
        } catch (Exception ex) {
            // A binding failure is only printed, and whatever view exists is still returned.
            ex.printStackTrace();
        }
        return view;
    }

    private class NameFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null or empty query returns originalMap itself. Otherwise each entry whose name
            // contains the query, with both sides lowercased, is copied into a new map; for
            // example, query "an" keeps "Anna" and "DAN" but drops "Bo".
            if(constraint != null && constraint.length() > 0) {
                HashMap<String, String> filteredItems = new HashMap<>();
                Iterator<Map.Entry<String, String>> iterator = originalMap.entrySet().iterator();

                while(iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry)iterator.next();
                    String name = (String)entry.getValue();
                    if(name.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        filteredItems.put((String) entry.getKey(), (String) entry.getValue());
                    }
                }
                results.count = filteredItems.size();
                results.values = filteredItems;
            } else{
                results.count = originalMap.size();
                results.values = originalMap;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // This runs on the main thread. The keys are rebuilt before notifyDataSetChanged so
            // that rows bound again see a matching map and array.
            faceMap = (HashMap<String, String>) results.values;
            keys = faceMap.keySet().toArray(new String[faceMap.size()]);
            notifyDataSetChanged();
        }
    }

    static class FaceViewHolder {
        public TextView nameView;
        public CircleImageView iconView;
    }
}
