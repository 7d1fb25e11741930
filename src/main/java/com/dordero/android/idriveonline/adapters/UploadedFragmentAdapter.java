/*
 * Binds upload-queue rows from a cursor into cells that show the file name, an image and a status
 * word. The category is fixed at construction: categories 1 and 2 load a thumbnail from the file
 * path with Glide, and other categories show an icon chosen by file extension. Category 2 also
 * shows a video badge, set once per holder. Each cell's content description is set to the file
 * path.
 */
package com.dordero.android.idriveonline.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import android.graphics.drawable.Drawable;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyCursorAdapterForRecyclerView;
import com.dordero.android.idriveonline.util.Utility;

public class UploadedFragmentAdapter extends MyCursorAdapterForRecyclerView<UploadedFragmentAdapter.ViewHolder> {

    private LayoutInflater layoutInflater = null;
    private Context context = null;
    /**
     * Set once in the constructor, and read both when holders are created and on every bind.
     */
    private int category;


    public UploadedFragmentAdapter(Context context, Cursor cursor, int category) {
        super(context, cursor);
        this.category = category;
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, Cursor cursor, int position) {
        String fileName = cursor.getString(cursor.getColumnIndex("uploadfilename"));
        String filePath = cursor.getString(cursor.getColumnIndex("uploadfilepath"));
        String status = cursor.getString(cursor.getColumnIndex("uploadstatus"));
        // The text after the last dot, for example "mp4" for "clip.mp4"; a name with no dot yields
        // the whole name, because lastIndexOf returns -1.
        final String strExt = fileName.substring(fileName.lastIndexOf(".")+1) ;
        viewHolder.fileName.setText(fileName);
        // categories 1 and 2 get a thumbnail loaded from the file itself
        if(category == 1  || category == 2){
            // On failure the listener falls back to the extension icon. Both callbacks return
            // false, so Glide still applies its own handling to the target as well.
            Glide.with(context).load(filePath).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    viewHolder.fileImage.setImageResource(Utility.getDrawableID(strExt));
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    viewHolder.fileImage.setImageDrawable(resource);
                    return false;
                }
            }).centerCrop().transition(DrawableTransitionOptions.withCrossFade()).into(viewHolder.fileImage);
        } else {
            viewHolder.fileImage.setImageResource(Utility.getDrawableID(strExt));
        }
        // Status is compared as text: 1 and 7 read uploaded, 6 reads cancelled, and 5 and 8 read
        // failed. Any other value clears the label, which also resets a recycled cell.
        if (status.equals(String.valueOf(1))  || status.equals(String.valueOf(7))) {
            viewHolder.status.setText("uploaded");
        } else if (status.equals(String.valueOf(6))) {
            viewHolder.status.setText("cancelled");
        } else if (status.equals(String.valueOf(5))) {
            viewHolder.status.setText("failed");
        } else if (status.equals(String.valueOf(8))) {
            viewHolder.status.setText("failed");
        } else {
            viewHolder.status.setText("");
        }

        // The full file path is stored as the row view's content description, so it can be read
        // back from the view itself.
        viewHolder.mView.setContentDescription(filePath);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.uploadqueueitem, parent, false);
        return new ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView fileName, status;
        View mView;
        ImageView fileImage, cancelButton, videoIcon;
        ProgressBar progressBar;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            fileImage = (ImageView) view.findViewById(R.id.id_upload_list_image);
            fileName = (TextView) view.findViewById(R.id.id_upload_image_filename);
            status = (TextView) view.findViewById(R.id.id_upload_wait);
            progressBar = (ProgressBar) view.findViewById(R.id.id_upload_progress);
            cancelButton = (ImageView) view.findViewById(R.id.id_upload_cancel);
            videoIcon = (ImageView) view.findViewById(R.id.vdoIcon);

            // The badge, cancel button and progress bar visibilities are set once when the holder
            // is created, not per bind, because none of them depends on the row; only the category
            // decides the badge.
            if (category == 2) {
                videoIcon.setVisibility(View.VISIBLE);
            } else {
                videoIcon.setVisibility(View.GONE);
            }

            cancelButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            status.setVisibility(View.VISIBLE);


        }
    }
}
