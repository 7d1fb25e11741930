/*
 * Lists recent search strings in a ListView, each row showing the text beside the same icon. The
 * icon is built at 28×28 by AppUtils from a raw resource.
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

import app.util.AppUtils;

public class RecentSearchAdapter extends BaseAdapter {

    private Activity activity;
    private Context context;
    /**
     * Replaced with a new holder on every getView call and not attached to the row view, so the
     * view lookups run again for each row.
     */
    RecentSearchAdapter.ItemHolder holder;
    private ArrayList<String> items;

    static class ItemHolder {
        public TextView nameView;
        public ImageView iconView;
    }

    /**
     * Keeps the caller's list itself; the rows follow it whenever the list is rebound, such as
     * after notifyDataSetChanged.
     */
    public RecentSearchAdapter(Context context, Activity activity, ArrayList<String> items){
        super();
        this.activity=activity;
        this.context=context;
        this.items=items;
    }

    public String getItem(int position) {
        return items.get(position);
    }

    public int getCount(){
        return this.items.size();
    }

    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable when the list changes.
        return position;
    }

    /**
     * All rows share a single view type, so any recycled row view can be reused for any position.
     */
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        String item = this.items.get(position);
        this.holder = new RecentSearchAdapter.ItemHolder();

        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null root, so the item layout's root layout parameters are not
            // applied from a parent.
            convertView = inflater.inflate(R.layout.timeline_adapter_items, null);
        }

        this.holder.nameView = ((TextView)convertView.findViewById(R.id.item_name));
        this.holder.iconView = ((ImageView)convertView.findViewById(R.id.item_icon));

        holder.nameView.setText(this.items.get(position));

        // A new sized drawable is created on every bind, including for recycled rows.
        this.holder.iconView.setImageDrawable(AppUtils.createSizedDrawable(this.activity, this.context, R.raw.resent_search_icon, 28, 28));
        this.holder.iconView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        return convertView;
    }

    public int getViewTypeCount()
    {
        // One view type, matching getItemViewType always returning 0.
        return 1;
    }
}
