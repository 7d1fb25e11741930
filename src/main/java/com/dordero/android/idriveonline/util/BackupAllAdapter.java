/*
 * Builds the rows of a list of backup categories. Each row gets a label, an icon, and either a
 * checkbox or a cancel button with progress and status widgets, depending on two things: whether
 * the adapter's own Checkeditems map holds the category, and whether the saved backupAllSet holds
 * it. getView inflates a row, fills a ViewHolder, reads the saved set, and then switches on the
 * BackupType enum to one of four setWidgetVisibility methods that set widget visibility and text.
 * Click listeners read the row's item name from the clicked view's tag and pass it to the host
 * activity when that activity is a BackupallActivtiy. The photo, apps and music variants also
 * remove a type from Checkeditems once the saved set contains it, so later renders take a
 * different branch.
 */
package com.dordero.android.idriveonline.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordero.android.idriveonline.BackupallActivtiy;
import com.dordero.android.idriveonline.R;

import java.util.HashMap;
import java.util.Set;

/**
 * Turns off lint's API-level checks for the whole class; the one newer call, getStringSet, is
 * guarded at run time by the SDK_INT test in getView.
 */
@SuppressLint("NewApi")
public class BackupAllAdapter extends ArrayAdapter<String> {

	/**
	 * Used for the layout inflater, the shared preferences, string resources, and the instanceof
	 * test in both click listeners.
	 */
	private final Activity context;
	/**
	 * One entry per row, indexed by position. Each entry must spell a BackupType constant exactly,
	 * because getView passes it to valueOf.
	 */
	private final String[] names;
	
	/**
	 * Public so other code can mark items. getView looks it up by position string, while the
	 * setWidgetVisibility methods look it up by the id from Utility.getidFor_backupAll.
	 */
	public Checkeditems oCheckeditems;
	
	/**
	 * getView maps row names onto these constants with valueOf, so a renamed constant breaks any
	 * row whose name no longer matches.
	 */
	public enum BackupType {
		Contacts, Calendar, Sms, CallLogs, Photos, Videos, OtherFiles, Apps,  Music
	}

