/*
 * Shows a grid of face thumbnails from a cursor, one row per face, with rows built by
 * SectionedCursorAdapter. A row click goes to the host activity when the adapter is in non-edit
 * mode. In edit mode the click toggles that row's entry in checkBoxMap, keyed by cursor position,
 * and onBindViewHolder reads the same map to draw each checkbox, so selections survive view
 * recycling. createHeadersForCursor returns no header positions, and the section name and title
 * methods return empty strings. The host activity must implement OnListItemClickListener, or the
 * constructor's cast throws ClassCastException.
 */
package com.dordero.android.people.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.adapters.SectionedCursorAdapter;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.widget.FastScrollRecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FaceViewAdapter extends SectionedCursorAdapter<FaceViewAdapter.ViewHolder> implements FastScrollRecyclerView.SectionedAdapter {

    private LayoutInflater layoutInflater = null;
    private Context context = null;
    private HashMap<String, Long> map = new HashMap<String, Long>();
    private SimpleDateFormat descriptive_formatter = null;

    private SharedPreferences settings = null;

    private OnListItemClickListener onListItemClickListener = null;
    private int MODE = Constants.NON_EDIT_MODE;

    private HashMap<Long, Integer> itemsPerHeader = null;
    public HashMap<Integer, String> checkBoxMap = null;
    /**
     * Static, so it is shared by every instance, and each constructor call replaces it with a new
     * empty map.
     */
    public static HashMap<String, String> tagged_names = null;
    /**
     * Labels for the current and previous day, formatted as "d MMMM yyyy".
     */
    String today = "", yesterday = "";
    private String enckey ;
    /**
     * The activity is cast to OnListItemClickListener here, so any activity passed in must
     * implement it.
     */
    public FaceViewAdapter(Context context, Activity activity, Cursor cursor) {
        super(context, cursor);
        this.context = context;
        onListItemClickListener = (OnListItemClickListener) activity;

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        descriptive_formatter = new SimpleDateFormat("d MMMM yyyy");

        Date date = new Date();
        Date prevdate = null;
        today = descriptive_formatter.format(new Date());
        long then = date.getTime();
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, so then holds the same moment one day earlier, and
        // yesterday is formatted from it.
        long one_day = (24 * 60 * 60 * 1000); // One day in milisecond which is 86400000
        then = then - one_day;
        prevdate = new Date(then);
        yesterday = descriptive_formatter.format(prevdate);

        settings = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        enckey = settings.getString("encpassword", "");
        // The stored key is decrypted only when a non-empty value was saved; otherwise enckey
        // stays as read.
        if (!(null == enckey || enckey.equalsIgnoreCase(""))) {
            enckey = Utility.getDecryptedPvtKey(context.getApplicationContext(), enckey);
        }

        checkBoxMap = new HashMap<Integer, String>();
        tagged_names = new HashMap<String, String>();
    }

    /**
     * Holds the views of either layout; ids absent from the inflated layout come back as null from
     * findViewById.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView imageView = null;
        private ImageView vdoIcon = null;
        private TextView dateheader = null;
        private TextView placeheader = null;
        private TextView dateonlyheader = null;
        private ImageView checkboxImage = null;
        private TextView myImageViewText = null;
        private View gradient_view;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.photo_imageView);
            vdoIcon = (ImageView) itemView.findViewById(R.id.vdoIcon);
            myImageViewText = (TextView) itemView.findViewById(R.id.myImageViewText);
            dateheader = (TextView) itemView.findViewById(R.id.date_header_text);
            placeheader = (TextView) itemView.findViewById(R.id.place_header_text);
            dateonlyheader = (TextView) itemView.findViewById(R.id.date_only_text);
            checkboxImage = (ImageView) itemView.findViewById(R.id.id_checkbox_image);
            gradient_view = itemView.findViewById(R.id.gradient_view);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Reads the position at click time rather than at bind time, so rows that moved after
            // binding still resolve to the right item.
            final int position = getAdapterPosition();
            String filename;
            String sourcepath;
            String tagname;
            final boolean isHeaderClick = isHeaderPosition(position);
            if (isHeaderClick) {
                // A header was clicked, do nothing for now.
            } else {
                final int cursorPosition = getCursorPositionForPosition(position);

                // Guards against a cursor that was swapped out or has shrunk since the row was
                // bound.
                if (null != getCursor() && cursorPosition < getCursor().getCount()) {
                    if (getCursor().moveToPosition(cursorPosition)) {
                        filename = getCursor().getString(getCursor().getColumnIndex("filename"));

                        sourcepath = getCursor().getString(getCursor().getColumnIndex("sourcepath"));

                        tagname = getCursor().getString(getCursor().getColumnIndex("tagname"));

                        // Non-edit mode forwards the row's file data to the activity; edit mode
                        // only toggles the selection.
                        if (MODE == Constants.NON_EDIT_MODE) {
                            onListItemClickListener.onItemClick(cursorPosition, filename, sourcepath, tagname);
                        } else {
                            if (checkBoxMap.containsKey(cursorPosition)) {
                                checkBoxMap.remove(cursorPosition);
                                // The checkbox is redrawn in place instead of rebinding the row,
                                // so it matches checkBoxMap right away.
                                checkboxImage.setBackgroundResource(R.drawable.checkbox_not_selected_bg);
                            } else {
                                checkBoxMap.put(cursorPosition, filename);
                                checkboxImage.setBackgroundResource(R.drawable.checkbox_selected_bg);
                            }
                            // Lets the host refresh its menu after each selection change.
                            onListItemClickListener.invalidatemenu();
                        }

                    }
                }
            }
        }
    }

    public interface OnListItemClickListener {
        void onItemClick(int position, String filename, String sourcepath, String tagname);

        void onItemLongClick(int position, String filename, String sourcepath, String tagname);

        void invalidatemenu();
    }

    @Override
    public FaceViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Create a new View; view type 0 is a header
        if (viewType == 0) {
            view = layoutInflater.inflate(R.layout.people_header_item, parent, false);
        } else {
            view = layoutInflater.inflate(R.layout.people_thumbnails, parent, false);
        }

        // Use that View to create a ViewHolder.
        FaceViewAdapter.ViewHolder vh = new FaceViewAdapter.ViewHolder(view);

        return vh;
    }

    @Override
    protected void onBindViewHolder(FaceViewAdapter.ViewHolder viewHolder, Cursor cursor, int listPosition, boolean isHeader) {
        // Selection is keyed by cursor position, not list position, to match the keys onClick
        // stores.
        int cursorPosition = getCursorPositionForPosition(listPosition);

        String filename = cursor.getString(cursor.getColumnIndex("filename"));
        String sourcepath = cursor.getString(cursor.getColumnIndex("sourcepath"));
        String tagname = cursor.getString(cursor.getColumnIndex("tagname"));

        // Header rows only hide their date and place labels; no image is loaded for them.
        if (isHeader) {
            viewHolder.dateonlyheader.setVisibility(View.INVISIBLE);
            viewHolder.dateheader.setVisibility(View.INVISIBLE);
            viewHolder.placeheader.setVisibility(View.INVISIBLE);
        } else {
            String password = settings.getString("password", "");
            String servername = settings.getString("servername", "");
            String dedup = settings.getString("dedup", "no");
            // Glide loads sourcepath as a bitmap, caches it on disk and shows the placeholder
            // until the load finishes.
            Glide.with(context)
                    .asBitmap()
                    .load(sourcepath)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.placeholder_bg)
                    .into(viewHolder.imageView);

            // "NA" marks a face without a name: named faces show the gradient and the name, and
            // others hide both.
            if (!tagname.equalsIgnoreCase("NA")) {
                viewHolder.gradient_view.setVisibility(View.VISIBLE);
                viewHolder.myImageViewText.setVisibility(View.VISIBLE);
                viewHolder.myImageViewText.setText(tagname);
            } else {
                viewHolder.gradient_view.setVisibility(View.GONE);
                viewHolder.myImageViewText.setVisibility(View.GONE);
                viewHolder.myImageViewText.setText("");
            }

            // Video files get the play overlay icon; all other files hide it.
            if (Utility.willThumbFormForVideo(filename)) {
                viewHolder.vdoIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.vdoIcon.setVisibility(View.GONE);
            }

            // Checkboxes show only in edit mode, filled or empty according to checkBoxMap.
            if (getMODE() == Constants.EDIT_MODE) {
                viewHolder.checkboxImage.setVisibility(View.VISIBLE);
                if (checkBoxMap.containsKey(cursorPosition)) {
                    viewHolder.checkboxImage.setBackgroundResource(R.drawable.checkbox_selected_bg);
                } else {
                    viewHolder.checkboxImage.setBackgroundResource(R.drawable.checkbox_not_selected_bg);
                }
            } else {
                viewHolder.checkboxImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the cursor's current row and records sourcepath to tagname unless the name is "NA"; a
     * repeated sourcepath overwrites the earlier name.
     */
    private void getTaggedNames() {
        String sourcepath = getCursor().getString(getCursor().getColumnIndex("sourcepath"));
        String tagname = getCursor().getString(getCursor().getColumnIndex("tagname"));

        if (!tagname.equalsIgnoreCase("NA")) {
            tagged_names.put(sourcepath, tagname);
        }
    }

    @Override
    public String getSectionName(int position) {
        // get your section name for item in position
        return "";
    }

    public String getSectionTitle(int i) {
        return "";
    }

    public String getheader(String header) {
        return "";
    }

    @Override
    protected List<Integer> createHeadersForCursor(Cursor cursor) {
        // Returns an empty list, so no cursor position is reported as a header.
        List<Integer> headerPositions = new ArrayList<Integer>(1);

        return headerPositions;
    }

    /**
     * Only stores the mode; visible rows show or hide their checkboxes when they are next rebound,
     * and checkBoxMap is kept across mode changes.
     */
    public void setMode(int mode) {
        this.MODE = mode;
    }

    public int getMODE() {
        return MODE;
    }

}
