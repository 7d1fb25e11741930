/*
 * Lists backup type names, each shown with a localized label, an icon and a checkbox whose initial
 * state comes from shared preferences. Every entry in names must exactly match a BackupType
 * constant, because getView passes it to valueOf. When a type's preference is true, the row is
 * checked and position maps to the same index of ScheduleBackupSettingsActivity.oArrayList in
 * oCheckeditems. The preferences are opened lazily once per adapter.
 */
package com.dordero.android.idriveonline.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.ScheduleBackupSettingsActivity;

import java.util.HashMap;
import java.util.Set;

public class SchedulebackAdaptor extends ArrayAdapter<String> {
	private final Activity context;
	private final String[] names;
	public Checkeditems oCheckeditems;
	/**
	 * One holder is shared by every row; each getView overwrites its fields and sets it as the new
	 * row's tag, so it only describes the row built most recently.
	 */
	public ViewHolder viewHolder = new ViewHolder();
	SharedPreferences pref = null;
	

	public static class ViewHolder {
		public TextView text;
		public ImageView image;
		public CheckBox checkBox;
	}
	
	/**
	 * Keys are row positions as strings, for example "4" for the fifth row, and values are the
	 * matching oArrayList entries.
	 */
	public class Checkeditems 
	{
		public HashMap<String,String> checkBoxMap = new HashMap<String,String>();
		int deviceFolderCount =0;
		public boolean containsKey(String path){
			return checkBoxMap.containsKey(path);
		}
		
		public Set<String> keySet(){
			return checkBoxMap.keySet();
		}
		
		public int size(){
			return checkBoxMap.size();
		}
		
		public void put(String key, String fullPath){
			checkBoxMap.put(key, fullPath);
		}
		
		/**
		 * Removes the entry whose key equals the argument, so callers pass the position key, not a
		 * path.
		 */
		public void remove(String fullPath){
			checkBoxMap.remove(fullPath);
		}
	}

	public enum BackupType {
		Contacts, Calendar, Sms, CallLogs, Photos, Videos, OtherFiles, Apps, Music
	};

	public SchedulebackAdaptor(Activity context, String[] names) {
		super(context, R.layout.backuptype_select, names);
		this.context = context;
		this.names = names;
		oCheckeditems = new Checkeditems();
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflator = context.getLayoutInflater();
		// convertView is ignored, so each call inflates a new row whose checkbox starts in the
		// layout's default state.
		View rowView =inflator.inflate(R.layout.backuptype_select, null);
		viewHolder.text = (TextView) rowView.findViewById(R.id.text);
		viewHolder.image = (ImageView) rowView.findViewById(R.id.img);
		viewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.cb_select_backup_type);
			rowView.setTag(viewHolder);
		 
		final ViewHolder holder = (ViewHolder) rowView.getTag();
		final String s = names[position];
		rowView.setContentDescription(s);
		// The raw name is set first, and each case below replaces it with a string resource.
		holder.text.setText(s);
		
		if(pref==null)
		pref = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context),Context.MODE_PRIVATE);
		
		// valueOf is case-sensitive and throws IllegalArgumentException for a name that is not a
		// BackupType constant.
		switch(BackupType.valueOf(s)){
		
		case Contacts: holder.text.setText(R.string.backup_contact); 
		holder.checkBox.setVisibility(View.VISIBLE);
		holder.image.setImageResource(R.drawable.bkup_ico_contact);
		if(pref.getBoolean("0", false))
			{
			// position is both the map key and the oArrayList index, so that list must hold at
			// least as many entries as names, in the same order.
			oCheckeditems.put(String.valueOf(position), ScheduleBackupSettingsActivity.oArrayList.get(position));
			holder.checkBox.setChecked(true);
			}
		break;
		
		case Calendar: holder.text.setText(R.string.backup_calender);
		holder.checkBox.setVisibility(View.VISIBLE);
		holder.image.setImageResource(R.drawable.bkup_ico_cal);
		if(pref.getBoolean("1", false))
			{
			oCheckeditems.put(String.valueOf(position), ScheduleBackupSettingsActivity.oArrayList.get(position));
			holder.checkBox.setChecked(true);
			}
		break;
		
		case Sms: holder.text.setText(R.string.backup_sms);
		holder.checkBox.setVisibility(View.VISIBLE);
		holder.image.setImageResource(R.drawable.bkup_ico_sms);
		if(pref.getBoolean("2", false))
			{
			oCheckeditems.put(String.valueOf(position), ScheduleBackupSettingsActivity.oArrayList.get(position));
			holder.checkBox.setChecked(true);
			}
		break;
		
		case CallLogs:holder.text.setText(R.string.backup_callLogs);
		holder.checkBox.setVisibility(View.VISIBLE);
		holder.image.setImageResource(R.drawable.bkup_ico_call);
		if(pref.getBoolean("3", false))
			{
			oCheckeditems.put(String.valueOf(position), ScheduleBackupSettingsActivity.oArrayList.get(position));
			holder.checkBox.setChecked(true);
			}
		break;
		
		case Photos:holder.text.setText(R.string.backup_photos);
		holder.checkBox.setVisibility(View.VISIBLE);
		holder.image.setImageResource(R.drawable.bkup_ico_image);
		if(pref.getBoolean("4", false))
			{
			oCheckeditems.put(String.valueOf(position), ScheduleBackupSettingsActivity.oArrayList.get(position));
			holder.checkBox.setChecked(true);
			}
		break;
		
		case Videos: holder.text.setText(R.string.backup_videos);
		holder.image.setImageResource(R.drawable.bkup_ico_video);
		holder.checkBox.setVisibility(View.VISIBLE);
		if(pref.getBoolean("5", false))
			{
			oCheckeditems.put(String.valueOf(position), ScheduleBackupSettingsActivity.oArrayList.get(position));
			holder.checkBox.setChecked(true);
			}
		break;
		
		case OtherFiles: holder.text.setText(R.string.backup_other_files);
		holder.checkBox.setVisibility(View.VISIBLE);
		holder.image.setImageResource(R.drawable.bkup_ico_other);
		// Preference keys do not follow enum order: OtherFiles reads "8", Apps "7" and Music "6".
		if(pref.getBoolean("8", false))
			{
			oCheckeditems.put(String.valueOf(position), ScheduleBackupSettingsActivity.oArrayList.get(position));
			holder.checkBox.setChecked(true);
			}
		break;
		
		case Apps: holder.text.setText(R.string.backup_apps);
		holder.checkBox.setVisibility(View.VISIBLE);
		holder.image.setImageResource(R.drawable.data_image);
		if(pref.getBoolean("7", false))
			{
			oCheckeditems.put(String.valueOf(position), ScheduleBackupSettingsActivity.oArrayList.get(position));
			holder.checkBox.setChecked(true);
			}
		break;
		
		case Music: holder.text.setText(R.string.backup_music);
		holder.checkBox.setVisibility(View.VISIBLE);
		holder.image.setImageResource(R.drawable.bkup_ico_music);
		if(pref.getBoolean("6", false))
			{
			oCheckeditems.put(String.valueOf(position), ScheduleBackupSettingsActivity.oArrayList.get(position));
			holder.checkBox.setChecked(true);
			}
		break;
		
		// Every BackupType constant has its own case, so this branch never runs after a successful
		// valueOf.
		default:
		break;
		}		
		
		return rowView;
	}
	
	View.OnClickListener onCheckBoxClick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
		}
	};
}