	/**
	 * ArrayAdapter takes its row count from names. The same layout resource id is inflated again
	 * in getView.
	 */
	public BackupAllAdapter(Activity context, String[] names) {
		super(context, 2130903160, names);
		this.context = context;
		this.names = names;

		    // Starts empty, so on first display no row is checked through this map.
		    oCheckeditems=new Checkeditems();
	}

	
	/**
	 * Each call inflates a fresh row and ignores convertView, so the holder is built and read back
	 * within the same call.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		View rowView = null;
		ViewHolder viewHolder = null;
		
		LayoutInflater inflater = context.getLayoutInflater();
		rowView = inflater.inflate(2130903160, null);
		viewHolder = new ViewHolder();
		viewHolder.text = (TextView) rowView.findViewById(R.id.label);
		viewHolder.image = (ImageView) rowView.findViewById(R.id.backupall);
		viewHolder.oProgressBar = (ProgressBar) rowView.findViewById(R.id.progress_photos);
		viewHolder.oCheckBox=(CheckBox) rowView.findViewById(R.id.oCheckBox);
		viewHolder.oCancel=(ImageView) rowView.findViewById(R.id.download);
		viewHolder.oProgressText=(TextView) rowView.findViewById(R.id.progresstext); 
		viewHolder.oPhotoCheckbox=(ImageView) rowView.findViewById(R.id.photo_checkbox);
		viewHolder.oWaitingText=(TextView) rowView.findViewById(R.id.Waitingtext);
		viewHolder.oLoading=(ProgressBar) rowView.findViewById(R.id.title_refresh_progress1);
		// Both listeners are single instances shared by every row; they tell rows apart only by
		// the tags set below.
		viewHolder.oCancel.setOnClickListener(onCancelClick);
		viewHolder.oPhotoCheckbox.setOnClickListener(onCheckBoxClick);
		// The tag is set and read back at once, so holder and viewHolder are the same object.
		rowView.setTag(viewHolder);
		
		ViewHolder holder = (ViewHolder) rowView.getTag();
        String itemName = names[position];
        // Screen readers get the raw item name, even for rows whose visible label is replaced by a
        // string resource below.
        rowView.setContentDescription(itemName);
        Set<String> listset = null;
        SharedPreferences settings = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        // getStringSet exists only from API level 11. Older devices get the set from
        // UtilityBackupAll instead. If the key is absent, listset stays null, and every later
        // membership test checks for null first.
        if ((Build.VERSION.SDK_INT >= 11)) 
		{
        listset = settings.getStringSet( "backupAllSet", listset);
		}
		else
		{
		    listset = UtilityBackupAll.getBackupSet();
		}
        
        // Both clickable views carry the raw item name, for example "Photos", not the id from
        // getidFor_backupAll. The listeners forward exactly this string.
        holder.oCancel.setTag(itemName);
        holder.oPhotoCheckbox.setTag(itemName);
        holder.text.setText(itemName);
        // The loading spinner starts hidden here on every row.
        holder.oLoading.setVisibility(View.INVISIBLE);
        
        // The key is the row position as text, so position 4 looks up "4". A setWidgetVisibility
        // method may change the checkbox again afterwards using its type key.
        if(oCheckeditems.containsKey(position+"")){
			holder.oCheckBox.setChecked(true);
		}
		else
		{
			holder.oCheckBox.setChecked(false);
		}
        
		// valueOf throws IllegalArgumentException for any name that is not an enum constant, so a
		// bad entry in names fails when the row is drawn.
		switch (BackupType.valueOf(itemName)) 
		{
		case Apps:
			holder.oPhotoCheckbox.setVisibility(View.VISIBLE);
			// Apps rows show the secondary image and use the apps variant, which shows the
			// not-protected text when idle.
			setWidgetVisibilityForApps(holder, listset, Utility.getidFor_backupAll(itemName));
			holder.image.setImageResource(2130837632);
			break;
		// Calendar, CallLogs, Contacts and Sms all hide the secondary image and use the upload
		// variant, which has no count text.
		case Calendar:
			holder.oPhotoCheckbox.setVisibility(View.INVISIBLE);
			setWidgetVisibilityForUpload(holder, listset, Utility.getidFor_backupAll(itemName));
			holder.image.setImageResource(2130837674);
			break;
		case CallLogs:
			holder.oPhotoCheckbox.setVisibility(View.INVISIBLE);
			// Replaces the label set from the item name with a string resource. OtherFiles and Sms
			// do the same.
			holder.text.setText(2131165884);
			setWidgetVisibilityForUpload(holder, listset, Utility.getidFor_backupAll(itemName));
			holder.image.setImageResource(2130837679);
			break;
		case Contacts:
			holder.oPhotoCheckbox.setVisibility(View.INVISIBLE);
			setWidgetVisibilityForUpload(holder, listset, Utility.getidFor_backupAll(itemName));
			holder.image.setImageResource(2130837750);
			break;	
		// OtherFiles shares the music variant with Music.
		case OtherFiles:
			holder.text.setText(2131165886);
			holder.oPhotoCheckbox.setVisibility(View.VISIBLE);
			setWidgetVisibilityForMusic(holder, listset, Utility.getidFor_backupAll(itemName));
			holder.image.setImageResource(2130837985);
			break;	
		case Music:
			holder.oPhotoCheckbox.setVisibility(View.VISIBLE);
			setWidgetVisibilityForMusic(holder, listset, Utility.getidFor_backupAll(itemName));
			holder.image.setImageResource(2130837917);
			break;
		case Photos:
			holder.oPhotoCheckbox.setVisibility(View.VISIBLE);
			// Repeats the hiding already done for every row above.
			holder.oLoading.setVisibility(View.INVISIBLE);
            setWidgetVisibilityForPhoto(holder, listset, Utility.getidFor_backupAll(itemName));
			holder.image.setImageResource(2130837950);
			break;	
		case Sms:
			holder.oPhotoCheckbox.setVisibility(View.INVISIBLE);
			holder.text.setText(2131165879);
			setWidgetVisibilityForUpload(holder, listset, Utility.getidFor_backupAll(itemName));
			holder.image.setImageResource(2130838029);
			break;
		case Videos:
			holder.oPhotoCheckbox.setVisibility(View.VISIBLE);
			setWidgetVisibilityForPhoto(holder, listset, Utility.getidFor_backupAll(itemName));
			holder.image.setImageResource(2130838083);
			break;
		// Every constant has its own case, so no value reaches this default.
		default:
			break;
		}

		return rowView;
	}

	/**
	 * Handles three states in priority order. If the type is in Checkeditems, only the checkbox is
	 * checked and the other widgets keep their inflated state. Otherwise, if the saved set holds
	 * the type, the cancel button and progress widgets are shown. Otherwise the row is reset to a
	 * plain unchecked checkbox. Unlike the other three variants, this one never removes the type
	 * from Checkeditems.
	 */
	public void setWidgetVisibilityForUpload(final ViewHolder holder, Set<String> listset, String type)
	{
		if(oCheckeditems.containsKey(type)){
    		holder.oCheckBox.setChecked(true);
		}
    	else if(listset!=null && listset.contains(type))
	        {
	                holder.oCancel.setVisibility(View.VISIBLE);
	                holder.oCheckBox.setVisibility(View.INVISIBLE);
	                holder.oProgressText.setVisibility(View.VISIBLE);
	                // When getProgress_Type is true, an indeterminate bar is shown; otherwise the
	                // status text from gettext_Type is shown.
	                if(UtilityBackupAll.getProgress_Type(type))
	                {
	                        holder.oWaitingText.setVisibility(View.INVISIBLE);
	                        holder.oProgressBar.setVisibility(View.VISIBLE);
	                        // The bar is switched to indeterminate mode only when it is not
	                        // already in that mode.
	                        if(!holder.oProgressBar.isIndeterminate())
	                        {
	                                holder.oProgressBar.setIndeterminate(true);
	                        }
	                } 
	                else
	                {
	                        holder.oWaitingText.setText(UtilityBackupAll.gettext_Type(type));
	                        holder.oWaitingText.setVisibility(View.VISIBLE);
	                }
	        }
	        else
	        {
            holder.oCancel.setVisibility(View.INVISIBLE);
            holder.oCheckBox.setChecked(false);
            holder.oCheckBox.setVisibility(View.VISIBLE);
            holder.oProgressText.setVisibility(View.INVISIBLE);
            holder.oWaitingText.setVisibility(View.INVISIBLE);
            holder.oProgressBar.setVisibility(View.INVISIBLE);
	        }
	}
	
