/*
 * Shows albums in a RecyclerView, one row per AlbumItem, and passes a tapped row's path and name
 * to the hosting Context. The constructor casts that Context to OnAlbumClickListener, so it must
 * implement the interface or construction throws ClassCastException. Each holder hides its count
 * view and routes clicks through getAdapterPosition to the listener, while binding sets only the
 * name text.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.R;

import java.util.ArrayList;

import app.util.AlbumItem;

public class AlbumListAdapter extends RecyclerView.Adapter<AlbumListAdapter.AlbumViewHolder> {

    private Context context;
    private ArrayList<AlbumItem> albums;
    private LayoutInflater inflater;
    private OnAlbumClickListener listener = null;


    // Interface for handling album clicks
    public interface OnAlbumClickListener {
        void onAlbumClick(String sPath,String albumName);
    }

    public AlbumListAdapter(Context context, ArrayList<AlbumItem> albums) {
        this.context = context;
        this.listener = (OnAlbumClickListener) context;
        this.albums = albums;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onBindViewHolder(AlbumViewHolder holder, int pos) {

        AlbumItem item = albums.get(pos);
        String sPath = item.getPath();
        String sName = item.getName();
        // The path must contain a "/" or substring(0, -1) throws StringIndexOutOfBoundsException,
        // e.g. "/a/b/c.jpg" becomes "/a/b".
        sPath = sPath.substring(0,sPath.lastIndexOf("/"));
        String aName = sPath.substring(sPath.lastIndexOf("/")+1);
        holder.nameView.setText(sName);
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.galleryalbumlistdata, parent, false);
        return new AlbumViewHolder(view);
    }

    class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameView;
        TextView countView ;
        ImageView iconView ;

        public AlbumViewHolder(View item) {
            super(item);
            nameView = (TextView) item.findViewById(R.id.filefoldername);
            countView = (TextView)item.findViewById(R.id.id_file_count);
            iconView = (ImageView)item.findViewById(R.id.iconView);
            item.setOnClickListener(this);
            // The count view is hidden once per holder, so no row ever shows count text.
            countView.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View v) {
            int pos = getAdapterPosition();
            // NO_POSITION is reported while the holder is detached or its position is not yet
            // recomputed, and returning here avoids albums.get(-1).
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            listener.onAlbumClick(albums.get(pos).getPath(),albums.get(pos).getName());
        }

    }

    @Override
    public int getItemCount() {
        // A null list, as after setAlbums(null), yields zero rows rather than a
        // NullPointerException.
        return albums != null ? albums.size() : 0;
    }

    /**
     * Only the reference is swapped, so the RecyclerView redraws only after a notify call.
     */
    public void setAlbums(ArrayList<AlbumItem> albumList) {
        this.albums = albumList;
    }
}
