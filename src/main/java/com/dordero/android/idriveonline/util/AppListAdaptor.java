/*
 * Binds app items to list rows showing a name, an icon, a selection checkbox and, for shielded
 * items, an overlay that replaces the checkbox. Rows are recycled through a holder kept in the
 * view tag, and each checkbox carries its current position in its own tag. Ticking a box writes
 * the state into the item, while every bind resets the box from whether the activity's
 * listOtherFiles contains the item's path.
 */
package com.dordero.android.idriveonline.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordero.android.idriveonline.AppsUploadactivity;
import com.dordero.android.idriveonline.R;

import java.util.ArrayList;

public class AppListAdaptor extends ArrayAdapter<AppsUploadactivity.Item> {
	public ArrayList<AppsUploadactivity.Item> items;
	AppsUploadactivity act;

	public AppListAdaptor(Context context, int textViewResourceId,
			ArrayList<AppsUploadactivity.Item> objects, AppsUploadactivity activity) {
		super(context, textViewResourceId, objects);
		this.items = objects;
		act = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		
		ItemHolder holder = null;

		// A row is inflated and its child views looked up only when no recycled view is offered;
		// the holder then saves those lookups for later binds.
		if (convertView == null) {
			convertView = ((LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.listapp_cell, null);
			holder = new ItemHolder();
			holder.tv_app_name = (TextView) convertView
					.findViewById(R.id.lbl_price);
			holder.img_app_logo = (ImageView) convertView
					.findViewById(R.id.img_cover);
			holder.checkbox = (CheckBox) convertView
					.findViewById(R.id.checkbox);
			holder.transperentImage=(ImageView) convertView
			.findViewById(R.id.transparent_image);
			holder.shieldIcon=(ImageView) convertView
			.findViewById(R.id.shieldicon);
			convertView.setTag(holder);
			
			// The listener is attached once per inflated row and reads the position from the tag,
			// so a recycled row updates whichever item it currently shows.
			holder.checkbox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {

							int getPosition = (Integer) buttonView.getTag(); 
							items.get(getPosition).setCheckbox(
									buttonView.isChecked());

						}
					});
		} else {
			holder = (ItemHolder) convertView.getTag();

		}
		// The tag must be set before the setChecked calls below, since a state change fires the
		// listener and it writes to the item at this position.
		holder.checkbox.setTag(position);

		if (items.get(position) != null) {
			
			holder.tv_app_name.setText(Utility.truncateText(items.get(position).getName()));
			holder.img_app_logo.setImageDrawable(items.get(position).getIcon());
			if(items.get(position).isShield())
			{
				holder.transperentImage.setVisibility(View.VISIBLE);
				holder.shieldIcon.setVisibility(View.VISIBLE);
				// INVISIBLE keeps the checkbox's space in the layout, unlike GONE, which is used
				// for the overlays.
				holder.checkbox.setVisibility(View.INVISIBLE);
			}else
			{
				holder.transperentImage.setVisibility(View.GONE);
				holder.shieldIcon.setVisibility(View.GONE);
				holder.checkbox.setVisibility(View.VISIBLE);
			}

			if (act.listOtherFiles
					.contains(items.get(position).getPath())) {
				holder.checkbox.setChecked(true);
			} else {
				holder.checkbox.setChecked(false);
			}
		}
		return convertView;
	}

	static class ItemHolder {

		TextView tv_app_name;
		CheckBox checkbox;
		ImageView img_app_logo;
		ImageView transperentImage,shieldIcon;
	}
}