	/**
	 * If the type is checked, the status text is shown first. If the saved set also holds it, the
	 * type is dropped from Checkeditems and the row switches to the progress display. Because of
	 * that removal, the next render of this type goes to the set-only branch. The idle branch
	 * picks its text by comparing gettext_Type with a string resource.
	 */
	public void setWidgetVisibilityForPhoto(final ViewHolder holder, Set<String> listset, String type)
	{
		if(oCheckeditems.containsKey(type)){
			holder.oWaitingText.setVisibility(View.VISIBLE);
			holder.oWaitingText.setText(UtilityBackupAll.gettext_Type(type));
			holder.oCheckBox.setChecked(true);
			if(listset!=null && listset.contains(type))
	        {
				// Removing the entry while the row is being drawn changes what the next getView
				// call shows for this type.
				oCheckeditems.remove(type);
	                holder.oCancel.setVisibility(View.VISIBLE);
	                holder.oCheckBox.setVisibility(View.INVISIBLE);
	                holder.oProgressText.setVisibility(View.VISIBLE);
	                holder.oPhotoCheckbox.setVisibility(View.INVISIBLE);
	                if(UtilityBackupAll.getProgress_Type(type))
	                {
	                        holder.oWaitingText.setVisibility(View.INVISIBLE);
	                        holder.oProgressBar.setVisibility(View.VISIBLE);
	                        if(!holder.oProgressBar.isIndeterminate())
	                        {
	                                holder.oProgressBar.setIndeterminate(true);
	                        }
	                        holder.oProgressText.setVisibility(View.VISIBLE);
	                        // Progress text shows getCount_Type only while getProgress_Type is
	                        // true; otherwise the status text is shown instead.
	                        holder.oProgressText.setText(UtilityBackupAll.getCount_Type(type));
	                } 
	                else
	                {
	                        holder.oWaitingText.setText(UtilityBackupAll.gettext_Type(type));
	                        holder.oWaitingText.setVisibility(View.VISIBLE);
	                }
	        }
		}
    	else if(listset!=null && listset.contains(type))
        {
                holder.oCancel.setVisibility(View.VISIBLE);
                holder.oCheckBox.setVisibility(View.INVISIBLE);
                holder.oProgressText.setVisibility(View.VISIBLE);
                holder.oPhotoCheckbox.setVisibility(View.INVISIBLE);
                if(UtilityBackupAll.getProgress_Type(type))
                {
                        holder.oWaitingText.setVisibility(View.INVISIBLE);
                        holder.oProgressBar.setVisibility(View.VISIBLE);
                        if(!holder.oProgressBar.isIndeterminate())
                        {
                                holder.oProgressBar.setIndeterminate(true);
                        }
                        holder.oProgressText.setVisibility(View.VISIBLE);
                        holder.oProgressText.setText(UtilityBackupAll.getCount_Type(type));
                } 
                else
                {
                        // Only this set-only branch hides the bar explicitly before showing the
                        // status text.
                        holder.oProgressBar.setVisibility(View.INVISIBLE);
                        holder.oWaitingText.setText(UtilityBackupAll.gettext_Type(type));
                        holder.oWaitingText.setVisibility(View.VISIBLE);
                }
        }
        else
        {
        	holder.oPhotoCheckbox.setVisibility(View.VISIBLE);
            holder.oCancel.setVisibility(View.INVISIBLE);
            holder.oCheckBox.setChecked(false);
            holder.oCheckBox.setVisibility(View.VISIBLE);
            holder.oProgressText.setVisibility(View.INVISIBLE);
            holder.oWaitingText.setVisibility(View.INVISIBLE);
            holder.oProgressBar.setVisibility(View.INVISIBLE);
            
            // If gettext_Type equals that string resource, ignoring case, it is shown as is. Any
            // other value is replaced by getNotProtectedText.
            if(UtilityBackupAll.gettext_Type(type).equalsIgnoreCase(context.getResources().getString(2131165867)))
            {
            	holder.oWaitingText.setText(UtilityBackupAll.gettext_Type(type));
            	holder.oWaitingText.setVisibility(View.VISIBLE);
            }
            else
            {
            	holder.oWaitingText.setVisibility(View.VISIBLE);
                holder.oWaitingText.setText(UtilityBackupAll.getNotProtectedText(type, context));
            }
            
        }
	}
	
