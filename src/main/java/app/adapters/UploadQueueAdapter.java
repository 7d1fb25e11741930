/*
 * Binds upload-queue cursor rows to a RecyclerView, showing each file's name, a thumbnail or
 * file-type icon, and a status label taken from the uploadstatus column. The mode set in the
 * constructor decides the rendering: 1 or 2 load the local uploadfilepath with Glide and fall back
 * to the extension's icon on failure, any other value shows the icon only, and 2 also shows the
 * video marker. Each holder hides the progress bar and cancel button and keeps the status text
 * visible.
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
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dordero.android.idriveonline.R;

import app.cursor.CursorRecyclerAdapter;
import util.AppUtils;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class UploadQueueAdapter extends
        CursorRecyclerAdapter<UploadQueueAdapter.UploadViewHolder> {
    // ------------------------------------------------------------------------
    // Instance Variables
    // ------------------------------------------------------------------------
    private LayoutInflater inflater = null;
    /**
     * Read by both bindViewHolder and UploadViewHolder's constructor, and never changed after
     * construction.
     */
    private int mode;
    private Context context;

    // ------------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------------

    public UploadQueueAdapter(Context ctx, Cursor c, int mode) {
        super(ctx, c);
        this.mode = mode;

        context = ctx;
        inflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Reads the uploadfilename, uploadfilepath and uploadstatus columns of the row the cursor is
     * on.
     */
    @Override
    public void bindViewHolder(final UploadViewHolder holder, Cursor cursor, int position) {
        String uploadfilename = cursor.getString(cursor
                .getColumnIndex("uploadfilename"));
        String uploadfilepath = cursor.getString(cursor
                .getColumnIndex("uploadfilepath"));
        final String uploadStatus = cursor.getString(cursor
                .getColumnIndex("uploadstatus"));
        // Takes the text after the last dot: "clip.mp4" gives "mp4", while "README", with no dot,
        // has lastIndexOf -1 and yields the whole name.
        final String extension = uploadfilename.substring(uploadfilename
                .lastIndexOf(".") + 1);
        holder.fileNameText.setText(uploadfilename);

        if (mode != 1 && mode != 2) {
            holder.thumbnail.setImageResource(AppUtils
                    .getFileIconResource(extension));
        } else {

            // Returning false from both callbacks leaves Glide to go on with its normal handling
            // of the target.
            Glide.with(context)
                    .load(uploadfilepath)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model,
                                                       Target<Drawable> target, DataSource dataSource,
                                                       boolean isFirstResource) {

                            holder.thumbnail.setImageDrawable(resource);

                            return false;
                        }

                        // On failure the thumbnail shows the icon for the file's extension.
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            holder.thumbnail.setImageResource(AppUtils
                                    .getFileIconResource(extension));

                            return false;
                        }
                    })
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.thumbnail);
        }

        // Statuses are compared as strings: "1" or "7" show uploaded, "6" the cancelled text, "5"
        // or "8" failed, and any other value clears the label, so a reused holder keeps no old
        // status.
        if (uploadStatus.equals(String.valueOf(1))
                || uploadStatus.equals(String.valueOf(7))) {
            holder.statusText.setText(R.string.uploaded);
        } else if (uploadStatus.equals(String
                .valueOf(6))) {
            holder.statusText.setText(R.string.SCHEDULEBACKUP_ISCANCELLED);
        } else if (uploadStatus.equals(String
                .valueOf(5))
                || uploadStatus.equals(String
                .valueOf(8))) {
            holder.statusText.setText(R.string.failed);
        } else {
            holder.statusText.setText("");
        }

        // The row's content description is set to the file's full upload path.
        holder.rowView.setContentDescription(uploadfilepath);
    }


    @Override
    public UploadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater
                .inflate(R.layout.uploadqueueitem, parent, false);

        UploadViewHolder vh = new UploadViewHolder(view);

        return vh;
    }

    /**
     * An inner (non-static) class, so it can read the adapter's mode; the visibility set here is
     * fixed for the holder's life because mode never changes.
     */
    class UploadViewHolder extends RecyclerView.ViewHolder {
        View rowView;
        ImageView thumbnail;
        TextView fileNameText;
        TextView statusText;
        ProgressBar progressBar;
        ImageView cancelButton;
        ImageView videoIcon;

        public UploadViewHolder(View v) {
            super(v);

            rowView = v;
            thumbnail = (ImageView) v
                    .findViewById(R.id.id_upload_list_image);
            fileNameText = (TextView) v
                    .findViewById(R.id.id_upload_image_filename);
            statusText = (TextView) v.findViewById(R.id.id_upload_wait);
            progressBar = (ProgressBar) v
                    .findViewById(R.id.id_upload_progress);
            cancelButton = (ImageView) v
                    .findViewById(R.id.id_upload_cancel);
            videoIcon = (ImageView) v.findViewById(R.id.vdoIcon);

            // Only mode 2 shows the video marker, and every row gets the same choice.
            if (mode == 2) {
                videoIcon.setVisibility(View.VISIBLE);
            } else {
                videoIcon.setVisibility(View.GONE);
            }

            cancelButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);
        }
    }
}
