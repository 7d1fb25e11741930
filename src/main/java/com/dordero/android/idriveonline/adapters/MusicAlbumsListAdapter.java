/*
 * Shows music album buckets as a RecyclerView list, one row per BucketItem with its name, and
 * reports taps back to the hosting Context. The constructor casts that Context to
 * OnItemClickListner, so the host must implement it. Each ViewHolder's click handler looks up the
 * tapped item in the shared items list and passes its path and name to the host. setItems swaps
 * the list without notifying the adapter, so callers that replace it must notify for rows to
 * refresh.
 */
package com.dordero.android.idriveonline.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.BucketItem;

import java.util.ArrayList;

public class MusicAlbumsListAdapter extends RecyclerView.Adapter<MusicAlbumsListAdapter.ViewHolder> 
{
	private ArrayList<BucketItem> items = null;
	private Context myCon = null;
	private LayoutInflater layoutInflater = null;
	private OnItemClickListner onItemClickListner = null; 
	
	public MusicAlbumsListAdapter(Context myCon, ArrayList<BucketItem> albumItems) 
	{
		super();
		this.myCon = myCon;
		// The cast throws ClassCastException when the Context does not implement
		// OnItemClickListner.
		onItemClickListner = (OnItemClickListner)myCon;
		this.items = albumItems;
		layoutInflater = (LayoutInflater)myCon.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setItems(ArrayList<BucketItem> albumItems)
	{
		this.items = albumItems;
	}
	
	@Override
	public MusicAlbumsListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
	{
		View photoView = layoutInflater.inflate(R.layout.galleryalbumlistdata, parent, false);
		return new ViewHolder(photoView);
	}
	
	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener 
	{
		TextView name;
		TextView count;
		ImageView image;

		public ViewHolder(View view) 
		{
			super(view);
			name  = (TextView) view.findViewById(R.id.filefoldername);
			count = (TextView)view.findViewById(R.id.id_file_count);
			image = (ImageView)view.findViewById(R.id.iconView);
			view.setOnClickListener(this);
			
			// The count label in the row layout stays hidden for every album row.
			count.setVisibility(View.GONE);
		}

		@Override
		public void onClick(View v) 
		{
			// The position is read at tap time rather than captured at bind, because holders are
			// reused across rows.
			int position = this.getAdapterPosition();
			
			onItemClickListner.onItemClicked(items.get(position).getBucketPath(), items.get(position).getBucketName());
		}
  } 
	
	public void onBindViewHolder(MusicAlbumsListAdapter.ViewHolder viewHolder, final int position) 
	{
		BucketItem item = items.get(position);
		
		String bucketPath = item.getBucketPath();
		String bucketName = item.getBucketName();
		
		int x = bucketPath.lastIndexOf("/");
		String imageName = bucketPath.substring(0, x);
		
		x = imageName.lastIndexOf("/");
		imageName = imageName.substring(x + 1);
		
		viewHolder.name.setText(bucketName);
	}
	 
	public int getItemCount() 
	{
		// A null list yields zero rows, so the adapter can be built before any albums are loaded.
		return items != null ? items.size() : 0;
	}
	
	public interface OnItemClickListner
	{
		 public void onItemClicked(String bucketPath, String bucketName);
	}
}
