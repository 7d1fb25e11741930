/*
 * Shows a list of albums in a RecyclerView, where each row holds the album name, its item count in
 * parentheses and an icon, and a tap reports the album's path to the hosting context. The
 * constructor takes the click listener from the context itself, so that context must implement
 * OnAlbumClickListener. onCreateViewHolder builds each row once, and onBindViewHolder fills it per
 * position from the shared items list, which setItems can swap.
 */
package app.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.R;

import java.util.ArrayList;

public class AlbumListAdapter extends RecyclerView.Adapter<AlbumListAdapter.AlbumViewHolder> {
    private ArrayList<AlbumItem> items;
    Context context;
    LayoutInflater inflater;
    private OnAlbumClickListener listener = null;

    public AlbumListAdapter(Context context, ArrayList<AlbumItem> items) {

        this.context = context;
        // The cast throws ClassCastException if the context passed in does not implement
        // OnAlbumClickListener.
        this.listener = (OnAlbumClickListener) context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public interface OnAlbumClickListener {
        public void onAlbumClick(String albumPath);
    }

    @Override
    public void onBindViewHolder(AlbumViewHolder holder, int position) {
        AlbumItem item = items.get(position);
        String path = item.getPath();
        String name = item.getName();
        // Example: path "/sdcard/DCIM/Camera" gives parent path "/sdcard/DCIM" and parent name
        // "DCIM", so that album gets the camera icon.
        String albumParentPath = path.substring(0, path.lastIndexOf("/"));
        String albumParentName = albumParentPath.substring(albumParentPath.lastIndexOf("/") + 1);

        holder.nameView.setText(name);
        holder.countView.setText(" (" + item.getCount() + ")");

        // Only a folder named Camera, in any letter case, directly under a folder named DCIM gets
        // the camera icon; every other album gets the generic icon.
        if (albumParentName.equals("DCIM")) {
            if (name.equalsIgnoreCase("Camera")) {
                holder.iconView.setImageResource(R.drawable.gallery_cam);
            } else {
                holder.iconView.setImageResource(R.drawable.gallery_other);
            }
        } else {
            holder.iconView.setImageResource(R.drawable.gallery_other);
        }
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.galleryalbumlistdata, parent, false);
        return new AlbumViewHolder(view);
    }


    /**
     * Only the reference is replaced; the RecyclerView is not told, so a notify call is needed
     * before the rows show the new list.
     */
    public void setItems(ArrayList<AlbumItem> items) {
        this.items = items;
    }


    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameView;
        TextView countView;
        ImageView iconView;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.filefoldername);
            countView = (TextView) itemView.findViewById(R.id.id_file_count);
            iconView = (ImageView) itemView.findViewById(R.id.iconView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int pos = getAdapterPosition();
            // NO_POSITION means the holder is not bound to an item at the moment, for example
            // between a removal and the next layout, so there is no album path to report.
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            listener.onAlbumClick(items.get(pos).getPath());
        }
    }


}
