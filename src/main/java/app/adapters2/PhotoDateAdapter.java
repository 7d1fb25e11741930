/*
 * Shows a cursor of photos in a RecyclerView grid, grouped under date headers through
 * SectionCursorAdapter. computeSections walks the cursor once and records the adapter position at
 * which each newly seen savedateonly value begins a section. A row bound with isItem true shows
 * Today, Yesterday, the long date or an unknown-date label taken from savedate. Any other row
 * builds a thumbnail URL from stored preferences and the row's path and loads it with Glide. Taps
 * on photos pass the cursor position, source path and device id to the activity, and the fast
 * scroller titles positions by month and year.
 */
package app.adapters2;

import app.adapters.SectionCursorAdapter;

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

import com.bumptech.glide.RequestBuilder;
import com.dordero.android.idriveonline.R;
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

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.util.AppPrefs;
import app.util.AppUtils;
import android.graphics.drawable.Drawable;

public class PhotoDateAdapter extends SectionCursorAdapter<PhotoDateAdapter.PhotoViewHolder> implements FastScrollRecyclerView.FastScrollSections {

    private LayoutInflater layoutInflater = null;
    private Context context = null;
    private HashMap<String, Long> dateSavedMap = new HashMap<>();
    /**
     * longDateFormat produces the day strings compared with todayText and yesterdayText, and
     * monthYearFormat produces the fast-scroll titles.
     */
    private SimpleDateFormat shortDateFormat = null, longDateFormat = null, monthYearFormat = null;
    private SharedPreferences prefs = null;
    private String username;
    private String password;
    private PhotoClickListener listener = null;
    private HashMap<Long, Integer> positionsByDate = null;
    public HashMap<Integer, String> selectedItems = null;
    String todayText = "", yesterdayText = "";
    private Set<String> mergeFaceSet = new HashSet<>();

    public PhotoDateAdapter(Context context, Activity activity, Cursor cursor) {
        super(context, cursor);
        this.context = context;
        // The activity must implement PhotoClickListener, or this cast throws ClassCastException.
        listener = (PhotoClickListener) activity;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        shortDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        longDateFormat = new SimpleDateFormat("d MMMM yyyy");
        monthYearFormat = new SimpleDateFormat("MMM yyyy");

        Date today = new Date();
        todayText = longDateFormat.format(new Date());
        // Yesterday is 86,400,000 ms before now, in the same long format, and bindViewHolder
        // compares it as text.
        yesterdayText = longDateFormat.format(new Date(today.getTime() - (1000 * 60 * 60 * 24)));

        prefs = AppPrefs.getPreferences();
        username = prefs.getString("username", "");
        password = prefs.getString("encpassword", "");

        // The password is encrypted once here, and the result fills the pvtkey parameter of every
        // thumbnail URL.
        if (password != null && !password.equalsIgnoreCase("")) {
            password = AppUtils.encryptPassword(context.getApplicationContext(), password);
        }

        selectedItems = new HashMap<>();
        // This is null when the preference holds no such set.
        mergeFaceSet = prefs.getStringSet("mergefaceset", null);
    }

