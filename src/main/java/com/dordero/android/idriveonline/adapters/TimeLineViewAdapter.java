/*
 * Supplies a sticky-header grid of photo thumbnails read from a cursor with columns bucketid,
 * capturedate and sourcepath. getHeaderId gives photos from the same bucket and the same calendar
 * day one shared id, so the grid groups them under one header. getHeaderView labels that header
 * with the photo's parent folder name and formatted date. Both methods use the same formatter,
 * which is chosen once from the user's DateFormat preference. The header methods move the
 * adapter's cursor, while bindView draws each thumbnail through Glide with its checkbox hidden.
 */
package com.dordero.android.idriveonline.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.Utility;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class TimeLineViewAdapter extends CursorAdapter implements
		StickyGridHeadersSimpleAdapter {
	private Context context = null;
	private LayoutInflater layoutInflater = null;
	private RelativeLayout.LayoutParams mImageViewLayoutParams = null; 
	private SimpleDateFormat formatter = null;
	private HashMap<String,Long> map = new HashMap<String,Long>();
	
	public TimeLineViewAdapter(final Context context, final Cursor c) {
		// The false argument turns off automatic requery, so the cursor only changes when the
		// caller swaps or changes it.
		super(context, c, false);
		this.context= context;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mImageViewLayoutParams = new RelativeLayout.LayoutParams(
                                          RelativeLayout.LayoutParams.MATCH_PARENT,
                                          RelativeLayout.LayoutParams.MATCH_PARENT
                                      );
		formatter = new SimpleDateFormat("dd/MM/yyyy");
		final String preference = Utility.getPreferenceNameWithUsername(context);
		final SharedPreferences settings = context.getSharedPreferences(preference,Context.MODE_PRIVATE);
		// Defaults to "MM/DD/YYYY". A stored value matching none of the three known formats, for
		// example "DD-MM-YYYY", keeps the dd/MM/yyyy formatter created above.
		final String dateFormat = settings.getString("DateFormat", "MM/DD/YYYY");
		if (dateFormat != null
                && !dateFormat.equalsIgnoreCase("DD/MM/YYYY")) {
            if (dateFormat.equalsIgnoreCase("MM/DD/YYYY"))
                formatter = new SimpleDateFormat("MM/dd/yyyy");
            else if (dateFormat.equalsIgnoreCase("YYYY/MM/DD"))
                formatter = new SimpleDateFormat("yyyy/MM/dd");
            } else {
                formatter = new SimpleDateFormat("dd/MM/yyyy");
            }
		
	}

	@Override
	public long getHeaderId(int position) {
		long id =0;
		// Moves the adapter's own cursor and does not restore its position afterwards.
		getCursor().moveToPosition(position);
		
		String bucketID = getCursor().getString(getCursor().getColumnIndex("bucketid"));
		double latitude = getCursor().getDouble(getCursor().getColumnIndex("latitude"));
		double longitude = getCursor().getDouble(getCursor().getColumnIndex("longitude"));
		
		// Each bucket gets a number in the order getHeaderId first sees it: the first bucket gets
		// 1, the next 2, and so on. The map is never cleared, so the numbers persist for the
		// adapter's lifetime.
		if(map.containsKey(bucketID)){
			id = map.get(bucketID);
		}
		else {
			int size = map.size();
			map.put(bucketID, new Long(++size));
			id = size;
		}
		
		long captureDate = getCursor().getLong(getCursor().getColumnIndex("capturedate"));
		
		Date date = new Date(captureDate);
		String stringDate = formatter.format(date);
		
		// Formatting and then parsing cuts the time of day, so a photo taken at 15:30 yields
		// midnight of that date in local time. If parsing fails, dt stays 0 and the header id
		// becomes 0.
		long dt = 0;
		try{
			dt = formatter.parse(stringDate).getTime();
		}catch (ParseException e){
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// The bucket number times the day's start in milliseconds; for example, bucket 2 on a day
		// starting at D gives 2D for every photo taken that day.
		id = id * dt;
		
		return id;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		 HeaderViewHolder holder;
         if (convertView == null) {
             convertView =layoutInflater.inflate(R.layout.gallery_album_header_item, parent, false);
             holder = new HeaderViewHolder();
             holder.textView = (TextView) convertView.findViewById(R.id.header_text);
             convertView.setTag(holder);
         } else {
             holder = (HeaderViewHolder) convertView.getTag();
         }
         getCursor().moveToPosition(position);
         String path = getCursor().getString(getCursor().getColumnIndex("sourcepath"));
 		
 		long captureDate = getCursor().getLong(getCursor().getColumnIndex("capturedate"));
 		
 		Date date = new Date(captureDate);
 		String stringDate = formatter.format(date);
 		
 		// For "/sdcard/DCIM/Camera/a.jpg", parentPath is "/sdcard/DCIM/Camera" and parentName is
 		// "Camera", giving the header "Camera-" followed by the formatted date. A path with no "/"
 		// throws StringIndexOutOfBoundsException here.
 		String parentPath = path.substring(0, path.lastIndexOf("/"));
 		String parentName = parentPath.substring(parentPath.lastIndexOf("/")+1);
 		
 		
         String headerText = parentName + "-" + stringDate ;
         holder.textView.setText(headerText);

         return convertView;
	}
	
	 protected class HeaderViewHolder {
	        
	        public TextView textView;
	    }

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = layoutInflater.inflate(R.layout.timeline_thumb, parent, false);
		
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.imageView = (ImageView) view.findViewById(R.id.photo_imageView);
		viewHolder.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
		view.setTag(viewHolder);
		return view;
		
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Views from newView carry a holder as their tag; any other view gets a fresh holder built
		// here, which is not stored as the tag.
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		if (viewHolder == null) {
			viewHolder = new ViewHolder();
			viewHolder.imageView = (ImageView) view.findViewById(R.id.photo_imageView);
			viewHolder.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
		}
		// Always hidden, so this grid never offers per-photo selection.
		viewHolder.checkBox.setVisibility(View.GONE);
		String path = cursor.getString(cursor.getColumnIndex("sourcepath"));
		viewHolder.imageView
				.setLayoutParams(mImageViewLayoutParams);
		
		// The placeholder is shown until Glide has loaded and center-cropped the image at this
		// path.
		Glide.with(context).load(path).centerCrop().placeholder(R.drawable.jpeg).into(viewHolder.imageView);
	}
	
	public class ViewHolder {
		public ImageView imageView;
		public CheckBox checkBox;
	}

}
