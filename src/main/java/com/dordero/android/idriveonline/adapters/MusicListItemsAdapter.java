/*
 * Lists music files from a cursor as selectable rows for a selective backup, greying out and
 * locking each file found already backed up in the destination folder. The destination path is
 * built once in the constructor. Selection lives in checkBoxMap, keyed by file path, which is also
 * each row's view tag. Clicks toggle the map, binding re-applies it to recycled rows and drops
 * backed-up files from it, and each click is reported through OnItemSelectedListener. On the first
 * bind, list_musicFiles is filled with every cursor file not yet backed up.
 */
package com.dordero.android.idriveonline.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyCursorAdapterForRecyclerView;
import com.dordero.android.idriveonline.util.HashMapEntitiy;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.UtilityBackupAll;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MusicListItemsAdapter extends MyCursorAdapterForRecyclerView<MusicListItemsAdapter.ViewHolder>
{
	private LayoutInflater layoutInflater = null;
	private Context context = null;
	private OnItemSelectedListener onItemSelectedListener = null;
	private HashMapEntitiy oHashMapEntitiy = null;
	private String destinationPath = "";
	
	/**
	 * Maps each selected file path to the adapter position it was clicked at, or to -1 for entries
	 * restored by setPreviousSelectedCheckboxMap.
	 */
	public HashMap<String, Integer> checkBoxMap = new HashMap<String, Integer>();
	/**
	 * Paths of cursor files not already backed up, filled by the first onBindViewHolder that finds
	 * it empty and never cleared here.
	 */
	public List<String> list_musicFiles = new ArrayList<String>();
	
	public MusicListItemsAdapter(Context con, Cursor c, String ubPath, String destinationFolderName) 
	{
		super(con, c);
		context = con;
		// The cast throws ClassCastException unless the Context implements OnItemSelectedListener.
		onItemSelectedListener = (OnItemSelectedListener)con;
		layoutInflater = (LayoutInflater)con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
		// Avoids a doubled slash: "/Music/" and "/Music" with folder "Rock" both give
		// "/Music/Rock".
		if (ubPath.endsWith("/")) 
		{
			this.destinationPath = ubPath + destinationFolderName;
		} else 
		{
			this.destinationPath = ubPath + "/" + destinationFolderName;
		}
	}
	
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view = layoutInflater.inflate(R.layout.music_selective_backupall_item, parent, false);
        return new ViewHolder(view);
	}
	
	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		private ImageView shieldImage = null;
		private CheckBox checkBox = null;
		private TextView itemName = null;
		
		public ViewHolder (View view) 
		{
			super(view);
			
			shieldImage = (ImageView)view.findViewById(R.id.id_shield);
			checkBox = (CheckBox)view.findViewById(R.id.itemCheckBox);
			itemName = (TextView)view.findViewById(R.id.file_name);
			
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view)
		{
			int position = this.getAdapterPosition();
			// The tag is the file path set in onBindViewHolder, so selection follows the file
			// rather than the recycled row.
			String id = (String)view.getTag();
			
			if (checkBoxMap.containsKey(id)) 
			{
                checkBox.setChecked(false);
                checkBoxMap.remove(id);
            } 
			else
            {
                    checkBox.setChecked(true);
                    checkBoxMap.put(id, position);
            }
			
			// The host is notified after the map changes, so it reads the updated selection.
			onItemSelectedListener.onItemSelected(position);
		}
	}
	
	public static interface OnItemSelectedListener 
	{
		public void onItemSelected (int postionSelected);
	}
	
	/**
	 * Must be called before rows are bound while Utility.isAccountCreatedNewely is true, since
	 * that branch reads this object.
	 */
	public void setHashMapEntitiy(HashMapEntitiy hsh_obj) 
	{
		oHashMapEntitiy = hsh_obj;
	}
	
	@Override
	public void onBindViewHolder(ViewHolder holder, Cursor cursor, int position) 
	{
		// Reads for this row come first, because the scan further down moves the cursor again.
		cursor.moveToPosition(position);
		
		String path = cursor.getString(mdataIdColumn);
		
		int pos = path.lastIndexOf("/");
		// lastIndexOf gives -1 when there is no slash, so the whole path becomes the file name.
		String fileName = path.substring(pos + 1);
		
		// Starts from Utility.getFileSize's value. For accounts that are not new, it is replaced
		// by the cached value under destinationPath + "/" + fileName, or stored there when absent.
		String localmd5 = Utility.getFileSize(path);

		holder.itemName.setText(fileName);
		
		if (!Utility.isAccountCreatedNewely(context)) {
			try {
				if (UtilityBackupAll.getLocalMd5().containsKey(
						destinationPath + "/" + fileName)) {
					localmd5 = UtilityBackupAll.getLocalMd5().get(
							destinationPath + "/" + fileName);
				} else {
					try {
						UtilityBackupAll.AddItemToLocalMd5(destinationPath + "/"
								+ fileName, localmd5);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				// The cached checksum could not be read
				localmd5 = "";
				e.printStackTrace();
			}
		}
				
		if(Utility.isAccountCreatedNewely(context)){
		String temp_destination = destinationPath;
		if(!temp_destination.endsWith("/"))
				temp_destination = temp_destination + "/";
		
		// The key is the destination with one trailing slash plus the file name, both lowercased:
		// "/Music/Rock" and "Song.mp3" give "/music/rock/song.mp3". The row is locked only when
		// the key exists and its checksum equals localmd5.
		if(oHashMapEntitiy.conatainsPath(temp_destination.toLowerCase()+fileName.toLowerCase()) && oHashMapEntitiy.getmd5PathChecksum(temp_destination.toLowerCase()+fileName.toLowerCase()).equals(localmd5))
		{
			// A file already backed up cannot stay selected, even when it was restored from an
			// earlier selection.
			if( checkBoxMap.containsKey(path))
			{
				checkBoxMap.remove(path);
			}
			holder.checkBox.setVisibility(View.GONE);
			holder.itemView.setClickable(false);
			holder.shieldImage.setVisibility(View.VISIBLE);
			holder.itemName.setTextColor(Color.GRAY);
		}
		else
		{
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.itemView.setClickable(true);
			holder.shieldImage.setVisibility(View.GONE);
			holder.itemName.setTextColor(Color.BLACK);
		}
		}
		else{
			// Accounts that are not new check the value against the MD5 table for the destination
			// folder instead.
			if(Utility.isFileExists_Commonpath_MD5table(context, this.destinationPath, localmd5))
			{
				if( checkBoxMap.containsKey(path))
				{
					checkBoxMap.remove(path);
				}
				holder.checkBox.setVisibility(View.GONE);
				holder.itemView.setClickable(false);
				holder.shieldImage.setVisibility(View.VISIBLE);
				holder.itemName.setTextColor(Color.GRAY);
			}
			else
			{
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.itemView.setClickable(true);
				holder.shieldImage.setVisibility(View.GONE);
				holder.itemName.setTextColor(Color.BLACK);
			}
		}
		
		// Tag and checkbox state are set on every bind because holders are reused; otherwise a
		// recycled row would show another file's selection.
		holder.itemView.setTag(path);
        if (checkBoxMap.containsKey(path))
        {
                holder.checkBox.setChecked(true);
        } 
        else
        {
                holder.checkBox.setChecked(false);
        }

		
		// Runs only while the list is empty, so normally the scan happens once. If no file
		// qualifies, the list stays empty and the scan repeats on later binds. Each cursor row
		// gets the same value lookup and backed-up test as above, and the cursor is left on its
		// last row.
		if(list_musicFiles != null && list_musicFiles.size() == 0)
		{
		for (int i = 0; i < cursor.getCount(); i++) 
		{
			cursor.moveToPosition(i);
			String fPath = cursor.getString(mdataIdColumn);
			int posi = fPath.lastIndexOf("/");
			String fName = fPath.substring(posi + 1);
			
			String fLocalmd5 = Utility.getFileSize(fPath);
			
			if (!Utility.isAccountCreatedNewely(context)) {
				try {
					if (UtilityBackupAll.getLocalMd5().containsKey(
							destinationPath + "/" + fName)) {
						fLocalmd5 = UtilityBackupAll
								.getLocalMd5()
								.get(destinationPath + "/" + fName);
					} else {
						try {
							UtilityBackupAll.AddItemToLocalMd5(destinationPath + "/"
									+ fName, fLocalmd5);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					fLocalmd5 = "";
					e.printStackTrace();
				}
			}
			if(Utility.isAccountCreatedNewely(context)){
			String temp_destination = destinationPath;

        	if(!temp_destination.endsWith("/"))
        			temp_destination = temp_destination + "/";
        	
			if(oHashMapEntitiy.conatainsPath(temp_destination.toLowerCase()+fName.toLowerCase()) && oHashMapEntitiy.getmd5PathChecksum(temp_destination.toLowerCase()+fName.toLowerCase()).equals(fLocalmd5))
			{
				// Already backed up; not offered for selection
			}
			else
			{
				// The contains check keeps each path in the list at most once.
				if(!list_musicFiles.contains(fPath))
				{
					list_musicFiles.add(fPath);
				}
			}
			}
			else{

				if(Utility.isFileExists_Commonpath_MD5table(context, this.destinationPath, fLocalmd5))
				{
					// Already backed up; not offered for selection
				}
				else
				{
					if(!list_musicFiles.contains(fPath))
					{
						list_musicFiles.add(fPath);
					}
				}
			}
		}
	  	
		}		
	}	
	
	/**
	 * Restores earlier selections by path, with -1 marking that no click position is known; a
	 * repeated path just overwrites its entry.
	 */
	public void setPreviousSelectedCheckboxMap(ArrayList<String> selectedItems)
	{
		for(String nodeId : selectedItems)
		{
			checkBoxMap.put(nodeId, -1);
		}
	}
}
