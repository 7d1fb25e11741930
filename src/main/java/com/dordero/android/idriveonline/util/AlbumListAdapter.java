/*
 * Shows a list of gallery folders, each row with the folder name, its media count in parentheses
 * and an icon, and reports taps back to the hosting context. The constructor takes both the list
 * and the click listener from its arguments, and rows read from that shared list when bound and
 * when tapped.
 */
package com.dordero.android.idriveonline.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.R;

import java.util.ArrayList;

public class AlbumListAdapter extends RecyclerView.Adapter<AlbumListAdapter.ViewHolder> {

    private ArrayList<BucketItem> items;
    LayoutInflater layoutInflater;
    Context myCon;

    public AlbumListAdapter(Context context, ArrayList<BucketItem> bucketNameslist) {

        myCon = context;
        // The context must implement OnItemClickListner, or this cast throws.
        onItemClickListner = (OnItemClickListner) context;
        items = bucketNameslist;
        layoutInflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    /**
     * Only swaps the list; the caller must notify the adapter to redraw rows.
     */
    public void setItems(ArrayList<BucketItem> bucketNameslist) {
        items = bucketNameslist;
    }

    @Override
    public AlbumListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.galleryalbumlistdata, parent, false);

        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(AlbumListAdapter.ViewHolder holder, final int position) {
        BucketItem listTempItem = items.get(position);
        String tempPath = listTempItem.getBucketPath();
        String name = listTempItem.getBucketName();
        // Takes the name of the folder above the bucket: "/sdcard/DCIM/Camera" becomes
        // "/sdcard/DCIM", then "DCIM". The path must contain "/" for this first substring.
        tempPath = tempPath.substring(0, tempPath.lastIndexOf("/"));
        tempPath = tempPath.substring(tempPath.lastIndexOf("/") + 1);
        holder.name.setText(name);
        holder.count.setText(" (" + listTempItem.getImageCount() + ")");

        // The camera icon is used only for a folder named Camera (any case) directly under DCIM.
        if (tempPath.equals("DCIM") && name.equalsIgnoreCase("Camera"))
            holder.image.setImageResource(R.drawable.gallery_cam);
        else
            holder.image.setImageResource(R.drawable.gallery_other);

    }

    @Override
    public int getItemCount() {
        // A null list shows as zero rows.
        return (null != items ? items.size() : 0);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        TextView name, count;
        ImageView image;

        public ViewHolder(View view) {
            super(view);

            name = (TextView) view.findViewById(R.id.filefoldername);
            count = (TextView) view.findViewById(R.id.id_file_count);
            image = (ImageView) view.findViewById(R.id.iconView);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int id = getAdapterPosition();
            // The position is NO_POSITION while the row is detached or being laid out, so that tap
            // is ignored.
            if (id == RecyclerView.NO_POSITION) {
                return;
            }
            onItemClickListner.onItemClicked(items.get(id).getBucketPath());
        }
    }

    public interface OnItemClickListner {
        void onItemClicked(String data);
    }

    private OnItemClickListner onItemClickListner = null;


}
