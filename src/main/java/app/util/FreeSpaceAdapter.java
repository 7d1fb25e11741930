/*
 * Adapter that fills list rows with an icon, a title and a detail text taken from each
 * FreeSpaceItem. getView inflates a row only when no recycled view is passed in, and it caches the
 * row's three child views in a holder stored as the view's tag, so recycled rows skip the lookups.
 */
package app.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordero.android.idriveonline.R;

import java.util.List;

public class  FreeSpaceAdapter extends ArrayAdapter<FreeSpaceItem> {

	Context context;
	/**
	 * Holds a row's child views so that findViewById runs only once for each inflated row.
	 */
	private class ViewHolder {
		ImageView icon;
		TextView title;
		TextView detail;
	}
	
	

	public FreeSpaceAdapter(Context context, int resource, List<FreeSpaceItem>adapter) {
		super(context, resource, adapter);
		this.context = context;
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FreeSpaceItem item = getItem(position);
		ViewHolder viewHolder;
		LayoutInflater inflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// New rows are inflated without a parent, and recycled rows reuse the holder kept in their
		// tag.
		if (convertView == null) {
			convertView = inflator.inflate(R.layout.freespace_details_list_row,
					null);
			viewHolder = new ViewHolder();
			 viewHolder.detail = (TextView)
			 convertView.findViewById(R.id.freespace_detail);
			 viewHolder.title = (TextView)
			 convertView.findViewById(R.id.freespace_title);
			 viewHolder.icon = (ImageView)
			 convertView.findViewById(R.id.freespace_list_image);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
			viewHolder.detail.setText(item.getDetail());
			viewHolder.title.setText(item.getTitle());
			viewHolder.icon.setImageResource(item.getIconResId());
		return convertView;
	}

}
