/*
 * Fills a list with one row per string, each showing that text and a location icon that AppUtils
 * builds from a raw resource at 28 by 28. getView reuses the passed-in view when there is one and
 * inflates the row layout otherwise. It looks up the child views again on every call, and the
 * ViewHolder lives only in a field, never in the view's tag.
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

public class LocationAdapter extends BaseAdapter {
    ViewHolder holder;
private Activity activity;
	private Context context;
	private ArrayList<String> items;

	public LocationAdapter(Context c,Activity a, ArrayList<String> items) {
		this.activity = a;
		this.context = c;
		this.items = items;
	}

	@Override
	public String getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so an item's id changes when items before it are inserted
		// or removed.
		return position;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public View getView(final int pos, View v, ViewGroup parent) {
		String item = items.get(pos);
		holder = new ViewHolder();
		if (v == null)
		{
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.timeline_adapter_items, null);
		}

		holder.nameView = (TextView) v.findViewById(R.id.item_name);
		holder.iconView = (ImageView) v.findViewById(R.id.item_icon);

		holder.nameView.setText(items.get(pos));
		holder.iconView.setImageDrawable(AppUtils.getDrawableFromRaw(activity, context, R.raw.location_icon ,28, 28));
		// The software layer type makes the icon's drawable render without hardware acceleration.
		holder.iconView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);


		return v;
	}

	static class ViewHolder {

		public TextView nameView;
		public ImageView iconView;
	}
}
