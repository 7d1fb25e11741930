/*
 * Feeds a list view with two fixed header rows followed by one row per device table, using three
 * view types so that recycled rows always match their layout. Position 0 is a header with a radio
 * button, position 1 is a header without one, and each position n of 2 or more shows list entry
 * n-2. setSelectedRadioButton records the checked position and getView compares each row against
 * it, so the list must be redrawn after a change. Device row text depends on the dedup preference
 * read at bind time.
 */
package com.dordero.android.android10;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dordero.android.idriveonline.R;

import java.util.ArrayList;
import java.util.Hashtable;

public class DedupDevicesListCutomAdapter extends BaseAdapter{

	
	private Context context;
	private ArrayList<Hashtable<String, String>> list_dedup_devices;
	/**
	 * -1 matches no position, so no radio button is checked until a selection is set.
	 */
	private int selectedRadioButton = -1;
	private SharedPreferences settings = null;
	
	DedupDevicesListCutomAdapter(Context contextLocal, ArrayList<Hashtable<String, String>> list_dedup_devices_local){
		context = contextLocal;
		list_dedup_devices = list_dedup_devices_local;
		settings = context.getSharedPreferences( "IDrivePrefFile", 0);
	}
	
	public void setSelectedRadioButton(int seletedRadioButtonLocal){
		selectedRadioButton = seletedRadioButtonLocal;
	}
	
	@Override
	public int getCount() {
		// Two extra rows for the headers; an empty list still gives a count of 2.
		return list_dedup_devices.size() + 2;
	}

	@Override
	public Object getItem(int position) {
		// Headers have no backing data and return null; position 2 maps to entry 0.
		return position < 2 ? null : list_dedup_devices.get(position - 2);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		if(position == 0)
			return 0;
		else if(position == 1)
			return 1;
		else
			return 2;
	}	

	@Override
	public int getViewTypeCount()
	{
	  return 3;
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View row = convertView;
		
		// A recycled row always has this position's view type, so a layout is inflated only when
		// none is supplied.
		if(row == null)
		{
			
			if(getItemViewType(position) == 0){
				row = LayoutInflater.from(context).inflate(R.layout.layout_dedup_device_list_header1, parent, false);
			} else if(getItemViewType(position) == 1){
				row = LayoutInflater.from(context).inflate(R.layout.layout_dedup_device_list_header2, parent, false);
			} else {
				row = LayoutInflater.from(context).inflate(R.layout.list_of_dedup_devices_item, parent, false);
			}
			
		}
		
		if(position == 0){
			/*Header - 1 radio button*/
			RadioButton radio_button_header = (RadioButton)row.findViewById(R.id.id_header_radio_button);
			if( selectedRadioButton == position){
				radio_button_header.setChecked(true);	
			} else {
				radio_button_header.setChecked(false);
			}
		} else if(position == 1){
			/*Header - 2 has no radio button*/
			
		} else {
			// Views are looked up again on every bind; the holder is not stored on the row.
			final ViewHolder holder = new ViewHolder();
			holder.deviceName = (TextView)row.findViewById(R.id.id_device_model_name);
			holder.deviceIdentifier = (TextView)row.findViewById(R.id.id_device_identifier);
			// Hidden at the start of each bind and shown again only when both a bucket time and a
			// nickname exist without dedup.
			holder.deviceIdentifier.setVisibility(View.GONE);
			holder.deviceBucketCreationTime = (TextView)row.findViewById(R.id.id_bucket_creation_date);
			holder.radioButton = (RadioButton)row.findViewById(R.id.id_radio_button);
			Hashtable<String, String> map =  list_dedup_devices.get(position-2);
			
			// Read for every row, so a change to the dedup setting shows on the next bind.
			String dedupServerSetting = settings.getString( "dedup", "no");
			
			String nickName = map.get("Nickname");
			String bucketCreationTime = map.get("BucketCreationTime");
			
			// In dedup mode the row shows the nickname and bucket time; the identifier text is
			// set, but its view stays hidden.
			if(dedupServerSetting.equalsIgnoreCase("yes")){

				holder.deviceName.setText(nickName);
				holder.deviceIdentifier.setText(context.getResources().getString(R.string.device_id)+map.get("Identifier"));
				holder.deviceBucketCreationTime.setText(bucketCreationTime);
			} else {
				
				holder.deviceName.setText(map.get("Name"));
				holder.deviceIdentifier.setText(context.getResources().getString(R.string.device_id)+map.get("Identifier"));
				
				// Without dedup the third line falls back: the time if present, else "Nickname:
				// N", else hidden. With both, e.g. time T and nickname N, it shows T, and the
				// identifier line is reused to show "Nickname: N".
				if(bucketCreationTime == null || bucketCreationTime.isEmpty()){
					if(nickName == null || nickName.isEmpty()){
						holder.deviceBucketCreationTime.setVisibility(View.GONE);
					} else {
						holder.deviceBucketCreationTime.setVisibility(View.GONE);
						holder.deviceBucketCreationTime.setVisibility(View.VISIBLE);
						holder.deviceBucketCreationTime.setText(context.getResources().getString(R.string.nickname)+": "+nickName);
					}
					
				} else {
					holder.deviceBucketCreationTime.setVisibility(View.VISIBLE);
					holder.deviceBucketCreationTime.setText(bucketCreationTime);
					if(nickName == null || nickName.isEmpty()){
						// nothing to do
					} else {
						holder.deviceIdentifier.setVisibility(View.VISIBLE);
						holder.deviceIdentifier.setText(context.getResources().getString(R.string.nickname)+": "+nickName);
					}
				}			
			}
			
			
			if( selectedRadioButton == position){
				holder.radioButton.setChecked(true);
				
			} else {
				holder.radioButton.setChecked(false);
			}
		}
		
		return row;
	}

	/*ViewHolder - to hold different items in a row*/
	class ViewHolder{
		TextView deviceName;
		TextView deviceIdentifier;
		RadioButton radioButton;
		TextView deviceBucketCreationTime;
	} 
	
}
