/*
 * Backs the "shared by me" list: each row shows a shared link's creation date and a delete button.
 * The same row views are reused as the list scrolls, and the delete button's tag is reset to the
 * row's current position on every bind. A delete tap first checks the network, then writes the
 * chosen link into the static `SharedLinksFragment.selectedLinks` map and asks the owning fragment
 * to confirm the unshare.
 */
package com.dordero.android.idriveonline.sharelist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.SharedWithMeTabNew;
import com.dordero.android.idriveonline.sharelist.SharedLinksFragment.SharedLink;

import java.util.ArrayList;
import java.util.HashMap;

import util.AppUtils;
import app.util.UploadColumns;

public class SharedByMeAdapter extends ArrayAdapter<SharedLink> {

	/**
	 * The same list handed to the `ArrayAdapter` superclass; rows and click handlers index into it
	 * by adapter position.
	 */
	public ArrayList<SharedLink> items;
	Context context;
	Activity activity;
	String selectedName = "";
	private int selectedPosition = -1;
	SharedLinksFragment fragment;
	
	public int getViewMode() {
		return viewMode;
	}

	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
	}

	private int viewMode = UploadColumns.DEFAULT_VIEW_MODE;
	
	public SharedByMeAdapter(Context context, int layoutResourceId,
			ArrayList<SharedLink> items,Activity activity,SharedLinksFragment fragment) {
		super(context, layoutResourceId, items);
		this.items = items;
		this.context = context;
		this.activity = activity;
		// Each new adapter replaces the static selection map with an empty one, so no selection
		// carries over from an earlier list; the delete listener writes into this map.
		SharedLinksFragment.selectedLinks = new HashMap<Integer, String>();
		this.fragment = fragment;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		this.position = position;
		// Overwritten on every bind, so it holds the share id of the row most recently drawn, not
		// of a tapped row.
		selectedName = items.get(position).getShareId();

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.sharedbyme_listitem, null);
			viewHolder = new ViewHolder();
			viewHolder.sharedOnView = ((TextView) convertView.findViewById(R.id.id_sharedon));
			viewHolder.imageView = ((ImageView) convertView.findViewById(R.id.id_sharedbymeimage));
			viewHolder.topLayout = (ViewGroup) convertView.findViewById(R.id.topLayout);
			viewHolder.dateView = ((TextView) convertView
					.findViewById(R.id.id_shared_date));
			viewHolder.deleteButton = (ImageView) convertView.findViewById(R.id.id_delete_share);
			viewHolder.deleteButton.setOnClickListener(deleteClickListener);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// recycled rows must point the delete button at their current position
		viewHolder.deleteButton.setTag(position);

		if (items.get(position) != null) {
			String date = items.get(position).getCreationDate();
			// Drops a trailing ".0" fraction from the stored value, so "12:30:45.0" is shown as
			// "12:30:45".
			if(date.endsWith(".0")){
				date = date.substring(0, date.length()-2);
			}
			
			viewHolder.dateView.setText(date);
		
		}
		return convertView;
	}

	ViewHolder viewHolder;

	static class ViewHolder {
		ImageView imageView;
		TextView dateView;
		ViewGroup topLayout;
		ImageView deleteButton;
		TextView sharedOnView;
		
	}
	
	int position;
	
	private View.OnClickListener itemClickListener = new View.OnClickListener(){

		@Override
		@SuppressLint("NewApi")
		public void onClick(View v) {
			int position = (Integer)v.getTag();
			String itemDetails [] = new String [] {items.get(position).getShareId(), String.valueOf(position)};
			((SharedWithMeTabNew) activity).openSharedItem(itemDetails);
		}
	};
	
	/**
	 * The position comes from the button's tag, which `getView` sets on every bind, so a recycled
	 * row deletes the item it currently shows.
	 */
	private View.OnClickListener deleteClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {

			// When offline, only a short toast is shown; nothing is selected and no confirmation
			// is requested.
			if (!AppUtils.isNetworkConnected(context)) {
				Toast.makeText(context,
						AppUtils.getNoInternetMessage(context), Toast.LENGTH_SHORT).show();
			}
			else {

				// Clearing first leaves exactly one entry, keyed by adapter position with the
				// share id as value, when `confirmUnshare` runs.
				if(SharedLinksFragment.selectedLinks != null)
					SharedLinksFragment.selectedLinks.clear();

				int position = (Integer)v.getTag();
				String itemDetails [] = new String [] {items.get(position).getShareId(), String.valueOf(position)};
				SharedLinksFragment.selectedLinks.put(position, itemDetails[0]);
				fragment.confirmUnshare(itemDetails);
			}

		}
	};

}
