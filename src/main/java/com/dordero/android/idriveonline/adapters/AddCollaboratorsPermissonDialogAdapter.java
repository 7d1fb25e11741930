/*
 * Backs the list of permission options in a collaborator dialog, one string per row. The row whose
 * position equals the int stored under "collaborator_permission" in the "IDrivePrefFile"
 * preferences shows a tick; when nothing is stored, position 1 gets it.
 */
package com.dordero.android.idriveonline.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordero.android.idriveonline.R;

import java.util.ArrayList;

public class AddCollaboratorsPermissonDialogAdapter extends BaseAdapter {
	
	private Context context;
	ArrayList<String> list_editOptions;
	SharedPreferences preference;
	
	public AddCollaboratorsPermissonDialogAdapter(Context context, ArrayList<String> list_editOptions) {
		this.context = context;
        // The caller's list is kept as given, so the count and the row texts follow later changes
        // to it.
        this.list_editOptions = list_editOptions;
        preference = context.getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);
	}
	
	@Override
	public int getCount() {
		return list_editOptions.size();
	}

	@Override
	public Object getItem(int position) {
		return list_editOptions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 
		// A new holder is filled on every call and is not stored on the view, so both lookups run
		// again each time a row is bound.
		ViewHolder viewHolder = new ViewHolder();
        
        if (convertView == null) {
            LayoutInflater layoutInflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.add_collaborators_permission_dialog_items, null);
         
        }
        viewHolder.image_tick =(ImageView)convertView.findViewById(R.id.id_img_tick_icon);
        viewHolder.text_option = (TextView)convertView.findViewById(R.id.id_txt_option);
        
        // The preference is read on every bind, so a newly stored choice appears once the rows are
        // drawn again. For example, a stored 0 ticks the first row and hides the tick on every
        // other row.
        if(preference.getInt("collaborator_permission", 1) == position) 
        	viewHolder.image_tick.setVisibility(View.VISIBLE);
        else  viewHolder.image_tick.setVisibility(View.GONE);
        		
        viewHolder.text_option.setText(list_editOptions.get(position));
        
		return convertView;
	}
	 /**
	  * Holds the tick icon and the option label of one row.
	  */
	 static class ViewHolder {
	        public ImageView image_tick;
	        public TextView text_option;
	    }
}
