package com.dordero.android.idriveonline.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordero.android.idriveonline.R;

import java.util.ArrayList;

/**
 * Rows of the collaborator permission dialog ("Can View", "Can Edit"). The row of the permission
 * stored under "collaborator_permission" (0 view, 1 edit) shows the tick.
 */
public class PermissionListAdapter extends ArrayAdapter<String> {

	private final LayoutInflater inflater;
	private final SharedPreferences prefs;

	public PermissionListAdapter(Context context, ArrayList<String> options) {
		super(context, 0, options);
		inflater = LayoutInflater.from(context);
		prefs = context.getSharedPreferences("IDrivePrefFile", 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = inflater.inflate(R.layout.add_collaborators_permission_dialog_items, parent, false);
		}
		((TextView) row.findViewById(R.id.id_txt_option)).setText(getItem(position));
		ImageView tick = (ImageView) row.findViewById(R.id.id_img_tick_icon);
		tick.setVisibility(prefs.getInt("collaborator_permission", 1) == position ? View.VISIBLE : View.INVISIBLE);
		return row;
	}
}