	/**
	 * Follows the same three branches as the photo variant. The one difference is the idle branch,
	 * which always shows getNotProtectedText.
	 */
	public void setWidgetVisibilityForApps(final ViewHolder holder, Set<String> listset, String type)
	{
		if(oCheckeditems.containsKey(type)){
			holder.oWaitingText.setVisibility(View.VISIBLE);
			holder.oWaitingText.setText(UtilityBackupAll.gettext_Type(type));
			holder.oCheckBox.setChecked(true);
			if(listset!=null && listset.contains(type))
	        {
				oCheckeditems.remove(type);
	                holder.oCancel.setVisibility(View.VISIBLE);
	                holder.oCheckBox.setVisibility(View.INVISIBLE);
	                holder.oProgressText.setVisibility(View.VISIBLE);
	                holder.oPhotoCheckbox.setVisibility(View.INVISIBLE);
	                if(UtilityBackupAll.getProgress_Type(type))
	                {
	                        holder.oWaitingText.setVisibility(View.INVISIBLE);
	                        holder.oProgressBar.setVisibility(View.VISIBLE);
	                        if(!holder.oProgressBar.isIndeterminate())
	                        {
	                                holder.oProgressBar.setIndeterminate(true);
	                        }
	                        holder.oProgressText.setVisibility(View.VISIBLE);
	                        holder.oProgressText.setText(UtilityBackupAll.getCount_Type(type));
	                } 
	                else
	                {
	                        holder.oWaitingText.setText(UtilityBackupAll.gettext_Type(type));
	                        holder.oWaitingText.setVisibility(View.VISIBLE);
	                }
	        }
		}
    	else if(listset!=null && listset.contains(type))
        {
                holder.oCancel.setVisibility(View.VISIBLE);
                holder.oCheckBox.setVisibility(View.INVISIBLE);
                holder.oProgressText.setVisibility(View.VISIBLE);
                holder.oPhotoCheckbox.setVisibility(View.INVISIBLE);
                if(UtilityBackupAll.getProgress_Type(type))
                {
                        holder.oWaitingText.setVisibility(View.INVISIBLE);
                        holder.oProgressBar.setVisibility(View.VISIBLE);
                        if(!holder.oProgressBar.isIndeterminate())
                        {
                                holder.oProgressBar.setIndeterminate(true);
                        }
                        holder.oProgressText.setVisibility(View.VISIBLE);
                        holder.oProgressText.setText(UtilityBackupAll.getCount_Type(type));
                } 
                else
                {
                        holder.oWaitingText.setText(UtilityBackupAll.gettext_Type(type));
                        holder.oWaitingText.setVisibility(View.VISIBLE);
                }
        }
        else
        {
        	holder.oPhotoCheckbox.setVisibility(View.VISIBLE);
            holder.oCancel.setVisibility(View.INVISIBLE);
            holder.oCheckBox.setChecked(false);
            holder.oCheckBox.setVisibility(View.VISIBLE);
            holder.oProgressText.setVisibility(View.INVISIBLE);
            holder.oWaitingText.setVisibility(View.INVISIBLE);
            holder.oProgressBar.setVisibility(View.INVISIBLE);
        	// Hiding and then showing the status text leaves it visible, and its text is set right
        	// after.
        	holder.oWaitingText.setVisibility(View.VISIBLE);
            holder.oWaitingText.setText(UtilityBackupAll.getNotProtectedText(type, context));   
        }
	}
	
