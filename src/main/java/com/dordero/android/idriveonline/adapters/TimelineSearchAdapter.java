/*
 * Lists plain strings, one per row, giving the first row a photo icon and the second a video icon
 * parsed from raw SVG resources; later rows get no icon. Positions map to three view types, so a
 * recycled row is only reused at its own kind of position.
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

public class TimelineSearchAdapter extends BaseAdapter {

    private Context context ;

    ViewHolder viewHolder;

    private Activity activity = null;

    private ArrayList<String> items;

    public TimelineSearchAdapter(Context context, Activity activity, ArrayList<String> items){

        this.activity = activity ;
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
    public long getItemId(int position) {
        return position;
    }
    @Override
    public int getViewTypeCount() {

        return 3;
    }
    @Override
    public int getItemViewType(int position) {

        // Positions 0 and 1 each get their own type and every later position shares type 2, so a
        // view carrying the photo or video icon is never handed back for a row that sets no icon.
        return Math.min(position, 2);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        String item = items.get(position);

        // A new holder is made on every call and never stored as the view's tag, so the child
        // views are looked up each time. Inflating with a null parent gives the root view no
        // layout parameters from a parent.
        viewHolder = new ViewHolder();
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.timeline_adapter_items,
                    null);
        }
        viewHolder.text = (TextView) view.findViewById(R.id.item_name);
        viewHolder.image = (ImageView) view.findViewById(R.id.item_icon);
        viewHolder.text.setText(items.get(position));

if(position == 0){
    viewHolder.image.setImageDrawable(Utility.parseSVGFileWithHeightAndWidth(activity,context, R.raw.photo_icon,28,28));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        viewHolder.image.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

}
else if (position ==1){
    viewHolder.image.setImageDrawable(Utility.parseSVGFileWithHeightAndWidth(activity,context, R.raw.video_icon,28,28));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        viewHolder.image.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
}



        return view;
    }

    static class ViewHolder {
        public TextView text;
        public ImageView image;
    }
}
