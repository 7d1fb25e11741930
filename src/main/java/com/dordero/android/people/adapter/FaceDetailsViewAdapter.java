/*
 * Feeds a sectioned RecyclerView of face photos from a cursor, inserting a date header before the
 * first row of each savedateonly value. createHeadersForCursor computes the header positions that
 * the base class uses to map adapter positions to cursor rows. onCreateViewHolder picks the header
 * or photo layout, and onBindViewHolder fills a header with a date label or loads a photo
 * thumbnail from the server. Credentials and the server name come from shared preferences. Taps on
 * photo cells go, with the row's source path and device id, to the activity, which must implement
 * OnListItemClickListener.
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
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.widget.FastScrollRecyclerView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FaceDetailsViewAdapter extends SectionedCursorAdapter<FaceDetailsViewAdapter.ViewHolder> implements FastScrollRecyclerView.SectionedAdapter {

    private LayoutInflater layoutInflater = null;
    private Context context = null;
    private HashMap<String, Long> map = new HashMap<String, Long>();
    /**
     * There are three patterns: numeric month/day/year, a long form used for header labels and for
     * today and yesterday, and month-year for the fast scroll section name.
     */
    private SimpleDateFormat formatter=null, descriptive_formatter=null,mmmYYYY_formatter=null;
    private SharedPreferences settings=null;
    private OnListItemClickListener onListItemClickListener = null;
    private HashMap<Long,Integer> itemsPerHeader = null;
    public HashMap<Integer, String> checkBoxMap = null;
    /**
     * Long-form labels for the current and previous day are fixed when the adapter is built, so
     * headers compare against those dates until it is recreated.
     */
    String today="", yesterday="";
    private Set<String> mergeFaceSet = new HashSet<String>();
    private String enckey, username;

    public FaceDetailsViewAdapter(Context context, Activity activity, Cursor cursor) {
        super(context, cursor);
        this.context = context;
        // Throws ClassCastException unless the activity implements OnListItemClickListener.
        onListItemClickListener = (OnListItemClickListener) activity;
        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        formatter = new SimpleDateFormat("MM/dd/yyyy");
        descriptive_formatter=new SimpleDateFormat("d MMMM yyyy");
        mmmYYYY_formatter=new SimpleDateFormat("MMM yyyy");

        Date date = new Date();
        today=descriptive_formatter.format(new Date());
        // Steps back one day from now to get yesterday's label.
        yesterday=descriptive_formatter.format(new Date(date.getTime() - 86400000));

        settings = context.getSharedPreferences("IDrivePrefFile", 0);
        username = settings.getString("username", "");
        enckey = settings.getString("encpassword", "");
        // The stored key is only decrypted when present; an empty value stays empty and is still
        // appended to thumbnail URLs.
        if(enckey!=null && !enckey.equalsIgnoreCase("")){
            enckey = Utility.getDecryptedPvtKey(context.getApplicationContext(), enckey);
        }

        checkBoxMap = new HashMap<Integer, String>();
        // This is null when no set was ever stored under this preference.
        mergeFaceSet = settings.getStringSet("mergefaceset", null);
    }

    @Override
    public String getSectionName(int position) {
        // Adapter positions include headers, so they are first mapped to the underlying cursor
        // row.
        int sourcePosition = getCursorPositionForPosition(position);
        Cursor pictureCursor = getCursor();
        String storedate = "";
        if(pictureCursor!=null) {
            if(pictureCursor.moveToPosition(sourcePosition)) {
                long date = pictureCursor.getLong(pictureCursor.getColumnIndex("savedate"));
                    storedate = mmmYYYY_formatter.format(new Date(date));
                    // A month-year label in 1970 is treated as a missing save date and replaced
                    // with the unknown-date text.
                    if(storedate!=null && storedate.contains("1970")){
                        storedate=context.getResources().getString(R.string.date_unknown);
                    }
                return storedate;
            }
        }
        return "";
    }

    @Override
    protected void onBindViewHolder(FaceDetailsViewAdapter.ViewHolder holder, Cursor cursor, int position, boolean isHeader) {
        getCursorPositionForPosition(position);
        String sourcepath = cursor.getString(cursor.getColumnIndex("sourcepath"));
        String deviceidbyserver = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
        // Header cells show the long-form date, replaced by a today, yesterday or unknown-date
        // label when it matches one of those.
        if(isHeader) {
            long date = getCursor().getLong(getCursor().getColumnIndex("savedate"));
            String displayDate = descriptive_formatter.format(new Date(date));
            if(displayDate.equalsIgnoreCase(today)){
                holder.dateonlyheader.setText(context.getResources().getString(R.string.today));
            } else if(displayDate.equalsIgnoreCase(yesterday)){
                holder.dateonlyheader.setText(context.getResources().getString(R.string.yesterday));
            } else if(displayDate.equalsIgnoreCase("1 January 1970")){
                holder.dateonlyheader.setText(context.getResources().getString(R.string.date_unknown));
            } else {
                holder.dateonlyheader.setText(displayDate);
            }
            // The header layout's other text view is hidden but keeps its space in the layout.
            holder.dateonlyheader.setVisibility(View.VISIBLE);
            holder.dateheader.setVisibility(View.INVISIBLE);
        } else {
            String password = settings.getString("password", "");
            String servername = settings.getString("servername", "");
            String dedup=settings.getString("dedup","no");

            Utility.getDeviceName();
            Utility.getDeviceID(context);
            String photoUrl = "";
            try {
                // Each query value is URL-encoded, so paths and credentials containing spaces or
                // reserved characters keep their meaning in the thumbnail request.
                photoUrl = "https://" + servername + "/sc/evs/getThumbnail?uid=" + URLEncoder.encode(username,"UTF-8") + "&pwd=" + URLEncoder.encode(password,"UTF-8") + "&p=" + URLEncoder.encode(sourcepath,"UTF-8") + "&thumbnail_type=S&pvtkey=" + URLEncoder.encode(enckey,"UTF-8");
                // The server device id is added only when the dedup preference is yes.
                if (dedup.equalsIgnoreCase("yes"))
                    photoUrl += "&device_id=" + URLEncoder.encode(deviceidbyserver,"UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
                // If UTF-8 is reported as unsupported, the same URL is built from the raw,
                // unencoded values.
                photoUrl = "https://" + servername + "/sc/evs/getThumbnail?uid=" + username + "&pwd=" + password + "&p=" + sourcepath + "&thumbnail_type=S&pvtkey=" + enckey;
                if (dedup.equalsIgnoreCase("yes"))
                    photoUrl += "&device_id=" + deviceidbyserver;
            }

            // Glide caches both the source and the resized image on disk and shows a placeholder
            // until the thumbnail arrives.
            Glide.with(context)
                    .load(photoUrl)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontTransform()
                    .dontAnimate()
                    .placeholder(R.drawable.placeholder_bg)
                    .into(holder.imageView);
        }
    }

    @Override
    protected List<Integer> createHeadersForCursor(Cursor cursor) {
        List<Integer> headerPositions = new ArrayList<Integer>();
        List<Long> headerValues = new ArrayList<Long>();
        itemsPerHeader = new HashMap<Long, Integer>();
        int savedateonly_column_id = cursor.getColumnIndex("savedateonly");
        int offset = 0;
        map = new HashMap<String, Long>();
        // Reads the cursor's current row before moving, so the cursor must already sit on a valid
        // row when this is called.
        do{
            // A null or unreadable date counts as 0, so all such rows share one header.
            Long savedateonly = 0l;
            try {
                if(!cursor.isNull(savedateonly_column_id))
                    savedateonly = cursor.getLong(savedateonly_column_id);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // contains scans every date seen so far, so a date that reappears later in the cursor
            // gets no second header.
            if(!headerValues.contains(savedateonly)) {
                // The header position is headers so far plus rows so far. For dates A, A, B, row 0
                // gives 0, row 1 is skipped, and row 2 gives 1 + 2 = 3, so headers sit at 0 and 3
                // with photos at 1, 2 and 4.
                headerPositions.add(headerPositions.size() + offset);
                headerValues.add(savedateonly);
            }

            offset++;
        } while (cursor.moveToNext());
        return headerPositions;
    }

    @Override
    public FaceDetailsViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // view type 0 is a section header
        if (viewType == 0) {
            view = layoutInflater.inflate(R.layout.people_details_header_item, parent, false);
        } else {
            view = layoutInflater.inflate(R.layout.face_details_items, parent, false);
        }
        return new FaceDetailsViewAdapter.ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private ImageView imageView = null;
        private TextView  dateheader = null, dateonlyheader = null;

        public ViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            imageView = (ImageView) view.findViewById(R.id.photo_imageView);
            dateheader = (TextView) view.findViewById(R.id.date_header_text);
            dateonlyheader = (TextView) view.findViewById(R.id.date_only_text);
        }

        @Override
        public void onClick(View v) {
            int itemPosition = getAdapterPosition();
            // Taps on header cells are ignored.
            if (!isHeaderPosition(itemPosition)) {
                int sourcePosition = getCursorPositionForPosition(itemPosition);

                // Only rows inside the cursor's current count are read.
                if(getCursor()!=null && sourcePosition<getCursor().getCount()) {
                    if (getCursor().moveToPosition(sourcePosition)) {
                        String sourcepath = getCursor().getString(getCursor().getColumnIndex("sourcepath"));
                        String deviceidbyserver = getCursor().getString(getCursor().getColumnIndex("device_id_byserver"));
                        // The listener receives the cursor row index, not the adapter position.
                        onListItemClickListener.onItemClick(sourcePosition, sourcepath, deviceidbyserver);
                    }
                }
            }
        }
    }

    /**
     * Receives taps on photo cells along with the cursor row, source path and server device id of
     * that row.
     */
    public interface OnListItemClickListener {
        void onItemClick(int position, String sourcepath, String deviceidbyserver);
    }
}
