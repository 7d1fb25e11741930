/*
 * Binds rows of an upload-queue cursor to list items that show the file name, a thumbnail or
 * extension icon, and either a progress bar or a waiting label. A ProgressListener supplied by the
 * host gives the current progress for each file path and receives cancel requests. Each row's
 * cancel button re-reads the cursor at that holder's adapter position and passes the row's path,
 * destination and name to cancelSingleUpload. The category chosen at construction decides the
 * image: 1 and 2 load the file through Glide, 2 also shows a video icon, and any other value uses
 * the extension icon.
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

public class UploadingFragmentAdapter extends MyCursorAdapterForRecyclerView<UploadingFragmentAdapter.ViewHolder> {
  private Context context = null;
	private int category;
	private LayoutInflater layoutInflater = null;
  /**
   * Called on every bind of an uploading row and on every cancel tap without a null check, so the
   * constructor needs a non-null listener.
   */
  private ProgressListener progressListener = null;
	public UploadingFragmentAdapter(Context context, Cursor c, int category, ProgressListener progressListener) {
		super(context,c);
		this.category = category;
		this.context = context;
    this.progressListener = progressListener;
    // Fetched once here and reused by onCreateViewHolder for every new row.
    layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
    public interface ProgressListener {
        void cancelSingleUpload(int mode, String uploadFilePath, String destPath, String fileName);
        int  getProgress(String filePath);
    }
    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    class ViewHolder extends RecyclerView.ViewHolder {
        View mView;
        ImageView fileImage;
        TextView fileName;
        TextView status;
        ProgressBar progressBar;
        ImageView cancelButton;
        ImageView videoIcon;
        public ViewHolder(View v) {
            super(v);
            mView = v;
            fileImage   = (ImageView)   v.findViewById(R.id.id_upload_list_image);
            fileName    = (TextView)    v.findViewById(R.id.id_upload_image_filename);
            status      = (TextView)    v.findViewById(R.id.id_upload_wait);
            progressBar = (ProgressBar) v.findViewById(R.id.id_upload_progress);
            cancelButton= (ImageView)   v.findViewById(R.id.id_upload_cancel);
            videoIcon   = (ImageView)   v.findViewById(R.id.vdoIcon);
            // Reads the adapter's category field, so the video icon's visibility is set once per
            // holder when it is created, not on each bind.
            if(category == 2)
                videoIcon.setVisibility(View.VISIBLE);
            else
                videoIcon.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // These guards return early when there is no cursor, it is closed, or the
                        // position lies past the last row; other failures, such as reading columns
                        // after an unsuccessful move, end in the catch below.
                        int position = getAdapterPosition();
                        if (getCursor() == null) return;
                        if (position >= getCursor().getCount()) return;
                        if (getCursor().isClosed()) return;
                        getCursor().moveToPosition(position);
                        // Columns are looked up by name on each tap, so the cursor must carry
                        // uploadfilepath, uploaddestpath and uploadfilename.
                        String uploadFilePath = getCursor().getString(getCursor().getColumnIndex("uploadfilepath"));
                        String destPath = getCursor().getString(getCursor().getColumnIndex("uploaddestpath"));
                        String fileName = getCursor().getString(getCursor().getColumnIndex("uploadfilename"));
                        progressListener.cancelSingleUpload(category, uploadFilePath, destPath, fileName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
	@Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor, int position) {
		String previewFile  =  cursor.getString(cursor.getColumnIndex("uploadfilename"));
		String uploadFilePath  = cursor.getString(cursor.getColumnIndex("uploadfilepath"));
	    String fileType = cursor.getString(
	    		cursor.getColumnIndex("uploadstatus"));
	    // Takes everything after the last dot, for example "clip.mp4" gives "mp4"; a name with no
	    // dot gives index -1 + 1 = 0, so the whole name is used.
	    String extnType = previewFile.substring(previewFile.lastIndexOf(".")+1);
	    viewHolder.fileName.setText(previewFile);
      if(category == 1 || category == 2) {
	      Glide.with(context).load(uploadFilePath)
	          .listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // On load failure, fall back to the extension icon. Returning true consumes the
                // event, so the target keeps this icon.
                viewHolder.fileImage.setImageResource(Utility.getDrawableID(extnType));
                return true;
            }
            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                viewHolder.fileImage.setImageDrawable(resource);
                // Returning false lets Glide also hand the drawable to the target, so the
                // cross-fade transition still runs.
                return false;
            }
          })
	          .centerCrop()
	          .transition(DrawableTransitionOptions.withCrossFade())
	          .placeholder(R.drawable.jpeg_ft)
	          .into(viewHolder.fileImage);
      } else {
          viewHolder.fileImage.setImageResource(Utility.getDrawableID(extnType));
      }

	    // Only a status value of "2" shows the progress bar filled from the listener; every other
	    // value shows the waiting text instead.
	    if(fileType.equals(String.valueOf(2))) {
            viewHolder.status.setVisibility(View.GONE);
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            viewHolder.progressBar.setProgress(progressListener.getProgress(uploadFilePath));
        } else {
            viewHolder.status.setVisibility(View.VISIBLE);
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.status.setText(context.getResources().getString(R.string.Upload_wait));
        }
      // Tags each row view with its source path, so the view can be matched to its file.
      viewHolder.mView.setContentDescription(uploadFilePath);
	}
  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // attachToRoot is false because RecyclerView attaches the returned view itself.
    View view = layoutInflater.inflate(R.layout.uploadqueueitem, parent, false);
    ViewHolder viewHolder = new ViewHolder(view);
    return viewHolder;
  }
}
