/*
 * Lists local files and folders in a RecyclerView and marks each one as already backed up or still
 * selectable. A row counts as backed up when the store holds the hash of the file's last-modified
 * string, length string and name under a lower-cased remote path. That path starts with "/Other
 * Files" when the "dedup" preference is "yes", and with the device identifier otherwise. The
 * hosting Context must implement BackupFileListener, which owns the selection state and receives
 * clicks. setStore must be called before updateCount, and before binding with idle false. The four
 * scratch string fields are overwritten by both updateCount and onBindViewHolder.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.OtherFilesListingActivity;

import java.io.File;
import java.util.ArrayList;

import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.BackupUtility;
import app.util.StringListStore;

public class OtherFilesBackupAdapter extends RecyclerView.Adapter<OtherFilesBackupAdapter.OtherFilesHolder>
{

	/**
	 * Callbacks the hosting screen provides. The adapter reads the selection through isSelected
	 * and isPathSelected and reports changes through the other methods.
	 */
	public interface BackupFileListener
	{
		public void onItemClicked(int position);
		public boolean isPathSelected(String path);
		public void onSelectionChanged(boolean selected);
		public void selectPath(String path, boolean selected);
		public void markFile(File file, boolean selected);
		public boolean isSelected(String path);
		public void deselectPath(String path);
	}

	private Context context = null;
	private BackupFileListener listener = null;
	private LayoutInflater inflater = null;
	private ArrayList<OtherFilesListingActivity.FileItem> items = null;
	/**
	 * While true, rows hide the path, shield and checkbox. setIdle(false) switches them to showing
	 * backup status.
	 */
	private boolean idle = true;
	/**
	 * Number of items still to back up. Only updateCount sets it, and getCount returns the last
	 * computed value.
	 */
	private int count;
	private SharedPreferences prefs = null;
	private String dedupSetting = "no";
	public StringListStore store = null;
	private String pathPrefix="";
	private String fileName="";
	private String keyName="";
	private String hashValue="";
	private String deviceName;



	public OtherFilesBackupAdapter(Context context, ArrayList<OtherFilesListingActivity.FileItem> items)
	{
		this.context = context;
		// This cast throws ClassCastException if the Context does not implement
		// BackupFileListener.
		listener = (BackupFileListener)context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.items = items;

		prefs = AppPrefs.getInstance();

		// Read once at construction, so a later change to the "dedup" preference only affects a
		// newly created adapter.
		dedupSetting =  prefs.getString("dedup", "no");

		deviceName = AppUtils.getDeviceIdentifier(this.context);
	}

	/**
	 * Compares the stored value for the lower-cased key with the hash, ignoring case. It adds no
	 * path prefix, so the caller must pass the full store key.
	 */
	public boolean hashMatches(String key, String hash)
	{
		String ch = store.getMapping(key.toLowerCase());

		if(ch.equalsIgnoreCase(hash))
			return true;
		else return false;
	}

	public ArrayList<String> getStoredKeys(String key)
	{
		return store.findList(key);
	}

	public ArrayList<OtherFilesListingActivity.FileItem> getItems()
	{
		return items;
	}

	public int getCount()
	{
		return count;
	}

	public boolean isCached(String key)
	{
		return store.hasList(key);
	}

	public boolean hasEntry(String key)
	{
		return store.hasMapping(key);
	}

	public boolean isIdle()
	{
		return idle;
	}

	public void setStore(StringListStore store)
	{
		this.store = store;
	}

	public void setItems(ArrayList<OtherFilesListingActivity.FileItem> items)
	{
		this.items = items;
	}

	/**
	 * With an empty store every item counts as pending. Otherwise an item counts when the store
	 * lacks its key or holds a different hash, and folders are counted as well as files.
	 */
	public void updateCount()
	{
		if(store.mappingCount() == 0)
		{
			count = items.size();
			return;
		}

		OtherFilesListingActivity.FileItem item;
		int count = 0;

		String basePath = "";

		// Both settings use the same key rule below and differ only in this base path: "/Other
		// Files" versus "/" + device identifier + "/Other Files".
		if(dedupSetting.equalsIgnoreCase("yes"))
			basePath = basePath + "/Other Files";
		else basePath = basePath + "/" + deviceName + "/Other Files";

		for(int i=0; i<items.size(); i++)
		{
			item = items.get(i);

			pathPrefix = AppUtils.getLastModifiedString(item.path);
			fileName = AppUtils.getFileLength(item.path);
			// The three parts are joined with no separator. The store keeps the decimal hashCode
			// of the result as the value.
			keyName = pathPrefix + fileName + item.name;
			hashValue = String.valueOf(keyName.hashCode());

			boolean yes = false;

			if(dedupSetting.equalsIgnoreCase("yes"))
			{
				// The store key is the base path plus the storage-shortened local path, all
				// lower-cased, so paths that differ only in letter case share one entry.
				if(store.hasMapping(basePath.toLowerCase() + BackupUtility.shortenStoragePath(context, item.path).toLowerCase()))
				{
					if(store.getMapping(basePath.toLowerCase() + BackupUtility.shortenStoragePath(context, item.path).toLowerCase()).equalsIgnoreCase(hashValue))
						yes=true;
				}
			}
			else
			{
				if(store.hasMapping(basePath.toLowerCase() + BackupUtility.shortenStoragePath(context, item.path).toLowerCase()))
				{
					if(store.getMapping(basePath.toLowerCase() + BackupUtility.shortenStoragePath(context, item.path).toLowerCase()).equalsIgnoreCase(hashValue))
						yes=true;
				}
			}

			if(yes)
				continue;
			else count++;
		}

		this.count = count;
	}

	public void setIdle(boolean idle)
	{
		this.idle = idle;
	}

	@Override
	public int getItemCount()
	{
		if(items != null)
			return items.size();
		else return 0;
	}

	@Override
	public void onBindViewHolder(OtherFilesHolder holder, int position)
	{
		String name = items.get(position).name;
		String path = items.get(position).path;
		holder.nameView.setText(name);
		holder.pathView.setText(path);
		if(items.get(position).directory)
		{
			holder.iconView.setImageResource(R.drawable.folder_ft);
		}
		else
		{
			// Uses the text after the last dot as the extension. A name with no dot gives
			// lastIndexOf -1, so the whole name is passed.
			int resourceId = AppUtils.getFileIconResource(name.substring(name.lastIndexOf(".") + 1));
			holder.iconView.setImageResource(resourceId);
		}

		if(idle==false)
		{
			holder.pathView.setVisibility(View.VISIBLE);

			pathPrefix = AppUtils.getLastModifiedString(path);
			fileName = AppUtils.getFileLength(path);
			keyName = pathPrefix + fileName + name;
			hashValue = String.valueOf(keyName.hashCode());

			if(dedupSetting.equalsIgnoreCase("yes"))
			{
				String item = "/Other Files" + BackupUtility.shortenStoragePath(context, path);

				// A row is shown as done when its stored hash matches, or when the listener
				// already has the path selected.
				if((store.hasMapping(item.toLowerCase()) && store.getMapping(item.toLowerCase()).equalsIgnoreCase(hashValue)) || listener.isPathSelected(path))
				{
					// Done folders stay clickable so they can still be opened, while done files
					// stop reacting to taps.
					if(items.get(position).directory)
					{
						holder.checkBox.setVisibility(View.GONE);
						holder.shieldView.setVisibility(View.VISIBLE);
						holder.itemView.setClickable(true);
					}
					else
					{
						holder.checkBox.setVisibility(View.GONE);
						holder.shieldView.setVisibility(View.VISIBLE);
						holder.itemView.setClickable(false);
					}
					holder.nameView.setTextColor(Color.GRAY);
					holder.pathView.setTextColor(Color.GRAY);
				}
				else
				{
					holder.checkBox.setVisibility(View.VISIBLE);
					holder.shieldView.setVisibility(View.GONE);
					holder.itemView.setClickable(true);
					holder.nameView.setTextColor(Color.BLACK);
					holder.pathView.setTextColor(Color.BLACK);
				}
			}
			else
			{
				String item = "/" + deviceName + "/Other Files" + BackupUtility.shortenStoragePath(context, path);

				if((store.hasMapping(item.toLowerCase()) && store.getMapping(item.toLowerCase()).equalsIgnoreCase(hashValue)) || listener.isPathSelected(path))
				{
					if(items.get(position).directory)
					{
						holder.checkBox.setVisibility(View.GONE);
						holder.shieldView.setVisibility(View.VISIBLE);
						holder.itemView.setClickable(true);
					}
					else
					{
						holder.checkBox.setVisibility(View.GONE);
						holder.shieldView.setVisibility(View.VISIBLE);
						holder.itemView.setClickable(false);
					}
					holder.nameView.setTextColor(Color.GRAY);
					holder.pathView.setTextColor(Color.GRAY);
				}
				else
				{
					holder.checkBox.setVisibility(View.VISIBLE);
					holder.shieldView.setVisibility(View.GONE);
					holder.itemView.setClickable(true);
					holder.nameView.setTextColor(Color.BLACK);
					holder.pathView.setTextColor(Color.BLACK);
				}
			}
		}
		else
		{
			// In idle mode rows are plain: black text, clickable, with no status shield or
			// checkbox.
			holder.nameView.setTextColor(Color.BLACK);
			holder.pathView.setTextColor(Color.BLACK);
			holder.itemView.setClickable(true);

			if(idle==true)
			{
				holder.pathView.setVisibility(View.GONE);
				holder.shieldView.setVisibility(View.GONE);
				holder.checkBox.setVisibility(View.GONE);
			}
		}


		// Only folder checkboxes take taps directly. For files, the row click handler toggles
		// selection instead.
		if(items.get(position).directory == true)
		{
			holder.checkBox.setClickable(true);
		}
		else holder.checkBox.setClickable(false);

		// The checked state comes from the listener on each bind, so a recycled holder does not
		// keep the previous row's check.
		if(listener.isSelected(path))
			holder.checkBox.setChecked(true);
		else holder.checkBox.setChecked(false);
	}

	@Override
	public OtherFilesHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view = inflater.inflate(R.layout.otherfiles_selective_backupall_item, parent, false);
		return new OtherFilesHolder(view);
	}

	/**
	 * Holds one row's views and handles taps on both the row and its checkbox in onClick, telling
	 * them apart by view id.
	 */
	class OtherFilesHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{

		ImageView iconView;
		TextView nameView;
		TextView pathView;
		CheckBox checkBox;
		ImageView shieldView;
		ProgressBar progressBar;

		public OtherFilesHolder(View v)
		{
			super(v);

			iconView = (ImageView)v.findViewById(R.id.file_icon);
			nameView = (TextView)v.findViewById(R.id.file_name);
			pathView = (TextView)v.findViewById(R.id.file_path);
			checkBox = (CheckBox)v.findViewById(R.id.itemCheckBox);
			shieldView = (ImageView)v.findViewById(R.id.icon_shield);
			progressBar = (ProgressBar)v.findViewById(R.id.title_progress_bar);

			checkBox.setOnClickListener(this);
			v.setOnClickListener(this);
		}

		@Override
		public void onClick(View v)
		{
			// getAdapterPosition can return NO_POSITION (-1) during layout changes. The get then
			// throws, item stays null, and the click is ignored below.
			int position = getAdapterPosition();

			OtherFilesListingActivity.FileItem item = null;

			try
			{
				item = getItems().get(position);
			}
			catch(Exception x)
			{
				x.printStackTrace();
			}

			if(v.getId() == R.id.itemCheckBox)
			{
				if(item == null)
					return;

				checkBox.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				// By the time this runs the CheckBox has already toggled itself, so isChecked is
				// the new state passed to markFile.
				listener.markFile(new File(item.path), checkBox.isChecked());
				listener.onSelectionChanged(true);

				progressBar.setVisibility(View.GONE);
				checkBox.setVisibility(View.VISIBLE);
			}
			else
			{
				if(item == null)
					return;

				// On a row tap, a selected file is deselected, a folder is opened through
				// onItemClicked, and an unselected file is selected and checked.
				if(listener.isSelected(item.path) && item.directory == false)
				{
					listener.deselectPath(item.path);

					checkBox.setChecked(false);
					listener.onSelectionChanged(false);
				}
				else if(item.directory)
				{
					listener.onItemClicked(position);
				}
				else
				{
					listener.selectPath(item.path, false);

					checkBox.setChecked(true);
					listener.onSelectionChanged(true);
				}
			}
		}

	}
}
