/*
 * Shows media files from a Cursor in a RecyclerView, greying out those already backed up under a
 * remote folder and letting the user check the rest into selectedItems.
 * AppUtils.isNewBackupApproach chooses which check each bind uses. The new check compares
 * backupIndex, set through setStore, with the file's length string. The old check asks
 * AppUtils.existsInStore. A bind that finds unbackedPaths empty also scans every cursor row to
 * fill that list, and every bind ends by calling the listener's onDataChanged.
 */
package app.adapters;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.cursor.CursorRecyclerAdapter;
import app.util.AppUtils;
import app.util.BackupUtility;
import app.util.StringListStore;

public class SelectiveBackupAdapter extends CursorRecyclerAdapter<SelectiveBackupAdapter.ItemHolder>
{
	public interface  SelectionListener
	{
		public void onDataChanged();
		public void onItemClicked(int position);
	}

	private LayoutInflater inflater = null;
	private Context context = null;
	private SelectionListener listener = null;
	private StringListStore backupIndex = null;
	
	private String remotePath = "";
	/**
	 * Maps each selected file path to the adapter position at selection time, or to -1 when the
	 * path was added by preselect.
	 */
	public HashMap<String, Integer> selectedItems = new HashMap<String, Integer>();
	/**
	 * Paths of all cursor rows that are not backed up, filled by the full-cursor scan in
	 * onBindViewHolder.
	 */
	public List<String> unbackedPaths = new ArrayList<>();
	/**
	 * Set only to true here, when any bound row is not backed up.
	 */
	public boolean needsBackup = false;
	
	public SelectiveBackupAdapter(Context context, Cursor cursor, String remotePath, String mediaType)
	{
		super(context, cursor);
		
		this.context = context;
		// This cast throws ClassCastException if the Context does not implement SelectionListener.
		this.listener = (SelectionListener)context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Appends the media type as a child folder: "/Backup" or "/Backup/" with "Music" both give
		// "/Backup/Music".
		if(remotePath.endsWith("/"))
			remotePath = remotePath + mediaType;
		else remotePath = remotePath + "/" + mediaType;
		
		this.remotePath = remotePath;
	}

	
	class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		private ImageView shieldView = null;
		private CheckBox checkBox = null;
		private TextView nameView = null;
		
		public ItemHolder(View view) 
		{
			super(view);
			
			shieldView = (ImageView)view.findViewById(R.id.id_shield);
			checkBox = (CheckBox)view.findViewById(R.id.itemCheckBox);
			nameView = (TextView)view.findViewById(R.id.file_name);
			
			view.setOnClickListener(this);
		}

