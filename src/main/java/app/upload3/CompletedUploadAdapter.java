/*
 * Binds rows of an upload-info cursor to list items that show a thumbnail, a file name and a
 * destination folder. CursorAdapter calls newView to inflate an item and bindView to fill it from
 * the cursor's current row. bindView reads the uploadfilename, uploadfilepath and uploaddestpath
 * columns and rewrites device names in the destination when a device list exists. It then shows
 * either a Glide-loaded preview for image or video MIME types or an icon chosen by file extension.
 * changeCursor keeps count equal to the row count of the cursor in use.
 */
package app.upload3;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import util.AppUtils;

import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.R;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import androidx.cursoradapter.widget.CursorAdapter;

public class CompletedUploadAdapter extends CursorAdapter {

    private LayoutInflater inflater;
    Context context;

    /**
     * Row count of the current cursor, or 0 when the cursor is null; the constructor and
     * changeCursor keep it in step.
     */
    int count = 0;
    private final Object lock = new Object();

    protected boolean enabled = false;
    private boolean pending = false;
    String placeholder = "";

    public CompletedUploadAdapter(Context context, Cursor c) {

        super(context, c);
        count = (c == null ? 0 : c.getCount());
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    /**
     * Every row shares these fields: each bindView call points them at the views of the row being
     * bound, so afterwards they refer only to the last bound row.
     */
    public ImageView thumbnail;
    public TextView fileNameText, sourcePathText;

    @Override
    public void changeCursor(Cursor newCursor) {
        super.changeCursor(newCursor);
        count = (newCursor == null ? 0 : newCursor.getCount());
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        thumbnail = (ImageView) view.findViewById(R.id.id_upload_list_image);
        // The Glide listener captures this final local copy, so the callback sets the drawable on
        // this row's view even after a later bindView has moved the thumbnail field to another
        // row.
        final ImageView rowThumbnail = thumbnail;

        fileNameText = (TextView) view.findViewById(R.id.id_upload_image_filename);
        sourcePathText = (TextView) view.findViewById(R.id.id_upload_file_src_path);
        
        
        int nameCollumnIndex = cursor.getColumnIndex("uploadfilename");
        int pathCollumnIndex = cursor.getColumnIndex("uploadfilepath");
        int destPathCollumnIndex = cursor.getColumnIndex("uploaddestpath");
        
        
        String fileName = cursor.getString(nameCollumnIndex);
        String filePath = cursor.getString(pathCollumnIndex);
        String destPath = cursor.getString(destPathCollumnIndex);
        
        // Device names in the destination are rewritten only when the device list is non-null and
        // has at least one entry; otherwise the stored path is shown unchanged.
        if(DeviceList.getDevices(this.context) != null && DeviceList.getDevices(this.context).size() > 0) {
        	destPath = AppUtils.replaceDeviceNames(this.context, destPath, DeviceList.getDevices(this.context));
        }
        

        String mimeType = AppUtils.getMimeType(fileName);
        
       	// Takes the text after the last dot; with no dot, lastIndexOf gives -1, so the whole name
       	// is used. For example, "clip.mp4" gives "mp4" and "notes" gives "notes".
       	String extension=fileName.substring(fileName.lastIndexOf(".")+1);

        // Matches "image" or "video" anywhere in the MIME string, so a type such as "video/mp4"
        // takes the preview path.
        if (mimeType.indexOf("image") != -1 || mimeType.indexOf("video") != -1) {  //image
            try {

                com.bumptech.glide.Glide.with(this.context)
                        .load(filePath)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // Returning false leaves the failure to Glide's default handling
                                // for the target.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                rowThumbnail.setImageDrawable(resource);
                                // The drawable is set here directly, and returning false also lets
                                // Glide deliver it to the target passed to into().
                                return false;
                            }
                        }).centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade()).into(thumbnail);


            } catch (Exception e1) {

                // fall back to the file type icon
                thumbnail.setImageResource(AppUtils.getFileIconResource(extension));
            }
        } else {//file
            thumbnail.setImageResource(AppUtils.getFileIconResource(extension));

        }

        fileNameText.setText(fileName);

        // The root path "/" is shown as the localized home label instead of a bare slash.
        if (destPath.equals("/") && destPath.length() == 1) {
            sourcePathText.setText(R.string.home);
        } else {
            sourcePathText.setText(destPath);
        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // Inflated with no parent; bindView fills the new item afterwards.
        View row = inflater.inflate(R.layout.uploadcompleteitem, null);

        return row;
    }

}