	/**
	 * Serves both Music and OtherFiles rows. In the checked branch, the status text is overwritten
	 * only when gettext_Type differs, ignoring case, from a string resource. When it matches, the
	 * text keeps its value from the inflated layout.
	 */
	public void setWidgetVisibilityForMusic(final ViewHolder holder, Set<String> listset, String type)
	{
		if(oCheckeditems.containsKey(type)){
			holder.oWaitingText.setVisibility(View.VISIBLE);
			if(!UtilityBackupAll.gettext_Type(type).equalsIgnoreCase(context.getResources().getString(2131165866)))
            {
				holder.oWaitingText.setText(UtilityBackupAll.gettext_Type(type));
            }
			holder.oCheckBox.setChecked(true);
			if(listset!=null && listset.contains(type))
	        {
				// As in the photo variant, the checked type is dropped once the saved set holds
				// it.
				oCheckeditems.remove(type);
	                holder.oCancel.setVisibility(View.VISIBLE);
	                holder.oCheckBox.setVisibility(View.INVISIBLE);
	                holder.oProgressText.setVisibility(View.VISIBLE);
	                holder.oPhotoCheckbox.setVisibility(View.INVISIBLE);
	                if(UtilityBackupAll.getProgress_Type(type))
	                {
	                        holder.oWaitingText.setVisibility(View.INVISIBLE);
	                        holder.oProgressBar.setVisibility(View.VISIBLE);
	                        if(!holder.oProgressBar.isIndeterminate())
	                        {
	                                holder.oProgressBar.setIndeterminate(true);
	                        }
	                        holder.oProgressText.setVisibility(View.VISIBLE);
	                        holder.oProgressText.setText(UtilityBackupAll.getCount_Type(type));
	                } 
	                else
	                {
	                        holder.oWaitingText.setText(UtilityBackupAll.gettext_Type(type));
	                        holder.oWaitingText.setVisibility(View.VISIBLE);
	                }
	        }
		}
    	else if(listset!=null && listset.contains(type))
        {
                holder.oCancel.setVisibility(View.VISIBLE);
                holder.oCheckBox.setVisibility(View.INVISIBLE);
                holder.oProgressText.setVisibility(View.VISIBLE);
                holder.oPhotoCheckbox.setVisibility(View.INVISIBLE);
                if(UtilityBackupAll.getProgress_Type(type))
                {
                        holder.oWaitingText.setVisibility(View.INVISIBLE);
                        holder.oProgressBar.setVisibility(View.VISIBLE);
                        if(!holder.oProgressBar.isIndeterminate())
                        {
                                holder.oProgressBar.setIndeterminate(true);
                        }
                        holder.oProgressText.setVisibility(View.VISIBLE);
                        holder.oProgressText.setText(UtilityBackupAll.getCount_Type(type));
                } 
                else
                {
                        holder.oWaitingText.setText(UtilityBackupAll.gettext_Type(type));
                        holder.oWaitingText.setVisibility(View.VISIBLE);
                }
        }
        else
        {
        	holder.oPhotoCheckbox.setVisibility(View.VISIBLE);
            holder.oCancel.setVisibility(View.INVISIBLE);
            holder.oCheckBox.setChecked(false);
            holder.oCheckBox.setVisibility(View.VISIBLE);
            holder.oProgressText.setVisibility(View.INVISIBLE);
            holder.oWaitingText.setVisibility(View.INVISIBLE);
            holder.oProgressBar.setVisibility(View.INVISIBLE);
        	holder.oWaitingText.setVisibility(View.VISIBLE);
            holder.oWaitingText.setText(UtilityBackupAll.getNotProtectedText(type, context));   
        }
	}
	/**
	 * Groups the views of one row. A new holder is made for every row in getView and stored as the
	 * row's tag.
	 */
	static class ViewHolder {
		public TextView text;
		public ImageView image;
		public ProgressBar oProgressBar;
		public CheckBox oCheckBox;
		public ImageView oCancel;
		public TextView oProgressText;
		public ImageView oPhotoCheckbox;
		public TextView oWaitingText;
		public ProgressBar oLoading;
	}
	
