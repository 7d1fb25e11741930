/*
 * Binds a cursor of uploaded media to a RecyclerView timeline grouped into date sections.
 * computeSections reads per-date rows (date, item count, places) from AppUtils.queryHeader and
 * turns them into adapter positions where headers start, and the superclass maps adapter positions
 * to cursor positions. bindViewHolder fills either a header (relative date plus deduplicated
 * places) or a thumbnail loaded by Glide from a server URL built from stored preferences, with
 * video and selection markers. Clicks and long clicks go to the hosting Activity, which must
 * implement TimelineListener; in selection mode they toggle entries in selectedItems. The static
 * place lists are shared by all instances and only grow as rows are bound.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.widget.FastScrollRecyclerView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import util.AppPrefs;
import util.AppUtils;
import app.util.UploadColumns;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class TimelineCursorAdapter extends SectionCursorAdapter<TimelineCursorAdapter.TimelineViewHolder> implements FastScrollRecyclerView.SectionedAdapter {
    // ------------------------------------------------------------------------
    // Instance Variables
    // ------------------------------------------------------------------------
    public static ArrayList<String> recentPlaces = new ArrayList<String>();
    /**
     * Collects every distinct comma-separated place seen while binding; the check is
     * case-sensitive, so "Paris" and "paris" are both kept.
     */
    public static ArrayList<String> allPlaces = new ArrayList<String>();

    /**
     * Passed to AppUtils.queryHeader, so it must be set before sections are computed if the
     * headers are to match a filtered cursor.
     */
    public String searchFilter;
    private LayoutInflater inflater = null;
    private Context context = null;
    private HashMap<String, Long> dateCache = new HashMap<String, Long>();
    private SimpleDateFormat dateFormat = null;
    private SimpleDateFormat headerDateFormat = null;
    private SimpleDateFormat monthFormat = null;
    private SharedPreferences preferences = null;
    private TimelineListener listener = null;
    /**
     * With MODE_NORMAL a tap opens the item; with any other mode a tap toggles its selection.
     */
    private int selectionMode = UploadColumns.MODE_NORMAL;
    private HashMap<Long, Integer> positionCache = null;
    /**
     * Keys are cursor positions, not adapter positions, and values are the row's sourcepath.
     */
    public HashMap<Integer, String> selectedItems = null;
    /**
     * Filled by computeSections with the header query's date string mapped to its places, and read
     * in bindViewHolder with a key from AppUtils.formatDate, so both must produce the same date
     * text.
     */
    HashMap<String, String> locationsByDate;
    String todayLabel = "";
    String yesterdayLabel = "";


    private String username;
    /**
     * Holds the stored encpassword, passed through AppUtils.encryptPassword when it is not empty;
     * an empty value later leaves the pvtkey parameter out of thumbnail URLs.
     */
    private String privateKey;

    // ------------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------------

    public TimelineCursorAdapter(Context context, Activity activity,
                                 Cursor cursor) {
        super(context, cursor);
        this.context = context;
        // The cast throws ClassCastException if the activity does not implement TimelineListener.
        listener = (TimelineListener) activity;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        SharedPreferences prefs = context.getSharedPreferences(AppUtils.getPrefsName(context), 0);
        headerDateFormat = new SimpleDateFormat("E, dd MMM yyyy");
        // Picks the header pattern from the DateFormat preference, compared without regard to
        // case: MM/DD/YYYY gives "E, MMM dd yyyy", YYYY/MM/DD gives "E, yyyy MMM dd", and
        // DD/MM/YYYY, null or any other value keeps the day-first "E, dd MMM yyyy".
        String dateFormatPref = prefs.getString("DateFormat", "MM/DD/YYYY");
        if (dateFormatPref != null && !dateFormatPref.equalsIgnoreCase("DD/MM/YYYY")) {
            if (dateFormatPref.equalsIgnoreCase("MM/DD/YYYY")) {
                headerDateFormat = new SimpleDateFormat("E, MMM dd yyyy");
            } else if (dateFormatPref.equalsIgnoreCase("YYYY/MM/DD")) {
                headerDateFormat = new SimpleDateFormat("E, yyyy MMM dd");
            }
        } else {
            headerDateFormat = new SimpleDateFormat("E, dd MMM yyyy");
        }

        monthFormat = new SimpleDateFormat("MMM yyyy");

        // Yesterday is now minus 1000*60*60*24 = 86,400,000 ms, which still fits in an int; both
        // labels are computed once, when the adapter is built.
        Date today = new Date();
        todayLabel = headerDateFormat.format(new Date());
        yesterdayLabel = headerDateFormat
                .format(new Date(today.getTime() - 1000 * 60 * 60 * 24));

        preferences = AppPrefs.getPreferences();
        username = preferences.getString("username", "");
        privateKey = preferences.getString("encpassword", "");

        if (privateKey != null && !privateKey.equalsIgnoreCase(""))
            privateKey = AppUtils.encryptPassword(context.getApplicationContext(), privateKey);

        selectedItems = new HashMap<Integer, String>();
        locationsByDate = new HashMap<String, String>();
    }

    /**
     * Reads the place column of the adapter cursor's current row and skips null, empty and "-1"
     * values; "Paris, Lyon" splits and trims to "Paris" and "Lyon", and each one not already
     * present is added.
     */
    private void collectAllPlaces() {
        String pathdata = getCursor().getString(getCursor().getColumnIndex("place"));

        if (pathdata != null && !pathdata.isEmpty() && !pathdata.equalsIgnoreCase("-1")) {
            String[] pathParts = pathdata.split(",");

            for (String pPart : pathParts) {
                pPart = pPart.trim();

                if (!allPlaces.contains(pPart))
                    allPlaces.add(pPart);
            }
        }
    }

    /**
     * Keeps only the text after the last comma, so "Paris, Lyon" adds "Lyon"; with no comma,
     * lastIndexOf gives -1, the substring starts at 0, and the whole value is used.
     */
    private void collectLatestPlace() {
        String pathdata = getCursor().getString(getCursor().getColumnIndex("place"));

        if (pathdata != null && !pathdata.isEmpty() && !pathdata.equalsIgnoreCase("-1")) {
            pathdata = pathdata
                    .substring(pathdata.lastIndexOf(",") + 1);

            pathdata = pathdata.trim();

            if (!recentPlaces.contains(pathdata))
                recentPlaces.add(pathdata);
        }
    }

    /**
     * Returns the places sorted without regard to case, with duplicates and empty entries dropped,
     * each followed by ", ", so the caller must trim the tail; it returns "" when no place
     * remains.
     */
    private String normalizePlaces(String path) {
        String pathName = "";
        StringBuilder pathPaths = new StringBuilder();

        path = path.trim();

        // The regex also swallows spaces around each comma, so "Rome , paris" yields "Rome" and
        // "paris".
        String[] pathParts = path.split("\\s*,\\s*");

        SortedSet<String> set;

        // Making sorted case insensitive
        set = new TreeSet(String.CASE_INSENSITIVE_ORDER);
        // TreeSet.addAll keeps the first spelling of names that differ only in case: "Rome, paris,
        // Paris" becomes the set {paris, Rome} and the result "paris, Rome, ".
        List<String> stList = Arrays.asList(pathParts);
        set.addAll(stList);

        Iterator<String> it = set.iterator();

        while (it.hasNext()) {
            pathName = it.next().toString();

            if (pathName.equals("")) {
                continue;
            }

            pathPaths.append(pathName);
            pathPaths.append(", ");
        }

        return pathPaths.toString();
    }

    /**
     * Each header row gives one section start: the previous start plus the item count plus one for
     * the header itself. Example: counts 3, 2 and 1 give starts 0, 4 and 7. A failed read prints
     * the error, closes the cursor and returns the inherited sectionStarts; a null or empty header
     * query clears locationsByDate and returns sectionStarts as well.
     */
    @Override
    protected List<Integer> computeSections(Cursor cursor, boolean compareSourcePath) {
        Cursor headerCursor = AppUtils.queryHeader(context, searchFilter);

        if (headerCursor != null && headerCursor.getCount() > 0) {
            List<Integer> newSections = new ArrayList<>();
            int sectionCursorPos = 0;

            try {
                headerCursor.moveToFirst();
                do {
                    String date = headerCursor.getString(0);

                    int count = headerCursor.getInt(1);
                    newSections.add(sectionCursorPos);

                    // Entries are added or overwritten here but not removed, so dates from earlier
                    // queries stay in the map until an empty query clears it.
                    locationsByDate.put(date, headerCursor.getString(2));

                    // The list is never empty here, so lastSection is always the start just added.
                    int lastSection = newSections.size() > 0 ? newSections
                            .get(newSections.size() - 1) : 0;
                    sectionCursorPos = lastSection + (count + 1);
                } while (headerCursor.moveToNext());

                return newSections;

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                headerCursor.close();
            }
        } else {
            if (headerCursor != null)
                headerCursor.close();
            locationsByDate.clear();
        }

        return sectionStarts;
    }

    public int getSelectionMode() {
        return selectionMode;
    }

    // ------------------------------------------------------------------------
    // RecyclerView Related Methods
    // ------------------------------------------------------------------------

    @Override
    protected void bindViewHolder(final TimelineViewHolder holder, Cursor cursor, int position, boolean compareSourcePath) {
        int cursorPosition = position;
        String date = "";

        try {
            // The cursor position, rather than the adapter position, is the key into
            // selectedItems.
            cursorPosition = toCursorPosition(position);

            String fName = cursor.getString(cursor.getColumnIndex("filename"));
            String sPath = cursor.getString(cursor.getColumnIndex("sourcepath"));
            String fileDeviceId = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
            String place = cursor.getString(cursor.getColumnIndex("place"));
            String version = cursor.getString(cursor.getColumnIndex("version"));

            // When compareSourcePath is true the holder is filled as a date header, otherwise as a
            // thumbnail cell.
            if (compareSourcePath) {
                long date_millis = getCursor()
                        .getLong(getCursor().getColumnIndex("capturedate"));
                getCursor().getLong(getCursor().getColumnIndex("captureddateonly"));

                date = headerDateFormat.format(new Date(date_millis));
                date = AppUtils.formatRelativeDate(context, headerDateFormat, date_millis);
                holder.dateHeaderText.setText(date);

                Log.d("TimelineView", "Header Date -> " + date);
                // This key must match the date column of the header query for the places lookup to
                // succeed.
                String dateStr = AppUtils.formatDate(context, date_millis);
                String locationsPerDay = locationsByDate.get(dateStr);

                if (locationsPerDay != null && !locationsPerDay.isEmpty()) {
                    // Leading commas are stripped and every comma gets a space after it. Example:
                    // ",,Rome,Paris" becomes "Rome, Paris", which normalizePlaces turns into
                    // "Paris, Rome, " and the trimming below into "Paris, Rome".
                    while (locationsPerDay.startsWith(",")) {
                        locationsPerDay = locationsPerDay.replaceFirst(",", "");
                    }

                    locationsPerDay = locationsPerDay.replace(",", ", ");

                    String normalizedPath = normalizePlaces(locationsPerDay);

                    // normalizePlaces ends a non-empty result with ", ", so the second branch is
                    // the one that drops those two characters.
                    if (normalizedPath.endsWith(","))
                        normalizedPath = normalizedPath.substring(0, normalizedPath
                                .length() - 1);
                    else if (normalizedPath.endsWith(", "))
                        normalizedPath = normalizedPath.substring(0, normalizedPath
                                .length() - 2);

                    holder.placeHeaderText.setText(normalizedPath);
                    holder.placeHeaderText.setVisibility(View.VISIBLE);

                    Log.d("TimelineView", "Location Date -> " + normalizedPath);
                } else {
                    holder.placeHeaderText.setVisibility(View.GONE);
                }

            } else {
                // The thumbnail URL carries servername, username, password, the row's sourcepath
                // and version, each value URL-encoded as UTF-8.
                String pass = preferences.getString("password", "");
                String serverName = preferences.getString("servername", "");

                String dedup = preferences.getString("dedup", "no");
                String tempURL = "";

                try {
                    tempURL = "https://" + serverName
                            + "/sc/evs/getThumbnail?uid="
                            + URLEncoder.encode(username, "UTF-8")
                            + "&pwd=" + URLEncoder.encode(pass, "UTF-8")
                            + "&p="
                            + URLEncoder.encode(sPath, "UTF-8")
                            + "&thumbnail_type=S&version=" + version;


                    // pvtkey is added only for a non-empty key, and device_id only when the dedup
                    // preference is "yes", ignoring case.
                    if (privateKey != null && !privateKey.equals(""))
                        tempURL += "&pvtkey=" + URLEncoder.encode(privateKey, "UTF-8");

                    if (dedup.equalsIgnoreCase("yes")) {
                        tempURL += "&device_id=" + URLEncoder.encode(fileDeviceId, "UTF-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();

                    tempURL = "https://" + serverName
                            + "/sc/evs/getThumbnail?uid="
                            + username
                            + "&pwd=" + pass
                            + "&p="
                            + sPath
                            + "&thumbnail_type=S&version=" + version + "&pvtkey=" + privateKey;

                    if (dedup.equalsIgnoreCase("yes"))
                        tempURL += "&device_id=" + fileDeviceId;
                }

                // Glide keys its cache on the URL, so a changed version makes a new key; the
                // placeholder shows until the crop-fitted image cross-fades in.
                Glide.with(context)
                        .load(tempURL)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .placeholder(R.drawable.placeholder_bg)
                        .into(holder.photoView);

                // Both branches set the visibility because holders are reused, and a value left
                // from another row would otherwise stay.
                if (AppUtils.isVideoFile(fName)) {
                    holder.videoIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.videoIcon.setVisibility(View.GONE);
                }

                // The checkbox is redrawn from selectedItems on every bind, so a recycled holder
                // reflects the selection of its current row.
                if (getSelectionMode() == UploadColumns.MODE_SELECTION) {
                    holder.checkboxImage.setVisibility(View.VISIBLE);

                    if (selectedItems.containsKey(cursorPosition)) {
                        holder.checkboxImage
                                .setBackgroundResource(R.drawable.checkbox_selected_bg);
                    } else {
                        holder.checkboxImage
                                .setBackgroundResource(R.drawable.checkbox_not_selected_bg);
                    }
                } else {
                    holder.checkboxImage.setVisibility(View.GONE);
                }

            }

            // Runs for headers and thumbnails alike and reads the row that getCursor() is on at
            // this point.
            collectLatestPlace();

            collectAllPlaces();


        } catch (Exception ex) {
            // Resets the holder to a neutral state after any failure; the null checks are needed
            // because header and thumbnail layouts contain different views, so findViewById left
            // some fields null.
            ex.printStackTrace();

            if (holder.photoView != null) {
                Glide.with(context).clear(holder.photoView);
                holder.photoView.setImageResource(R.drawable.placeholder_bg);
            }
            if (holder.videoIcon != null)
                holder.videoIcon.setVisibility(View.GONE);
            if (holder.checkboxImage != null)
                holder.checkboxImage.setVisibility(View.GONE);
            if (holder.dateHeaderText != null)
                holder.dateHeaderText.setText("");
            if (holder.placeHeaderText != null)
                holder.placeHeaderText.setVisibility(View.GONE);
        }

    }


    /**
     * View type 0 is the header layout; every other type gets the thumbnail layout, and both share
     * TimelineViewHolder.
     */
    @Override
    public TimelineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;

        if (viewType == 0)
            view = inflater.inflate(R.layout.timeline_header_item, parent, false);
        else
            view = inflater.inflate(R.layout.timeline_thumb_new, parent, false);

        TimelineViewHolder vh = new TimelineViewHolder(view);

        return vh;
    }

    /**
     * Clears any Glide request still in flight, so a late image does not appear in a view that now
     * shows another row.
     */
    @Override
    public void onViewRecycled(TimelineViewHolder holder) {
        try {
            if (holder.photoView != null) {
                Glide.with(holder.itemView.getContext()).clear(holder.photoView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSelectionMode(int mode) {
        selectionMode = mode;
    }

    /**
     * Gives the fast-scroll label as month and year of capturedate; any capture date in 1970,
     * including a missing 0 value, shows the date_unknown string instead.
     */
    @Override
    public String getSectionName(int position) {
        int cursorPosition = toCursorPosition(position);

        long dateMillis = 0;
        String sectionName = "";

        Cursor cursor = getCursor();

        if (cursor == null)
            return "";

        // moveToPosition also moves the shared adapter cursor, so any later read from getCursor()
        // sees this row.
        if (!cursor.moveToPosition(cursorPosition))
            return "";

        dateMillis = cursor.getLong(cursor
                .getColumnIndex("capturedate"));

        sectionName = monthFormat.format(new Date(dateMillis));

        if (sectionName != null && sectionName.contains("1970")) {
            sectionName = context.getResources().getString(R.string.date_unknown);
        }

        return sectionName;
    }

    /**
     * One holder class serves both layouts, and each field is null when its view is absent from
     * the inflated layout.
     */
    public class TimelineViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener {
        private ImageView photoView = null;
        private ImageView videoIcon = null;

        private TextView dateHeaderText = null;
        private TextView placeHeaderText = null;
        private TextView dateOnlyText = null;
        private ImageView checkboxImage = null;

        public TimelineViewHolder(View itemView) {
            super(itemView);

            photoView = (ImageView) itemView
                    .findViewById(R.id.photo_imageView);
            videoIcon = (ImageView) itemView.findViewById(R.id.vdoIcon);


            dateHeaderText = (TextView) itemView
                    .findViewById(R.id.date_header_text);
            placeHeaderText = (TextView) itemView
                    .findViewById(R.id.place_header_text);
            dateOnlyText = (TextView) itemView
                    .findViewById(R.id.date_only_text);
            checkboxImage = (ImageView) itemView
                    .findViewById(R.id.id_checkbox_image);


            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        /**
         * Headers are ignored, and the cursor is checked for null, for range and for a successful
         * move before the row's sourcepath is read.
         */
        @Override
        public void onClick(View v) {
            int adapterPosition = getAdapterPosition();

            if (isHeaderPosition(adapterPosition))
                return;

            int cursorPos = toCursorPosition(adapterPosition);

            if (getCursor() == null)
                return;

            if (cursorPos >= getCursor().getCount())
                return;

            if (getCursor().moveToPosition(cursorPos) == false)
                return;

            String filePath = getCursor().getString(
                    getCursor().getColumnIndex("sourcepath"));
            String devID = getCursor().getString(
                    getCursor().getColumnIndex("device_id_byserver"));

            if (selectionMode == UploadColumns.MODE_NORMAL) {
                listener.openItem(cursorPos, filePath);
            } else {
                // The checkbox is toggled in place without rebinding, and selectedItems must
                // change before the listener hears of it.
                if (selectedItems.containsKey(cursorPos)) {
                    selectedItems.remove(cursorPos);
                    checkboxImage
                            .setBackgroundResource(R.drawable.checkbox_not_selected_bg);
                } else {
                    selectedItems.put(cursorPos, filePath);
                    checkboxImage
                            .setBackgroundResource(R.drawable.checkbox_selected_bg);
                }

                listener.onSelectionChanged();
            }

        }

        /**
         * A header returns true, consuming the long press, while a missing cursor or an invalid
         * position returns false, leaving it unconsumed.
         */
        @Override
        public boolean onLongClick(View v) {
            int adapterPosition = getAdapterPosition();

            if (isHeaderPosition(adapterPosition))
                return true;

            int cursorPos = toCursorPosition(adapterPosition);

            if (getCursor() == null)
                return false;

            if (cursorPos >= getCursor().getCount())
                return false;

            if (getCursor().moveToPosition(cursorPos) == false)
                return false;

            String filePath = getCursor().getString(
                    getCursor().getColumnIndex("sourcepath"));

            // In selection mode a long press toggles selection exactly as a tap does; otherwise
            // the host's onItemLongPress receives the cursor position and sourcepath.
            if (getSelectionMode() == UploadColumns.MODE_SELECTION) {
                if (selectedItems.containsKey(cursorPos)) {
                    selectedItems.remove(cursorPos);
                    checkboxImage
                            .setBackgroundResource(R.drawable.checkbox_not_selected_bg);
                } else {
                    selectedItems.put(cursorPos, filePath);
                    checkboxImage
                            .setBackgroundResource(R.drawable.checkbox_selected_bg);
                }

                listener.onSelectionChanged();
            } else {
                listener.onItemLongPress(cursorPos, filePath);
            }

            return true;
        }
    }

    /**
     * Implemented by the hosting Activity; every position argument is a cursor position, and uri
     * is the row's sourcepath value.
     */
    public interface TimelineListener {
        public void openItem(int position, String uri);

        public void onItemLongPress(int position, String uri);

        public void onSelectionChanged();
    }
}
