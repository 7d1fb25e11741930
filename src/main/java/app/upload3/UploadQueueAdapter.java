/*
 * Binds upload-queue rows to list items with a thumbnail, a video badge, a file name, a cancel
 * button, and either a wait label or a progress bar. bindView reads the row's _id, uploadfilename,
 * uploadfilepath and uploadstatus columns. For rows with status "2" among the first four
 * positions, it asks the owning fragment, which must be an UploadInProgressFragment, for the
 * file's progress. Each cancel button carries its file path and row id in its tag, and the shared
 * click listener parses that tag and passes both values to the same fragment's handleUploadError.
 */
package app.upload3;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import util.AppUtils;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.upload.UploadInProgressFragment;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import androidx.cursoradapter.widget.CursorAdapter;

public class UploadQueueAdapter extends CursorAdapter {

    private LayoutInflater inflater;
    int count = 0;

    String placeholder = "";
    private final Object lock = new Object();
    protected boolean enabled = false;
    private boolean pending = false;
    private Fragment fragment;
    Context context;

    public UploadQueueAdapter(Context context, Cursor c, Fragment fragment){
        super(context, c);
        count = (c == null ? 0 : c.getCount());
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.fragment = fragment;
        this.context = context;
    }

    public ImageView thumbnail;
    public TextView fileNameText , waitText;
    public ProgressBar progressBar;
    public ImageView cancelButton , vdoIcon;

    @Override
    public void changeCursor(Cursor newCursor) {
    	super.changeCursor(newCursor);
        count = (newCursor == null ? 0 : newCursor.getCount());
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        thumbnail = (ImageView) view.findViewById(R.id.id_upload_list_image);
        fileNameText= (TextView) view.findViewById(R.id.id_upload_image_filename);
        waitText = (TextView) view.findViewById(R.id.id_upload_wait);
        progressBar = (ProgressBar) view.findViewById(R.id.id_upload_progress);
        cancelButton = (ImageView) view.findViewById(R.id.id_upload_cancel);
        vdoIcon = (ImageView) view.findViewById(R.id.vdoIcon);
        // Hidden by default and shown below only for video files, so a recycled view never keeps
        // the badge from its previous row.
        vdoIcon.setVisibility(View.GONE);

        // All rows share one listener; each row is told apart by the tag set later in bindView.
        cancelButton.setOnClickListener(cancelClickListener);

        int position = cursor.getPosition();

        int nameCollumnIndex = cursor.getColumnIndex("uploadfilename");
        int pathCollumnIndex = cursor.getColumnIndex("uploadfilepath");
        int statusCollumnIndex = cursor.getColumnIndex("uploadstatus");
        int idColIndex = cursor.getColumnIndex("_id");

        String rowId = cursor.getString(idColIndex);
        String fileName = cursor.getString(nameCollumnIndex);
        String filePath = cursor.getString(pathCollumnIndex);
        String status = cursor.getString(statusCollumnIndex);

        String mimeType = AppUtils.getMimeType(fileName);

        view.setContentDescription(filePath);
        String extension=fileName.substring(fileName.lastIndexOf(".")+1);
        // The extension icon is set first, so the row shows something while Glide loads, and the
        // icon stays if the load call throws.
        thumbnail.setImageResource(AppUtils.getFileIconResource(extension));
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);

        if (mimeType.indexOf("image") != -1 || mimeType.indexOf("video") != -1) {  //image
            try {

                // The callback captures this final copy so it targets this row's view even after a
                // later bind reassigns the shared thumbnail field.
                final ImageView rowThumbnail = thumbnail;
                com.bumptech.glide.Glide.with(this.context)
                        .load(filePath)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                rowThumbnail.setImageDrawable(resource);
                                return false;
                            }
                        }).centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade()).into(thumbnail);


            } catch (Exception e1) {

            }
        } else {
            thumbnail.setImageResource(AppUtils.getFileIconResource(extension));
        }

        if(AppUtils.isVideoFile(fileName)){
            vdoIcon.setVisibility(View.VISIBLE);
        }else{ vdoIcon.setVisibility(View.GONE); }

        // The tag holds the path, the separator <!pos!> and then the _id, for example
        // "/a/b.jpg<!pos!>42"; the cancel listener splits it back into those two parts.
        cancelButton.setTag(filePath + "<!pos!>" + rowId);
        fileNameText.setText(fileName);

        // Only rows with status "2" in the first four cursor positions show live progress; every
        // other row shows the wait label.
        if (status.equals("2") && position < 4) {

            String progress = ((UploadInProgressFragment) fragment).getServiceStatus(filePath);
            waitText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // The bar's tag records which file it shows; because views are recycled, a different
            // file resets the bar to 0. For example, a bar at 40 for file A that is rebound to
            // file B starts at 0, and a reported "15" then moves it to 15.
            if (!filePath.equals(progressBar.getTag())) {
                progressBar.setTag(filePath);
                progressBar.setProgress(0);
            }
            if (progress != null) {
                // getServiceStatus returns the progress as text, which is parsed as an int; a null
                // result leaves the bar unchanged.
                int progEvent = Integer.parseInt(progress);
                // For the same file the bar only moves forward; a smaller reported value is ignored.
                if (progEvent > progressBar.getProgress()) {
                    progressBar.setProgress(progEvent);
                }
            }

        } else {
            waitText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated against the parent to get its layout parameters but not attached, because the
        // list view attaches it.
        return inflater.inflate(R.layout.uploadqueueitem, parent, false);

    }

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            // Splits the tag built in bindView: index 0 is the file path and index 1 is the row's
            // _id, parsed as an int.
            String [] tagDetail = v.getTag().toString().split("<!pos!>");
            String path = tagDetail[0];
            int rowId = Integer.parseInt(tagDetail[1]); // The _id not the String 'id' column

            ((UploadInProgressFragment) fragment).handleUploadError(path,rowId);

        }
    };
}
