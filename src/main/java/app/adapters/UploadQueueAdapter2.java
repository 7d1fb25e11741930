/*
 * Binds the rows of an upload-queue cursor to RecyclerView items, showing each file's name, a
 * thumbnail, and either upload progress or a waiting label. The adapter's mediaType is fixed at
 * construction. Types 1 and 2 make Glide load a thumbnail from the file path, any other type shows
 * an icon chosen by extension, and type 2 also shows the video marker. Progress values and
 * cancellation are delegated to the UploadCallbacks listener. The cancel button reads its row from
 * the shared cursor at the holder's adapter position before calling the listener.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dordero.android.idriveonline.R;

import app.cursor.CursorRecyclerAdapter;
import util.AppUtils;

public class UploadQueueAdapter2 extends CursorRecyclerAdapter<UploadQueueAdapter2.UploadViewHolder> {

    private Context context;
    private int mediaType;
    /**
     * Obtained once in the constructor and reused by every onCreateViewHolder call.
     */
    private LayoutInflater inflater = null;
    private UploadCallbacks listener;

    public UploadQueueAdapter2(Context context, Cursor cursor, int mediaType, UploadCallbacks listener) {
        super(context, cursor);
        this.mediaType = mediaType;
        this.context = context;
        this.listener = listener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindViewHolder(final UploadViewHolder holder, Cursor cursor, int i) {
        String imgName = cursor.getString(cursor.getColumnIndex("uploadfilename"));
        final String imgFilePath = cursor.getString(cursor.getColumnIndex("uploadfilepath"));
        String status = cursor.getString(cursor.getColumnIndex("uploadstatus"));

        // Takes the text after the last dot, so "clip.mp4" gives "mp4". A name with no dot yields
        // the whole name, because lastIndexOf returns -1 and the substring starts at 0.
        String fileExtn = imgName.substring(imgName.lastIndexOf(".") + 1);
        holder.fileName.setText(imgName);

        if (mediaType == 1 || mediaType == 2) {
            Glide.with(context).load(imgFilePath).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    // On failure the icon for the extension replaces the placeholder. Returning
                    // false leaves the target's normal failure handling in place.
                    holder.thumbnail.setImageResource(AppUtils.getFileIconResource(fileExtn));
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    // Returning false lets the request continue to the target as usual, including
                    // the cross-fade.
                    holder.thumbnail.setImageDrawable(resource);
                    return false;
                }
            }).centerCrop().transition(DrawableTransitionOptions.withCrossFade()).placeholder(R.drawable.jpeg_ft).into(holder.thumbnail);
        } else {
            holder.thumbnail.setImageResource(AppUtils.getFileIconResource(fileExtn));
        }

        // Status "2" means the upload is running: the bar replaces the wait text and takes its
        // value from the listener for this file path. Any other status shows the localized waiting
        // label instead.
        if (status.equals(String.valueOf(2))) {
            holder.waitText.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(listener.getUploadProgress(imgFilePath));
        } else {
            holder.waitText.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);
            holder.waitText.setText(context.getResources().getString(R.string.Upload_wait));
        }
        // The file path becomes the row's content description.
        holder.itemView.setContentDescription(imgFilePath);
    }

    @Override
    public UploadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.uploadqueueitem, parent, false);
        return new UploadViewHolder(view);
    }

    /**
     * Looks up the row's views once. The video marker depends only on the adapter's mediaType, so
     * its visibility is set here rather than on every bind.
     */
    class UploadViewHolder extends RecyclerView.ViewHolder {

        View itemView;
        ProgressBar progressBar;
        ImageView thumbnail;
        TextView fileName;
        TextView waitText;
        ImageView cancelButton;
        ImageView videoIcon;

        public UploadViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            thumbnail = itemView.findViewById(R.id.id_upload_list_image);
            fileName = itemView.findViewById(R.id.id_upload_image_filename);
            waitText = itemView.findViewById(R.id.id_upload_wait);
            progressBar = itemView.findViewById(R.id.id_upload_progress);
            cancelButton = itemView.findViewById(R.id.id_upload_cancel);
            videoIcon = itemView.findViewById(R.id.vdoIcon);
            if (mediaType == 2) {
                videoIcon.setVisibility(View.VISIBLE);
            } else {
                videoIcon.setVisibility(View.GONE);
            }
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The position is read at click time. The checks below return early when
                        // there is no cursor, when the position is past the last row, or when the
                        // cursor is closed.
                        int position = getAdapterPosition();
                        if (getCursor() == null) {
                            return;
                        }
                        if (position >= getCursor().getCount()) {
                            return;
                        }
                        if (getCursor().isClosed()) {
                            return;
                        }

                        getCursor().moveToPosition(position);
                        String filepath = getCursor().getString(getCursor().getColumnIndex("uploadfilepath"));
                        String itemDestPath = getCursor().getString(getCursor().getColumnIndex("uploaddestpath"));
                        String fileName = getCursor().getString(getCursor().getColumnIndex("uploadfilename"));
                        // Passes the adapter's mediaType with the row's source path, destination
                        // path and file name. How the upload is actually cancelled is left to the
                        // listener.
                        listener.cancelUpload(mediaType, filepath, itemDestPath, fileName);
                    } catch (Exception e) {
                        // Any failure while reading the row is printed, and the click has no
                        // effect.
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * The owner of the upload queue implements this. getUploadProgress supplies the bar value
     * while a row is bound, and cancelUpload is called from each row's cancel button.
     */
    public interface UploadCallbacks {
        int getUploadProgress(String filePath);

        void cancelUpload(int mediaType, String filePath, String destPath, String fileName);
    }
}
