/*
 * Shows a list of WifiNetworkItem entries as rows. Each row has the network name as title, its
 * status as detail, and a lock or open icon depending on whether a password is needed. getView
 * inflates a row once and keeps its three views in a ViewHolder stored as the row's tag. On every
 * call, including for recycled rows, it refills those views from the item at that position.
 */
package com.dordero.android.localbackup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordero.android.idriveonline.R;

import java.util.ArrayList;
import java.util.List;

public class WifiNetworksListingAdapter extends ArrayAdapter<WifiNetworkItem> {

	Context context;
	/**
	 * This is the same list passed to the superclass, so getView reads the entries the
	 * ArrayAdapter counts.
	 */
	List<WifiNetworkItem> items;

	public WifiNetworksListingAdapter(Context context,ArrayList<WifiNetworkItem> items) {

		super(context, R.layout.wifi_deviceslisting_row, items);

		this.context = context;
		this.items=items;

	}
	@Override 
	public View getView(int position, View convertView, ViewGroup parent) { 
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder viewHolder;

		// A null convertView means there is no row to recycle. Otherwise the tag set below is read
		// back instead of searching the views again.
		if(convertView == null){

			convertView =inflater.inflate(R.layout.wifi_deviceslisting_row,	null);
			viewHolder=new ViewHolder();

			viewHolder.txtDesc = (TextView) convertView.findViewById(R.id.wifidevicelisting_detail);
			viewHolder.txtTitle = (TextView) convertView.findViewById(R.id.wifidevicelisting_title);
			
			   viewHolder.imageView=(ImageView) convertView.findViewById(R.id.wifidevicelisting_image);
			    convertView.setTag(viewHolder);

		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.txtDesc.setText(items.get(position).getStatus());

		viewHolder.txtTitle.setText(items.get(position).getName());	

		// Lock icon for password protected networks
		if(items.get(position).isPasswordProtected()) {
			viewHolder.imageView.setImageResource(R.drawable.wifi_lock01);
		} else {
			viewHolder.imageView.setImageResource(R.drawable.wifi_nolock01);
		}

		return convertView;
	}

	private class ViewHolder {
		TextView txtDesc;
		TextView txtTitle;

		ImageView imageView;
	}
}