    @Override
    protected List<Integer> computeSections(Cursor cursor, boolean showHeaders) {
        //list of section start points
        List<Integer> sectionCursorPos = new ArrayList<>();

        //dates observed
        List<Long> dateList = new ArrayList<>();

        //mapping dates to positions on screen
        positionsByDate = new HashMap<>();

        // Get savedateonly from cursor
        int savedateonlyColIndex = cursor.getColumnIndex("savedateonly");

        // This counts the cursor rows seen so far; adding the number of headers already recorded
        // turns it into an adapter position.
        int sectionCount = 0;
        dateSavedMap = new HashMap<>();

        // The do-while reads the current row before moving, so the cursor must already sit on its
        // first row and hold at least one row.
        do {
            // A null savedateonly, or a read that throws, counts as 0, so all such rows fall into
            // one section.
            long savedateonlyTemp = 0;
            try {
                if (!cursor.isNull(savedateonlyColIndex)) {
                    savedateonlyTemp = cursor.getLong(savedateonlyColIndex);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            //find the date
            Long date = new Long(savedateonlyTemp);

            //compare with already observed dates; if not present, start a new section
            if (!dateList.contains(date)) {
                //add the date to the date list
                sectionCursorPos.add(sectionCount + sectionCursorPos.size());
                // Because every date seen is remembered, not just the last one, a date that
                // appears again after a different date gets no second header.
                dateList.add(date);
            }
            sectionCount++;
        } while (cursor.moveToNext());

        // Example for dates A, A, B: row 0 adds 0+0=0 and row 2 adds 2+1=3. Headers therefore sit
        // at positions 0 and 3, and the rows sit at 1, 2 and 4.
        return sectionCursorPos;
    }

   @Override
    protected void bindViewHolder(PhotoViewHolder vh, Cursor cursor, int cursorPos, boolean isItem) {
       toCursorPosition(cursorPos);

        String sourcePath = cursor.getString(cursor.getColumnIndex("sourcepath"));
        String deviceId = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
        // When isItem is true, the row shows a date label and hides headerText; otherwise it loads
        // a thumbnail.
        if (isItem) {
            long savedate = getCursor().getLong(getCursor().getColumnIndex("savedate"));

            String dateKey = longDateFormat.format(new Date(savedate));
            // Matching compares formatted day strings, so any time on the current local day counts
            // as today.
            if (dateKey.equalsIgnoreCase(todayText)) {
                vh.dateOnlyText.setText(context.getResources().getString(R.string.today));
            } else if (dateKey.equalsIgnoreCase(yesterdayText)) {
                vh.dateOnlyText.setText(context.getResources().getString(R.string.yesterday));
            } else {
            	// the epoch date means the save date is missing
            	if(savedate != 0){
            		vh.dateOnlyText.setText(dateKey);
            	}else {
            		vh.dateOnlyText.setText(context.getResources().getString(R.string.date_unknown));
            	}
            }
            vh.dateOnlyText.setVisibility(View.VISIBLE);
            vh.headerText.setVisibility(View.INVISIBLE);
        } else {
            // These locals shadow the fields. The stored password preference goes into pwd, and
            // the encrypted field, read as this.password, goes into pvtkey.
            String password = prefs.getString("password", "");
            String servername = prefs.getString("servername", "");
            String dedupStatus = prefs.getString("dedup", "no");

            // Both AppUtils preparation calls run before every thumbnail load.
            AppUtils.prepareThumbnailRequest();
            AppUtils.prepareThumbnailSession(context);
            String thumbUrl = "";
            try {
                // Each parameter is URL-encoded as UTF-8. device_id is appended only when the
                // dedup preference equals "yes" in any case.
                thumbUrl = "https://" + servername + "/" + "sc/evs/getThumbnail?uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&p=" + URLEncoder.encode(sourcePath, "UTF-8") + "&thumbnail_type=S&pvtkey=" + URLEncoder.encode(this.password, "UTF-8");
                if (dedupStatus.equalsIgnoreCase("yes")) {
                    thumbUrl = thumbUrl + "&device_id=" + URLEncoder.encode(deviceId, "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // Every Java platform must support UTF-8, so this branch is not reached on a
                // conforming runtime. It builds the same URL without encoding.
                thumbUrl = "https://" + servername + "/" + "sc/evs/getThumbnail?uid=" + username + "&pwd=" + password + "&p=" + sourcePath + "&thumbnail_type=S&pvtkey=" + this.password;
                if (dedupStatus.equalsIgnoreCase("yes")) {
                    thumbUrl = thumbUrl + "&device_id=" + deviceId;
                }
            }

            RequestBuilder<Drawable> requestBuilder = com.bumptech.glide.Glide.with(context)
                    .load(thumbUrl)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .dontTransform()
                    .dontAnimate()
                    .placeholder(R.drawable.placeholder_bg);

            // dontAnimate shows the thumbnail without a fade, and the placeholder fills the view
            // until the load finishes.
            requestBuilder.into(vh.photoImage);
        }
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // View type 0 uses the header layout and other types use the photo layout. One holder
        // class serves both, so views whose ids a layout lacks are left null.
        if (viewType == 0) {
            view = layoutInflater.inflate(R.layout.people_details_header_item, parent, false);
        } else {
            view = layoutInflater.inflate(R.layout.face_details_items, parent, false);
        }

        final PhotoViewHolder vh = new PhotoViewHolder(view);
        return vh;
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView photoImage = null;
        private TextView headerText = null;
        private TextView dateOnlyText = null;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            photoImage = (ImageView) itemView.findViewById(R.id.photo_imageView);
            headerText = (TextView) itemView.findViewById(R.id.date_header_text);
            dateOnlyText = (TextView) itemView.findViewById(R.id.date_only_text);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int adapterPosition = getAdapterPosition();
            // Taps on header positions are ignored.
            if (isHeaderPosition(adapterPosition)) {
                return;
            }

            int cPos = toCursorPosition(adapterPosition);
            // The method returns early if there is no cursor, the position is out of range, or the
            // move fails. The move positions the shared cursor for the reads below.
            if (getCursor() == null || cPos >= getCursor().getCount() || !getCursor().moveToPosition(cPos)) {
                return;
            }

            String sourcePath = getCursor().getString(getCursor().getColumnIndex("sourcepath"));
            String deviceId = getCursor().getString(getCursor().getColumnIndex("device_id_byserver"));

            // The listener receives the cursor position, which leaves header rows out of the
            // count.
            listener.onPhotoClick(cPos, sourcePath, deviceId);
        }
    }

    @Override
    public String getSectionTitle(int position) {
        // The title is the abbreviated month and year of savedate, and an empty string is returned
        // when there is no cursor or the move fails. This call moves the shared cursor.
        int cusrorPos = toCursorPosition(position);
        Cursor cursor = getCursor();
        if ((cursor != null) && (cursor.moveToPosition(cusrorPos))) {
            long savedate = cursor.getLong(cursor.getColumnIndex("savedate"));

            String headerText = monthYearFormat.format(new Date(savedate));
            // A savedate of 0 replaces the formatted epoch month with the unknown-date label.
            if (savedate == 0) {
                headerText = context.getResources().getString(R.string.date_unknown);
            }
            return headerText;
        }
        return "";
    }

    public interface PhotoClickListener {
        public void onPhotoClick(int cusrorPos, String sourcePath, String deviceId);
    }
}