		@Override
		public void onClick(View v)
		{
			int pos = getAdapterPosition();
			
			// The row's path comes from the tag set in onBindViewHolder. A tap toggles the path in
			// selectedItems and shows the same state on the checkbox.
			String path = (String)v.getTag();
			
			if(selectedItems.containsKey(path))
			{
				checkBox.setChecked(false);
				selectedItems.remove(path);
			}
			else
			{
				checkBox.setChecked(true);
				selectedItems.put(path, pos);
			}
			
			listener.onItemClicked(pos);
		}
		
	}

	@Override
	public void onBindViewHolder(ItemHolder holder, Cursor cursor, int pos) 
	{
		cursor.moveToPosition(pos);
		
		// mdataIdColumn is inherited from CursorRecyclerAdapter, and its value is used as the full
		// local file path.
		String path = cursor.getString(mdataIdColumn);

		String name = path.substring(path.lastIndexOf("/") + 1);
				
		// In both approaches, the value compared against the remote record is the file length
		// string.
		String value = AppUtils.getFileLength(path);
		
		holder.itemView.setTag(path);
		
		holder.nameView.setText(name);
		
		if(!AppUtils.isNewBackupApproach(context))
		{
			// Use the cached value if present, otherwise cache the local one
			try
			{
				if(BackupUtility.getRemoteFileHashes().containsKey(remotePath + "/" + name))
				{
					value = (String)BackupUtility.getRemoteFileHashes().get(remotePath + "/" + name);
				}
				else 
				{
					try
					{
						BackupUtility.addRemoteFileHash(remotePath + "/" + name, value);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
				
			}
			catch(Exception ex)
			{
				// Any failure while reading or updating the cached hashes leaves value empty
				// before the backup check.
				value="";
				ex.printStackTrace();
			}
		}
				
		if(AppUtils.isNewBackupApproach(context))
		{
			String basePath = remotePath;
			if(!basePath.endsWith("/"))  basePath+="/";
						
			// The index key is the lower-cased remote folder plus the file name, while the value
			// comparison is case-sensitive.
			if(backupIndex.hasMapping((basePath+name).toLowerCase()) && backupIndex.getMapping((basePath+name).toLowerCase()).equals(value))
			{
				// A backed-up row is dropped from the selection, including a path that preselect
				// added.
				if(selectedItems.containsKey(path))
					selectedItems.remove(path);
								
				holder.checkBox.setVisibility(View.GONE);
				holder.itemView.setClickable(false);
				holder.shieldView.setVisibility(View.VISIBLE);
				
				holder.nameView.setTextColor(Color.GRAY);
			}
			else
			{
				
				needsBackup=true;
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.itemView.setClickable(true);
				holder.shieldView.setVisibility(View.GONE);
				
				holder.nameView.setTextColor(Color.BLACK);
			}
		}
		else
		{
			if(AppUtils.existsInStore(context, remotePath+"/"+name, value))
			{				
				selectedItems.remove(path);
				
				holder.checkBox.setVisibility(View.GONE);
				holder.itemView.setClickable(false);
				holder.shieldView.setVisibility(View.VISIBLE);
				
				holder.nameView.setTextColor(Color.GRAY);
			}
			else
			{
				needsBackup=true;
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.itemView.setClickable(true);
				holder.shieldView.setVisibility(View.GONE);
				
				holder.nameView.setTextColor(Color.BLACK);
			}
		}		
		
		
		if(selectedItems.containsKey(path))
		{
			holder.checkBox.setChecked(true);
		}
		else holder.checkBox.setChecked(false);
		
		// The scan runs only while the list is empty, so it normally fills once. If every row is
		// backed up, the list stays empty and the scan repeats on later binds.
		if(unbackedPaths != null && unbackedPaths.size() == 0)
		{
			int index = 0;
			
			while(index < cursor.getCount())
			{
				cursor.moveToPosition(index);
				
				String currentPath = cursor.getString(mdataIdColumn);

				String currentName = currentPath.substring(currentPath.lastIndexOf("/") + 1);
						
				String currentValue = AppUtils.getFileLength(currentPath);
				
				if(!AppUtils.isNewBackupApproach(context))
				{
					try
					{
						if(BackupUtility.getRemoteFileHashes().containsKey(remotePath + "/" + currentName))
						{
							currentValue = (String)BackupUtility.getRemoteFileHashes().get(remotePath + "/" + currentName);
						}
						else 
						{
							try
							{
								BackupUtility.addRemoteFileHash(remotePath + "/" + currentName, currentValue);
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
						}
						
					}
					catch(Exception ex)
					{
						currentValue="";
						ex.printStackTrace();
					}
				}
				
				if(AppUtils.isNewBackupApproach(context))
				{
					String basePath1 = remotePath;
					if(!basePath1.endsWith("/"))  basePath1+="/";
					
					// && binds tighter than ||, so a row is skipped when it matches the index or
					// is already in the list. The second test also keeps duplicates out.
					if(backupIndex.hasMapping((basePath1+currentName).toLowerCase()) && backupIndex.getMapping((basePath1+currentName).toLowerCase()).equals(currentValue) || unbackedPaths.contains(currentPath))
					{
						//nothing to do
					}
					else
					{						
						unbackedPaths.add(currentPath);
					}
				}
				else
				{
					if(AppUtils.existsInStore(context, remotePath+"/"+currentName, currentValue) || unbackedPaths.contains(currentPath))
					{
						//nothing to do
					}
					else
					{
						unbackedPaths.add(currentPath);
					}
				}
				
				index++;
			}
		}
		
		// Called after every bind, including rebinds while scrolling.
		listener.onDataChanged();
	}

	@Override
	public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) 
	{
		View view = inflater.inflate(R.layout.music_selective_backupall_item, parent, false);
		return new ItemHolder(view);
	}
	
	public void setStore(StringListStore store)
	{
		this.backupIndex = store;
	}
	
	/**
	 * Marks the given paths as selected before binding. Any of them later found to be backed up is
	 * removed from the selection during its bind.
	 */
	public void preselect(ArrayList<String> names)
	{
		for(String name : names)
		{
			selectedItems.put(name, -1);
		}
	}
	
}
