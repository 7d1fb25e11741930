/*
 * Shows a cursor of captured media as a sectioned timeline grid. createHeadersForCursor decides
 * where the header rows go, and the base class maps adapter positions to cursor rows.
 * onBindViewHolder fills a header with a date label, plus the place when the row has one, or fills
 * an item with a server thumbnail and a selection checkbox. Clicks on item rows go to the hosting
 * activity through OnListItemClickListener, or toggle the row in checkBoxMap in edit mode, and
 * getSectionName gives month-and-year labels to the fast scroller. Every bind also adds the
 * current row's place parts to two static lists that all instances share.
 */
package com.dordero.android.idriveonline.adapters;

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
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.widget.FastScrollRecyclerView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TimeLineViewAdapter_new extends SectionedCursorAdapter<TimeLineViewAdapter_new.ViewHolder> implements FastScrollRecyclerView.SectionedAdapter {

    /**
     * Static, so it is shared by every adapter instance and kept across rebuilds; getLocation
     * fills it during binding with up to three distinct names, each the text after the last comma
     * of a row's place.
     */
    public static ArrayList<String> list_location = new ArrayList<>();
    /**
     * Static and uncapped; getFullAddressPath fills it with every distinct, trimmed
     * comma-separated part of any bound row's place.
     */
    public static ArrayList<String> location_complete_address = new ArrayList<>();
    private LayoutInflater layoutInflater = null;
    private Context context = null;
    /**
     * Maps each distinct place to its stream id; it is replaced on every createHeadersForCursor
     * call, so ids can only be compared within one header pass.
     */
    private HashMap<String, Long> map = new HashMap<>();
    private SimpleDateFormat formatter = null;
    private SimpleDateFormat descriptive_formatter = null;
    private SimpleDateFormat mmmYYYY_formatter = null;
    private SharedPreferences settings = null;
    private OnListItemClickListener onListItemClickListener = null;
    /**
     * Holds Constants.NON_EDIT_MODE or Constants.EDIT_MODE; decides whether a click opens an item
     * or toggles its selection, and whether checkboxes are drawn.
     */
    private int MODE = Constants.NON_EDIT_MODE;
    private HashMap<Long, Integer> itemsPerHeader = null;
    /**
     * Holds the edit-mode selection, keyed by cursor position with the row's sourcepath as value;
     * the click handlers add or remove entries, and onBindViewHolder reads it to redraw checkboxes
     * on recycled views.
     */
    public HashMap<Integer, String> checkBoxMap = null;
    /**
     * The constructor formats both labels once with descriptive_formatter, so header dates match
     * them only in that same pattern and only relative to the day the adapter was built.
     */
    String today = "";
    String yesterday = "";
    private String username;
    private String enckey;

    /**
     * The activity must implement OnListItemClickListener, because it is cast without a check and
     * any other type fails here with ClassCastException.
     */
    public TimeLineViewAdapter_new(Context context, Activity activity, Cursor cursor) {
        super(context, cursor);
        this.context = context;
        onListItemClickListener = (OnListItemClickListener) activity;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        formatter = new SimpleDateFormat("MM/dd/yyyy");
        SharedPreferences prefs = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
        descriptive_formatter = new SimpleDateFormat("d MMMM yyyy");
        // The date pattern follows the per-user DateFormat preference: DD/MM/YYYY gives "d MMMM
        // yyyy", the default MM/DD/YYYY gives "MMMM d yyyy", YYYY/MM/DD gives "yyyy MMMM d", and
        // any other value keeps the "d MMMM yyyy" set just above.
        String dateFormat_pref = prefs.getString("DateFormat", "MM/DD/YYYY");
        if (dateFormat_pref != null) {
            if (!dateFormat_pref.equalsIgnoreCase("DD/MM/YYYY")) {
                if (dateFormat_pref.equalsIgnoreCase("MM/DD/YYYY")) {
                    descriptive_formatter = new SimpleDateFormat("MMMM d yyyy");
                } else if (dateFormat_pref.equalsIgnoreCase("YYYY/MM/DD")) {
                    descriptive_formatter = new SimpleDateFormat("yyyy MMMM d");
                }
            } else {
                descriptive_formatter = new SimpleDateFormat("d MMMM yyyy");
            }
        } else {
            descriptive_formatter = new SimpleDateFormat("d MMMM yyyy");
        }
        mmmYYYY_formatter = new SimpleDateFormat("MMM yyyy");
        Date date = new Date();
        today = descriptive_formatter.format(new Date());
        // 86400000 ms is 24 hours, so this is the same moment one day earlier, formatted as the
        // previous calendar day.
        yesterday = descriptive_formatter.format(new Date(date.getTime() - 86400000));
        settings = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        username = settings.getString("username", "");
        // When encpassword is empty, enckey stays empty; otherwise it becomes the decrypted
        // private key that every thumbnail URL passes as pvtkey.
        String password = settings.getString("encpassword","");
        enckey = password;
        if(password != null && !password.equalsIgnoreCase(""))
            enckey =   Utility.getDecryptedPvtKey(context.getApplicationContext(),password);
        checkBoxMap = new HashMap<>();
    }
    // ViewHolder would hold header or item view as per position.
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private ImageView imageView = null;
        private ImageView vdoIcon = null;
        private TextView dateheader = null;
        private TextView placeheader = null;
        private TextView dateonlyheader = null;
        private ImageView checkboxImage = null;
        public ViewHolder(View v) {
            super(v);
            imageView = (ImageView) v.findViewById(R.id.photo_imageView);
            vdoIcon = (ImageView) v.findViewById(R.id.vdoIcon);
            dateheader = (TextView) v.findViewById(R.id.date_header_text);
            placeheader = (TextView) v.findViewById(R.id.place_header_text);
            dateonlyheader = (TextView) v.findViewById(R.id.date_only_text);
            checkboxImage = (ImageView) v.findViewById(R.id.id_checkbox_image);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }
        @Override
        public void onClick(View v) {
            // Header rows are skipped. For an item row, the adapter position is turned into a
            // cursor position and checked against the row count before the cursor moves, so a
            // stale position after a cursor change does nothing.
            int position = getAdapterPosition();
            if (!isHeaderPosition(position)) {
                int cursorPosition = getCursorPositionForPosition(position);
                if (getCursor() != null && cursorPosition < getCursor().getCount()) {
                    if (getCursor().moveToPosition(cursorPosition)) {
                        String sourcePath = getCursor().getString(getCursor().getColumnIndex("sourcepath"));
                        String deviceidfromServer  = getCursor().getString(getCursor().getColumnIndex("device_id_byserver"));
                        if (MODE == Constants.NON_EDIT_MODE) {
                            onListItemClickListener.onItemClick(cursorPosition, sourcePath);
                        } else {
                            // Toggles the row, so a second click on a selected row removes it. The
                            // checkbox image is updated on this holder directly so the change
                            // shows without a rebind, and invalidatemenu tells the activity the
                            // selection changed.
                            if (checkBoxMap.containsKey(cursorPosition)) {
                                checkBoxMap.remove(cursorPosition);
                                checkboxImage.setBackgroundResource(R.drawable.checkbox_not_selected_bg);
                            } else {
                                checkBoxMap.put(cursorPosition, sourcePath);
                                checkboxImage.setBackgroundResource(R.drawable.checkbox_selected_bg);
                            }
                            onListItemClickListener.invalidatemenu();
                        }
                    }
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getAdapterPosition();
            if (!isHeaderPosition(position)) {
                int cursorPosition = getCursorPositionForPosition(position);
                // Returns false when the row cannot be read, which leaves the long click
                // unconsumed; header positions skip this block and return true.
                if (getCursor() == null || cursorPosition >= getCursor().getCount() || !getCursor().moveToPosition(cursorPosition)) {
                    return false;
                }
                String sourcePath = getCursor().getString(getCursor().getColumnIndex("sourcepath"));
                // In edit mode a long click toggles the selection just as a click does; otherwise
                // it is reported through onItemLongClick.
                if (getMODE() == Constants.EDIT_MODE) {
                    if (checkBoxMap.containsKey(cursorPosition)) {
                        checkBoxMap.remove(cursorPosition);
                        checkboxImage.setBackgroundResource(R.drawable.checkbox_not_selected_bg);
                    } else {
                        checkBoxMap.put(cursorPosition, sourcePath);
                        checkboxImage.setBackgroundResource(R.drawable.checkbox_selected_bg);
                    }
                    onListItemClickListener.invalidatemenu();

                } else {
                    onListItemClickListener.onItemLongClick(cursorPosition, sourcePath);
                }
            }
            return true;
        }
    }

    @Override
    public String getSectionName(int position) {  // to get section name for fast scroll.
        int cursorPosition = getCursorPositionForPosition(position);
        Cursor cursor = getCursor();
        if (cursor != null && cursor.moveToPosition(cursorPosition)) {
            // capturedate is read as epoch milliseconds and shown as a three-letter month and a
            // year; any result that contains 1970 is replaced by the localized unknown-date text.
            long date = cursor.getLong(cursor.getColumnIndex("capturedate"));
            String monYr = mmmYYYY_formatter.format(new Date(date));

            if (monYr != null && monYr.contains("1970")) {
                monYr = context.getResources().getString(R.string.date_unknown);
            }

            return monYr;
        }
        return "";
    }

    public interface OnListItemClickListener {
        void onItemClick(int position, String sourcePath);

        void onItemLongClick(int position, String sourcePath);

        void invalidatemenu();
    }

    public String getSectionTitle(int position) {  // to get section name.
        // Moves the cursor to the position the base class gives for this position's header and
        // returns that row's captureddateonly column as text, or an empty string when there is no
        // cursor or the move fails.
        int headerPosition = getHeaderPositionForPosition(position);
        Cursor cursor = getCursor();
        if (cursor != null && cursor.moveToPosition(headerPosition)) {
            String captureddateonly = cursor.getString(cursor.getColumnIndex("captureddateonly"));

            return captureddateonly;
        }
        return "";
    }

    @Override
    protected void onBindViewHolder(final ViewHolder holder, Cursor cursor, int position, boolean header) {  // to bind viewholder.
        // Cursor position of this row, used as the selection key, so it must be computed the same
        // way as in the click handlers.
        final int cursorPosition = getCursorPositionForPosition(position);
        String thumbfilename = cursor.getString(cursor.getColumnIndex("filename"));
        String source_path = cursor.getString(cursor.getColumnIndex("sourcepath"));
        String deviceidfromServer  = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
        String location = cursor.getString(cursor.getColumnIndex("place"));
        String versionId = cursor.getString(cursor.getColumnIndex("version"));
        String thumbnailUrl = null;
        if (header) {
            // Header rows take their date from capturedate in milliseconds, and only the header
            // text views are set in this branch.
            Cursor cr = getCursor();
            long capturedate = cr.getLong(cr.getColumnIndex("capturedate"));

            String datetext = descriptive_formatter.format(new Date(capturedate));

            // Rows without a usable place (null, empty or "-1") show a single date line; other
            // rows show the date and the place together. Views not in use are made INVISIBLE
            // rather than GONE, so they still take up their space.
            if (location == null || location.equals("") || location.equals("-1")) {
                if (datetext.equalsIgnoreCase(today)) {  // to differentiate Today or yesterday's header items from other traditional placed items.
                    holder.dateonlyheader.setText(context.getResources().getString(R.string.today));
                }

                else if (datetext.equalsIgnoreCase(yesterday)) {
                    holder.dateonlyheader.setText(context.getResources().getString(R.string.yesterday));
                }

                else {
                    // A capture time that formats to the same day as epoch time 0, including a
                    // capturedate of 0, is shown as the unknown-date text.
                    if (datetext.equalsIgnoreCase(descriptive_formatter.format(new Date(0)))) {
                        holder.dateonlyheader.setText(context.getResources().getString(R.string.date_unknown));
                    } else {
                        holder.dateonlyheader.setText(datetext);
                    }

                }
                holder.dateonlyheader.setVisibility(View.VISIBLE);
                holder.dateheader.setVisibility(View.INVISIBLE);
                holder.placeheader.setVisibility(View.INVISIBLE);
            }
            else {  // to differentiate Today or yesterday's header items from other traditional placed items.
                if (datetext.equalsIgnoreCase(today))
                    holder.dateheader.setText(context.getResources().getString(R.string.today));

                else if (datetext.equalsIgnoreCase(yesterday))
                    holder.dateheader.setText(context.getResources().getString(R.string.yesterday));
                else {
                    if(datetext.equalsIgnoreCase(descriptive_formatter.format(new Date(0)))){
                        holder.dateheader.setText(context.getResources().getString(R.string.date_unknown));
                    }else {
                        holder.dateheader.setText(datetext);
                    }
                }
                holder.placeheader.setText(location);
                holder.placeheader.setVisibility(View.VISIBLE);
                holder.dateheader.setVisibility(View.VISIBLE);
                holder.dateonlyheader.setVisibility(View.INVISIBLE);
            }
        }
        else {
            // The credentials and server name are read again from preferences on every bind, so a
            // change there shows on the next rebind without recreating the adapter.
            String userpassword = settings.getString("password", "");
            String servername = settings.getString("servername", "");
            String dedupfrompref = settings.getString("dedup","no");
            try {

                // When the dedup preference is "yes", the URL also carries device_id. Every value
                // except the version is URL-encoded as UTF-8.
                if (dedupfrompref.equalsIgnoreCase("yes"))
                {
                    thumbnailUrl = "https://" + servername + "/sc/evs/getThumbnail?uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd=" + URLEncoder.encode(userpassword, "UTF-8") + "&p=" + URLEncoder.encode(source_path, "UTF-8") + "&thumbnail_type=S&version="+versionId+"&pvtkey=" + URLEncoder.encode(enckey, "UTF-8")+"&device_id="+URLEncoder.encode(deviceidfromServer, "UTF-8");
                }
                else
                {
                    thumbnailUrl = "https://" + servername + "/sc/evs/getThumbnail?uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd=" + URLEncoder.encode(userpassword, "UTF-8") + "&p=" + URLEncoder.encode(source_path, "UTF-8") + "&thumbnail_type=S&version="+versionId+"&pvtkey=" + URLEncoder.encode(enckey, "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                // Java guarantees the UTF-8 charset, so this fallback, which builds the same URL
                // from unencoded values, runs only if encoding still throws.
                e.printStackTrace();

                thumbnailUrl = "https://" + servername + "/sc/evs/getThumbnail?uid=" + username + "&pwd=" + userpassword + "&p=" + source_path + "&thumbnail_type=S&version="+versionId+"&pvtkey=" + enckey;
                if (dedupfrompref.equalsIgnoreCase("yes"))
                    thumbnailUrl = thumbnailUrl +"&device_id="+deviceidfromServer;
            }

            // DATA caching keeps the downloaded original on disk under this URL, so a change in
            // any parameter, such as the version, fetches the image again. The placeholder shows
            // until loading finishes, and the image is cropped to fill the cell.
            Glide.with(context).load(thumbnailUrl).centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .placeholder(R.drawable.placeholder_bg)
                    .into(holder.imageView);
// To hide or show the video icon based on the supported formats.
            if(Utility.willThumbFormForVideo(thumbfilename))
                holder.vdoIcon.setVisibility(View.VISIBLE);
            else
                holder.vdoIcon.setVisibility(View.GONE);
            // Both branches set the checkbox state, so a recycled holder never keeps the state of
            // the row it showed before.
            if (getMODE() == Constants.EDIT_MODE) {  // to handle multiple/single select of items.
                holder.checkboxImage.setVisibility(View.VISIBLE);
                if (checkBoxMap.containsKey(cursorPosition))
                    holder.checkboxImage.setBackgroundResource(R.drawable.checkbox_selected_bg);
                else
                    holder.checkboxImage.setBackgroundResource(R.drawable.checkbox_not_selected_bg);
            } else
                holder.checkboxImage.setVisibility(View.GONE);

        }
        // Runs for every bound row, header or item, and reads place from getCursor()'s current
        // row.
        getLocation();
        getFullAddressPath();


    }
    @Override
    protected List<Integer> createHeadersForCursor(Cursor array_cursor) {  /* to create headers on adapter initialized.
    Each row gets a line id: its captured date multiplied by a stream id derived from its place
    (1 for rows without a place). A new header is added whenever a line id is seen for the first time,
    at the adapter position made of the headers added so far plus the rows read so far.
    */
        final List<Integer> headers = new ArrayList<Integer>();
        // Line ids that already have a header; a line id seen earlier gets no new header, even
        // when other rows come between.
        List<Long> Header_id_list = new ArrayList<Long>();
        itemsPerHeader = new HashMap<Long, Integer>();
        int place_column = array_cursor.getColumnIndex("place");
        int header_column = array_cursor.getColumnIndex("captureddateonly");

        map = new HashMap<String, Long>();
        int count = 0;
        // The loop reads the row the cursor is on before advancing, so the cursor must already be
        // on its first row. For example, with captureddateonly 20 and places null, A, A, B, the
        // line ids are 20, 40, 40 and 60; headers go at 0, 2 and 5, and the rows sit at 1, 3, 4
        // and 6.
        do {
            long streamId = 1;
            String place = "";
            if (!array_cursor.isNull(place_column)) {
                place = array_cursor.getString(place_column);
            }
            if (!place.equals("") && !place.equals("-1")) {
                if (map.containsKey(place)) {
                    streamId = map.get(place);
                } else {
                    // The first new place gets stream id 2 (map size 0, plus 1, plus 1), the next
                    // gets 3, and so on; rows with no place keep 1.
                    streamId = map.size() + 1;
                    streamId = streamId + 1;
                    map.put(place, new Long(streamId));
                }
            }
            long captureddateonly = 0;
            // A null or unreadable captureddateonly stays 0, which makes the line id 0 for any
            // place, so all such rows share one header.
            try {
                if (!array_cursor.isNull(header_column)) {
                    captureddateonly = array_cursor.getLong(header_column);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            long lineId = (captureddateonly * streamId);
            if (!Header_id_list.contains(lineId)) {
                headers.add(headers.size() + count);
                Header_id_list.add(lineId);
            }
            count++;
        } while (array_cursor.moveToNext());
        return headers;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {  // to create viewholder. viewtype indicate the type of header or item.
        View v;
        // View type 0 gets the header layout and any other type gets the thumbnail layout. One
        // ViewHolder class serves both, and lookups for views missing from a layout return null.
        if (viewType == 0) {
            v = layoutInflater.inflate(R.layout.timeline_header_item, parent, false);
        } else {
            v = layoutInflater.inflate(R.layout.timeline_thumb_new, parent, false);
        }
        return new ViewHolder(v);
    }
    /**
     * Only stores the mode; rows already on screen keep their old checkbox visibility until they
     * are bound again.
     */
    public void setMode(int tag) {
        MODE = tag;
    }
    public int getMODE() {
        return MODE;
    }

    /**
     * Compares the given text with today and yesterday, formatted at call time rather than taken
     * from the constructor's fields, and swaps in the localized word. Any other text comes back
     * unchanged, and a null argument comes back as null because the exception is swallowed.
     */
    public String getheader(String captureddateonly) {
        try {
            Date date = new Date();
            String Today = descriptive_formatter.format(new Date());
            Date yesterday_date = new Date(date.getTime() - 86400000);
            String yesterday = descriptive_formatter.format(yesterday_date);
            if (captureddateonly.equalsIgnoreCase(Today))
                captureddateonly = context.getResources().getString(R.string.today);
            else if (captureddateonly.equalsIgnoreCase(yesterday))
                captureddateonly = context.getResources().getString(R.string.yesterday);
        } catch (Exception ex) {
        }
        return captureddateonly;
    }
    private void getLocation() {

        String placedata = getCursor().getString(getCursor().getColumnIndex("place"));
        // Stops collecting once three names are held. For a place such as "a, b, c" the stored
        // name is "c", and a place without a comma is stored whole after trimming, since
        // lastIndexOf returns -1.
        if (!(list_location.size() >= 3)) {
            if (placedata != null && !placedata.isEmpty() && !placedata.equalsIgnoreCase("-1")) {
                String last_location = placedata.substring(placedata.lastIndexOf(",") + 1);
                last_location = last_location.trim();
                if (!list_location.contains(last_location))
                    list_location.add(last_location);

            }
        }
    }

    private void getFullAddressPath() {
        String placedata = getCursor().getString(getCursor().getColumnIndex("place"));
        if (placedata != null && !placedata.isEmpty() && !placedata.equalsIgnoreCase("-1")) {
            // For "a, b, c" this adds "a", "b" and "c"; contains scans the list, so parts already
            // present from earlier rows are skipped.
            String[] location_array = placedata.split(",");
            for (String s : location_array) {
                s = s.trim();
                if (!location_complete_address.contains(s))
                    location_complete_address.add(s);
            }
        }
    }
}
