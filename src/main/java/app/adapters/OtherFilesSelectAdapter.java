/*
 * Lists local files and folders in a RecyclerView and shows which ones are already backed up to a
 * remote folder, letting the user pick the rest. Each file's status comes from isBackedUp. It
 * hashes the file's last-modified string, length string and name, and asks AppUtils about a remote
 * path built from the constructor's path argument. The finished flag chooses which AppUtils check
 * is used. The hosting Context must implement SelectFileListener, which owns the selection and
 * receives clicks, and setStore must be called before updateCount.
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
import com.dordero.android.idriveonline.activities.OtherFilesSelectingActivity;

import java.io.File;
import java.util.ArrayList;

import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.StringListStore;

public class OtherFilesSelectAdapter extends RecyclerView.Adapter<OtherFilesSelectAdapter.SelectHolder>
{

	/**
	 * Callbacks the hosting screen provides. onPathChecked is called only when a row tap selects a
	 * file.
	 */
	public interface SelectFileListener
	{
		public void onPathChecked(String path);
		public void onItemClicked(int position);
		public boolean isPathSelected(String path);
		public void onSelectionChanged(boolean selected);
		public void selectPath(String path, boolean selected);
		public void markFile(File file, boolean selected);
		public boolean isSelected(String path);
		public void deselectPath(String path);
	}

	private Context context = null;
	private SelectFileListener listener = null;
	private LayoutInflater inflater = null;
	private ArrayList<OtherFilesSelectingActivity.FileEntry> items = null;
	private boolean idle = true;
	private int count;
	private SharedPreferences prefs = null;
	private String dedupSetting = "no";
	public StringListStore store = null;

	/**
	 * Remote folder that local file names are appended to when isBackedUp builds the path it
	 * checks.
	 */
	private String remoteRoot = "";
	/**
	 * Chooses the check in isBackedUp. False asks containsItem, and true calls updateRecordFlag
	 * with "finished" and returns its result.
	 */
	private boolean checkFinished = false;
	private String deviceName;

	public OtherFilesSelectAdapter(Context context, ArrayList<OtherFilesSelectingActivity.FileEntry> items, String path, boolean finished)
	{
		this.context = context;
		listener = (SelectFileListener)context;
		// The inflater comes from the application context rather than directly from the given
		// Context.
		inflater = (LayoutInflater)context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.items = items;

		prefs = AppPrefs.getInstance();

		dedupSetting =  prefs.getString("dedup", "no");

		deviceName = AppUtils.getDeviceIdentifier(this.context);

		remoteRoot = path;
		checkFinished = finished;
	}

	public ArrayList<OtherFilesSelectingActivity.FileEntry> getItems()
	{
		return items;
	}

	public int getCount()
	{
		return count;
	}

	/**
	 * Appends the file name to remoteRoot, adding a slash only when needed: "/Backup" or
	 * "/Backup/" with "/sdcard/a.txt" both give "/Backup/a.txt". A path with no slash gives
	 * lastIndexOf -1, so the whole path is used as the name. The hash sent with it is the decimal
	 * hashCode of the last-modified string, length string and name joined without separators.
	 */
	public boolean isBackedUp(String path)
	{
		String suffix = path.substring(path.lastIndexOf("/") + 1);
		String value = AppUtils.getFileLength(path);
		String key = AppUtils.getLastModifiedString(path) + value + suffix;
		int hash = key.hashCode();

		String remotePath = remoteRoot;

		if(!remotePath.endsWith("/"))
			remotePath = remotePath + "/" + suffix;
		else remotePath = remotePath + suffix;

		if(checkFinished == false)
		{
			return AppUtils.containsItem(context, remotePath , String.valueOf(hash));
		}
		else
		{
			return AppUtils.updateRecordFlag(context, suffix, remoteRoot, "finished", String.valueOf(hash));
		}
	}

	public boolean isIdle()
	{
		return idle;
	}

	public void setStore(StringListStore store)
	{
		this.store = store;
	}

	public void setItems(ArrayList<OtherFilesSelectingActivity.FileEntry> items)
	{
		this.items = items;
	}

	/**
	 * The store is consulted only for its size. When it is empty, every item counts, including
	 * folders. Otherwise only files for which isBackedUp is false are counted, and folders are
	 * skipped.
	 */
	public void updateCount()
	{
		if(store.mappingCount() == 0)
		{
			count = items.size();
			return;
		}

		OtherFilesSelectingActivity.FileEntry item;
		int count = 0;

		for(int i=0; i<items.size(); i++)
		{
			item = items.get(i);

			String path = item.path;

			// Both preference branches apply the same test, so dedupSetting does not change the
			// count here.
			if(dedupSetting.equalsIgnoreCase("yes"))
			{
				if(!item.directory)
				{
					if(isBackedUp(path) == false)
						count++;
				}
			}
			else
			{
				if(!item.directory)
				{
					if(isBackedUp(item.path) == false)
						count++;
				}
			}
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
	public void onBindViewHolder(SelectHolder holder, int position)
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

			if(dedupSetting.equalsIgnoreCase("yes"))
			{
				// A row is shown as done when isBackedUp is true or the listener already has the
				// path selected. isBackedUp runs again every time the row is bound.
				if(isBackedUp(path) || listener.isPathSelected(path))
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
				if(isBackedUp(path) || listener.isPathSelected(path))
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
	public SelectHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view = inflater.inflate(R.layout.otherfiles_selective_backupall_item, parent, false);
		return new SelectHolder(view);
	}

	/**
	 * Holds one row's views and handles taps on both the row and its checkbox in onClick, telling
	 * them apart by view id.
	 */
	class SelectHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{

		ImageView iconView;
		TextView nameView;
		TextView pathView;
		CheckBox checkBox;
		ImageView shieldView;
		ProgressBar progressBar;

		public SelectHolder(View v)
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
			// The whole handler is wrapped, so any failure is printed and the tap ignored. One
			// example is NO_POSITION (-1) from getAdapterPosition, which makes get throw.
			try
			{
				int position = getAdapterPosition();

				OtherFilesSelectingActivity.FileEntry item = getItems().get(position);

				if(v.getId() == R.id.itemCheckBox)
				{
					checkBox.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);
					// By the time this runs the CheckBox has already toggled itself, so isChecked
					// is the new state passed to markFile.
					listener.markFile(new File(item.path), checkBox.isChecked());
					listener.onSelectionChanged(true);

					progressBar.setVisibility(View.GONE);
					checkBox.setVisibility(View.VISIBLE);
				}
				else
				{
					// On a row tap, a selected file is deselected and a folder is opened. An
					// unselected file is selected, reported through onPathChecked, and checked.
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
						listener.onPathChecked(item.path);

						checkBox.setChecked(true);
						listener.onSelectionChanged(true);
					}
				}
			}
			catch(Exception x)
			{
				x.printStackTrace();
			}
		}

	}
}