	/**
	 * The clicked view is the cancel image itself. View.findViewById returns the view itself when
	 * the id matches, so it is this image that gets hidden. If the context is not a
	 * BackupallActivtiy, the click does nothing at all.
	 */
	private View.OnClickListener onCancelClick= new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The tag is the item name set in getView; a view without a tag would throw a
			// NullPointerException here.
			String type= v.getTag().toString();
			if(context instanceof BackupallActivtiy)
			{
				ImageView oCancel=(ImageView) v.findViewById(R.id.download);
				oCancel.setVisibility(View.INVISIBLE);
				((BackupallActivtiy)context).onCancelclick(type);
			}
		}
	};
	
	/**
	 * Attached to the secondary image, not to the CheckBox widget. It forwards the item name only
	 * when the host is a BackupallActivtiy.
	 */
	public View.OnClickListener onCheckBoxClick= new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String type= v.getTag().toString();
			if(context instanceof BackupallActivtiy)
			{
				((BackupallActivtiy)context).onCheckboxClick(type);
			}
		}
	};
	
	/**
	 * Wraps a HashMap from item key to a string value. Only clear changes deviceFolderCount.
	 */
	public class Checkeditems{
		int deviceFolderCount=0;
		public HashMap<String,String> checkBoxMap;
		

		public Checkeditems() {
			checkBoxMap=new HashMap<String, String>();
		}

		/**
		 * Gives the same answer as the map's own containsKey; a null key is allowed, as HashMap
		 * permits one.
		 */
		public boolean containsKey(String path) {
			if (checkBoxMap.containsKey(path)) {
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * Returns the map's live key view, so later put, remove or clear calls show up in any set
		 * already returned.
		 */
		public Set<String> keySet() {
			return checkBoxMap.keySet();
		}

		public int size() {
			return checkBoxMap.size();
		}

		/**
		 * Also resets deviceFolderCount to zero along with the entries.
		 */
		public void clear() {
			checkBoxMap.clear();
			deviceFolderCount=0;
		}

		/**
		 * A duplicate key replaces the earlier value, so each key occurs at most once.
		 */
		public void put(final String key, final String fullPath) {
			checkBoxMap.put(key, fullPath);
		}
		
		/**
		 * Removing a key that is not present leaves the map unchanged.
		 */
		public void remove(String fullPath) {
			checkBoxMap.remove(fullPath);
		}
	}
}
