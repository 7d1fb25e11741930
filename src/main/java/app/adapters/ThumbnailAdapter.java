/*
 * Feeds a RecyclerView of photo and video thumbnails from a database cursor, grouping the rows
 * under one date header per day. computeSections walks the cursor once to find where the headers
 * go, and it caches the column indices that bindViewHolder later reads, so it must run before any
 * row is bound. bindViewHolder fills a header slot with a day label. It fills an item slot by
 * loading the thumbnail through Glide from a server URL, a share-session URL or a local offline
 * copy, then sets the item's badge and checkbox. ThumbnailHolder turns taps and long presses into
 * ThumbnailListener calls, or toggles entries in selectedItems, depending on the view mode set
 * through setViewMode.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.offline.OfflineStore;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.UploadColumns;

import com.bumptech.glide.Glide;
import com.dordero.android.idriveonline.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class ThumbnailAdapter extends SectionCursorAdapter<ThumbnailAdapter.ThumbnailHolder> {
    private LayoutInflater inflater = null;
    private Context context = null;
    /**
     * Screen mode string, always compared case-insensitively; the values tested are gallery, sync,
     * search, shortcut, sharelist, offline and anything starting with offline. It decides the
     * credential source, the thumbnail source, whether headers are computed and which badge rules
     * apply.
     */
    private String mode;
    private SimpleDateFormat shortDateFormat = null;
    /**
     * Day-level pattern chosen in the constructor from the DateFormat preference. It both groups
     * records into days in computeSections and renders header labels, so changing it changes both.
     */
    private SimpleDateFormat longDateFormat = null;
    private SharedPreferences prefs = null;
    /**
     * Value sent as the pvtkey query parameter; the empty string when no encpassword preference is
     * stored, otherwise the result of AppUtils.encryptPassword on the stored value.
     */
    private String encPassword = "";

    private ThumbnailListener listener = null;

    /**
     * NORMAL_MODE makes taps open items; SELECT_MODE shows checkboxes and makes taps and long
     * presses toggle selection.
     */
    private int viewMode = UploadColumns.NORMAL_MODE;
	/**
	 * Selected rows keyed by cursor position, not adapter position, with each item's full path as
	 * the value. The keys only stay meaningful while the cursor's row order is unchanged.
	 */
	public HashMap<Integer, String> selectedItems = null;
    /**
     * Formatted once in the constructor, so the header labels compare against the day the adapter
     * was built, not the day a row is bound.
     */
    private String todayText = "";
    private String yesterdayText = "";
    /**
     * Only read in sharelist mode: true selects the credentialed thumbnail request and path
     * suffixing, false selects the cookie-based share request.
     */
    private boolean isShareList = false;

    /**
     * Column indices cached by computeSections and read by bindViewHolder; each holds -1 for a
     * column the cursor lacks.
     */
    int captureDateIndex, lastModifiedIndex, filenameIndex, referenceFolderIndex, versionIndex,
            deviceIdIndex, syncThumbIndex, shortcutIndex;
    
    /**
     * Returns the adapter positions at which day headers sit, reading the cursor from its current
     * row to its end; outside gallery and sync modes the list stays empty and no headers appear.
     * Each header inserted before a row shifts that row down one slot, hence sections.size() + i.
     * Example: rows 0 and 1 on one day and row 2 on the next give i=0 → 0 and i=2 → 1+2 = 3, so
     * adapter positions 0 and 3 are headers and the rows sit at 1, 2 and 4.
     */
    @Override
    protected List<Integer> computeSections(Cursor cursor, boolean isCustomFilterActive) {
        List<Integer> sections = new ArrayList<Integer>();
        // Midnight timestamps of days already given a header. contains() checks every earlier day,
        // so a day that reappears later in the cursor does not get a second header.
        List<Long> records = new ArrayList<>();

        captureDateIndex = cursor.getColumnIndex("capturedate");
        lastModifiedIndex = cursor.getColumnIndex("lastmodifieddate");
        filenameIndex = cursor.getColumnIndex("filename");
        referenceFolderIndex = cursor.getColumnIndex("referencefolder");
        versionIndex = cursor.getColumnIndex("version");
        deviceIdIndex = cursor.getColumnIndex("device_id_byserver");
        syncThumbIndex = cursor.getColumnIndex("issyncthumb");
        shortcutIndex = cursor.getColumnIndex("isshortcut");

        if (mode.equalsIgnoreCase("gallery") || mode.equalsIgnoreCase("sync")) {
            int i = 0;

            // The do-while reads the current row before moving, so processing starts wherever the
            // cursor points. On an empty cursor the first read throws, the exception is caught,
            // and moveToNext ends the loop.
            do {
                try {
                    Date recordDate;
                    String capTime = "";
                    if (!cursor.isNull(captureDateIndex)) {
                        capTime = cursor.getString(captureDateIndex);
                    }

                    // A missing, zero, -1, empty or dash capture time falls back to the
                    // last-modified column, parsed as yyyy/MM/dd.
                    if (capTime.equals("0") || capTime.equals("-1") || capTime.equals("") || capTime.equals("-")) {
                        String str = cursor.getString(lastModifiedIndex);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                        recordDate = sdf.parse(str);
                    } else {
                        // Formatting the epoch millis with the day-only pattern and parsing the
                        // result back drops the time of day. Two captures at 09:15 and 18:40 on
                        // one date therefore both map to that date's 00:00 and share one header.
                        long longValue = Long.parseLong(capTime);
                        Date date = new Date(longValue);
                        String dateStr = longDateFormat.format(date);
                        recordDate = longDateFormat.parse(dateStr);
                    }

                    long recordTmp = recordDate.getTime();
                    if (!records.contains(recordTmp)) {
                        sections.add(sections.size() + i);
                        records.add(recordTmp);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                i++;
            } while (cursor.moveToNext());
        }

        return sections;
    }

    /**
     * Stores the screen mode and the listener, chooses the day pattern from the DateFormat
     * preference, precomputes the today and yesterday labels and loads the pvtkey value;
     * selectedItems starts empty.
     */
    public ThumbnailAdapter(Context context, ThumbnailListener listener, String mode, Cursor cursor, boolean isShareList) {
        super(context, cursor);

        this.context = context;
        this.listener = listener;
        this.mode = mode;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        shortDateFormat = new SimpleDateFormat("MM/dd/yyyy");

        SharedPreferences myPrefs = context.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE);
        longDateFormat = new SimpleDateFormat("d MMMM yyyy");
        // DD/MM/YYYY maps to d MMMM yyyy, MM/DD/YYYY (also the default when unset) maps to MMMM d
        // yyyy, and YYYY/MM/DD maps to yyyy MMMM d; any other stored value keeps d MMMM yyyy.
        String option = myPrefs.getString("DateFormat", "MM/DD/YYYY");
        if (option != null) {
            if (option.equalsIgnoreCase("DD/MM/YYYY")) {
                longDateFormat = new SimpleDateFormat("d MMMM yyyy");
            } else if (option.equalsIgnoreCase("MM/DD/YYYY")) {
                longDateFormat = new SimpleDateFormat("MMMM d yyyy");
            } else if (option.equalsIgnoreCase("YYYY/MM/DD")) {
                longDateFormat = new SimpleDateFormat("yyyy MMMM d");
            }
        } else {
            longDateFormat = new SimpleDateFormat("d MMMM yyyy");
        }

        Date today = new Date();
        todayText = longDateFormat.format(new Date());
        // Yesterday is taken as exactly 86,400,000 ms before now, that is 24 × 60 × 60 × 1000.
        yesterdayText = longDateFormat.format(new Date(today.getTime() - (24 * 60 * 60 * 1000)));

        prefs = AppPrefs.getInstance();
        encPassword = prefs.getString("encpassword", "");
        // The stored value goes through AppUtils.encryptPassword only when it is non-empty, so an
        // unset key stays the empty string and is left out of the URLs that check for it.
        if (!encPassword.equalsIgnoreCase("")) {
            encPassword = AppUtils.encryptPassword(context.getApplicationContext(), encPassword);
        }

        selectedItems = new HashMap<>();
		
        this.isShareList = isShareList;
    }

    /**
     * Binds one adapter slot from the cursor's current row: header slots get a day label, and item
     * slots get a thumbnail, a badge and a checkbox. Both paths rely on the column indices cached
     * by computeSections.
     */
    @Override
    protected void bindViewHolder(ThumbnailHolder holder, Cursor cursor, int position, boolean header) {
    	// The cursor position, not the adapter position, is the selection key, which matches what
    	// the click handlers store.
    	int cursorPosition = toCursorPosition(position);
        String filename = cursor.getString(filenameIndex);
        String fullPath = cursor.getString(referenceFolderIndex);
        String version = cursor.getString(versionIndex);

        boolean isFromSync = false;
        String isFromSyncStr = "";

        // The isfromsync column is optional: if reading it throws, the flag stays empty and the
        // row counts as not from sync.
        try {
            isFromSyncStr = cursor.getString(cursor.getColumnIndex("isfromsync"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isFromSyncStr.equalsIgnoreCase("1")) {
            isFromSync = true;
        }

        // Joins folder and name with exactly one slash, e.g. /Photos + a.jpg and /Photos/ + a.jpg
        // both give /Photos/a.jpg.
        if (fullPath.endsWith("/")) {
            fullPath = fullPath + filename;
        } else {
            fullPath = fullPath + "/" + filename;
        }

        String deviceId = "";

        // Sync mode marks every row as from sync; search and shortcut modes take the issyncthumb
        // column instead, and other modes keep the isfromsync value.
        if (mode.equalsIgnoreCase("sync")) {
        	isFromSync = true;
        } else if (mode.equalsIgnoreCase("search") || mode.equalsIgnoreCase("shortcut")) {
            String result = cursor.getString(syncThumbIndex);
            if (result.equalsIgnoreCase("1")) {
                isFromSync = true;
            }
        }

        // Device ids are read only for rows not from sync, so sync rows never get a device_id
        // parameter or a path suffix.
        if (!isFromSync) {
            deviceId = cursor.getString(deviceIdIndex);
        }

        // Adjust the item path for device-specific items and share list items.
        if ((deviceId != null && !deviceId.isEmpty() && !mode.equalsIgnoreCase("sharelist"))
                || ((mode.equalsIgnoreCase("sharelist")) && isShareList)) {
            // In sharelist mode the suffix depends only on isShareList; in every other mode it is
            // applied when the row carries a non-empty device id.
            fullPath = AppUtils.getPathSuffix(fullPath);
        }

        // If its only header, load the dates only
        if (header) {
            Date date = null;
            // A zero capture time is replaced by the last-modified day when that column is set; if
            // that value cannot be parsed, the zero stays.
            long epochTime = cursor.getLong(captureDateIndex);
            String lmDate = cursor.getString(lastModifiedIndex);

            if (epochTime == 0 && lmDate != null) {
                SimpleDateFormat lmFormat = new SimpleDateFormat("yyyy/MM/dd");
                Date lmDateFormatDate = null;
                try {
                    lmDateFormatDate = lmFormat.parse(lmDate);
                    epochTime = lmDateFormatDate.getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            String capDate = String.valueOf(epochTime);

            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd", new Locale("en"));
            SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy", new Locale("en"));
            try {
                // A plain digit string has no slash, so parsing it as yyyy/MM/dd throws, and the
                // catch formats the epoch millis with longDateFormat instead while date stays
                // null.
                date = dateFormatter.parse(String.valueOf(epochTime));
            } catch (ParseException e) {
                if (!String.valueOf(epochTime).equals("")) {
                    Date date2 = new Date(Long.parseLong(String.valueOf(epochTime)));
                    capDate = longDateFormat.format(date2);
                }
            }

            if (date != null) {
                capDate = longDateFormat.format(date);
            }

            // Labels match by formatted day string, so a capture at any hour of today reads Today.
            // A time of 0, reached when both dates are missing, formats like new Date(0) and shows
            // the unknown-date text.
            if (capDate.equalsIgnoreCase(todayText)) {
                holder.dateText.setText(context.getResources().getString(R.string.today));
            } else if (capDate.equalsIgnoreCase(yesterdayText)) {
                holder.dateText.setText(context.getResources().getString(R.string.yesterday));
            } else {
                if (!capDate.equalsIgnoreCase(longDateFormat.format(new Date(0)))) {
                    holder.dateText.setText(capDate);	
                } else {
                    holder.dateText.setText(context.getResources().getString(R.string.date_unknown));
                }
            }
            holder.dateText.setVisibility(View.VISIBLE);
        } else {
            String userName = "";
            String password = "";
            String serverName = "";

            // Sync rows authenticate with the separate sync-specific username, password and server
            // preferences; other rows use the main account's.
            if (!isFromSync) {
                userName = prefs.getString("username", "");
                password = prefs.getString("password", "");
                serverName = prefs.getString("servername", "");
            } else {
                userName = prefs.getString("idrivesync_username", "");
                password = prefs.getString("idrivesync_password", "");
                serverName = prefs.getString("idrive_sync_server_address", "");
            }

            try {
                // In sharelist mode the request depends only on isShareList; the network state and
                // any local offline copy are not consulted.
                if (mode.equalsIgnoreCase("sharelist")) {

                    // Thumbnails for share list items
                    if(isShareList) {
                        String thumbServer = "https://" + serverName + "/sc/evs/getThumbnail";

                        // Each query value except version is URL-encoded as UTF-8; version is
                        // appended as is, and pvtkey is added only when a key is set.
                        String thumbServerPath = thumbServer + "?uid=" + java.net.URLEncoder.encode(userName, "UTF-8") + "&pwd=" +
                                java.net.URLEncoder.encode(password, "UTF-8") + "&p=" + java.net.URLEncoder.encode(fullPath, "UTF-8")
                                + "&thumbnail_type=S" + "&version=" + version;

                        if (encPassword != null) {
                            if (!encPassword.equals("")) {
                                thumbServerPath = thumbServerPath + "&pvtkey=" + java.net.URLEncoder.encode(encPassword, "UTF-8");
                            }
                        }

                        // Append the device id when present
                        if (deviceId != null && !deviceId.isEmpty()) {
                            thumbServerPath = thumbServerPath + "&device_id=" + java.net.URLEncoder.encode(deviceId, "UTF-8");
                        }

                        // Requests a 100×100 image without transformation, cross-fades it in over
                        // the placeholder, and caches the decoded resource on disk.
                        Glide.with(context).load(thumbServerPath)
                                .transition(DrawableTransitionOptions.withCrossFade()).dontTransform()
                                .override(100, 100)
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .placeholder(R.drawable.placeholder_bg)
                                .into(holder.photoView);
                    } else {
                        // Without isShareList the request carries no uid or pwd: it authenticates
                        // with the stored share cookie against the shareevsserver host, and pvtkey
                        // is appended here whether or not a key is set.
                        SharedPreferences pref = AppPrefs.getInstance();
                        String authCookie = pref.getString("sharecookie", "");

                        // Build Thumbnail url
                        serverName = pref.getString("shareevsserver", "");
                        String thumbServerPath = "https://" + serverName + "/sc/evs/getThumbnail?p=" + java.net.URLEncoder.encode(fullPath, "UTF-8") + "&thumbnail_type=S&version=" + version + "&pvtkey=" + java.net.URLEncoder.encode(encPassword, "UTF-8");

                        // Append the device id when present
                        if (deviceId != null && !deviceId.isEmpty()) {
                            thumbServerPath = thumbServerPath + "&device_id=" + java.net.URLEncoder.encode(deviceId, "UTF-8");
                        }

                        // The request carries the share session cookie
                        com.bumptech.glide.load.model.GlideUrl myRequest = new com.bumptech.glide.load.model.GlideUrl(thumbServerPath, new com.bumptech.glide.load.model.LazyHeaders.Builder()
                                .addHeader("Cookie", authCookie)
                                .build());

                        Glide.with(context).load(myRequest)
                                .transition(DrawableTransitionOptions.withCrossFade()).dontTransform()
                                .override(100, 100)
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .placeholder(R.drawable.placeholder_bg)
                                .into(holder.photoView);
                    }
                } else {
                    // A local copy is looked for only when there is no network and the mode is
                    // offline; a connected device always goes straight to the server URL.
                    if (!AppUtils.isNetworkConnected(context)) {
                        if (mode.equalsIgnoreCase("offline")) {
                            File path = Environment.getExternalStorageDirectory();

                            if (isFromSync) {
                                // The local path appends fullPath, which already ends in the file
                                // name, and then the name again; for example, fullPath
                                // /Photos/a.jpg gives …/Offline/files/temp/Photos/a.jpg/a.jpg.
                                // Sync rows use the Offline/Sync subtree.
                                path = new File(path.getAbsolutePath()   + "/Android/data/" +
                                        context.getPackageName() + "/Offline/Sync/files/temp" + fullPath + "/" + filename);
                            } else {
                                path = new File(path.getAbsolutePath()   + "/Android/data/" +
                                        context.getPackageName() + "/Offline/files/temp" + fullPath + "/" + filename);
                            }

                            Uri myUri = Uri.fromFile(path);

                            // Use the locally stored copy if there is one; failures here are ignored
                            try {
                                if (path.exists()) {
                                    Glide.with(context).load(myUri)
                                            .transition(DrawableTransitionOptions.withCrossFade()).dontTransform()
                                            .override(100, 100)
                                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                            .placeholder(R.drawable.placeholder_bg)
                                            .into(holder.photoView);
                                } else {
                                    // When no local file exists, the server URL is still built and
                                    // requested, with pvtkey always appended.
                                    String thumbServer = "https://" + serverName + "/sc/evs/getThumbnail";

                                    String thumbServerPath = thumbServer + "?uid=" + java.net.URLEncoder.encode(userName, "UTF-8") + "&pwd=" +
                                            java.net.URLEncoder.encode(password, "UTF-8") + "&p=" + java.net.URLEncoder.encode(fullPath, "UTF-8")
                                            + "&thumbnail_type=S" + "&version=" + version
                                            + "&pvtkey=" + java.net.URLEncoder.encode(encPassword, "UTF-8");

                                    // Append the device id when present
                                    if (deviceId != null && !deviceId.isEmpty()) {
                                        thumbServerPath = thumbServerPath + "&device_id=" + java.net.URLEncoder.encode(deviceId, "UTF-8");
                                    }

                                    Glide.with(context).load(thumbServerPath)
                                            .transition(DrawableTransitionOptions.withCrossFade()).dontTransform()
                                            .override(100, 100)
                                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                            .placeholder(R.drawable.placeholder_bg)
                                            .into(holder.photoView);
                                }
                            } catch (Exception e) {
                            }
                        } else {
                            // Without a network and outside offline mode, the server URL is
                            // requested just as when connected, here with pvtkey always appended.
                            String thumbServer = "https://" + serverName + "/sc/evs/getThumbnail";

                            String thumbServerPath = thumbServer + "?uid=" + java.net.URLEncoder.encode(userName, "UTF-8") + "&pwd=" +
                                    java.net.URLEncoder.encode(password, "UTF-8") + "&p=" + java.net.URLEncoder.encode(fullPath, "UTF-8")
                                    + "&thumbnail_type=S" + "&version=" + version
                                    + "&pvtkey=" + java.net.URLEncoder.encode(encPassword, "UTF-8");

                            // Append the device id when present
                            if (deviceId != null && !deviceId.isEmpty()) {
                                thumbServerPath = thumbServerPath + "&device_id=" + java.net.URLEncoder.encode(deviceId, "UTF-8");
                            }

                            Glide.with(context).load(thumbServerPath)
                                    .transition(DrawableTransitionOptions.withCrossFade()).dontTransform()
                                    .override(100, 100)
                                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                    .placeholder(R.drawable.placeholder_bg)
                                    .into(holder.photoView);
                        }
                    } else {
                        // The connected path adds pvtkey only when a key is set, matching the
                        // credentialed share list request.
                        String thumbServer = "https://" + serverName + "/sc/evs/getThumbnail";

                        String thumbServerPath = thumbServer + "?uid=" + java.net.URLEncoder.encode(userName, "UTF-8") + "&pwd=" +
                                java.net.URLEncoder.encode(password, "UTF-8") + "&p=" + java.net.URLEncoder.encode(fullPath, "UTF-8")
                                + "&thumbnail_type=S" + "&version=" + version;

                        if (encPassword != null) {
                            if (!encPassword.equals("")) {
                                thumbServerPath = thumbServerPath + "&pvtkey=" + java.net.URLEncoder.encode(encPassword, "UTF-8");
                            }
                        }

                        // Append the device id when present
                        if (deviceId != null && !deviceId.isEmpty()) {
                            thumbServerPath = thumbServerPath + "&device_id=" + java.net.URLEncoder.encode(deviceId, "UTF-8");
                        }

                        Glide.with(context).load(thumbServerPath).transition(DrawableTransitionOptions.withCrossFade()).dontTransform()
                                .override(100, 100)
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .placeholder(R.drawable.placeholder_bg)
                                .into(holder.photoView);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                // The fallback builds the same server URL with every value concatenated without
                // encoding, pvtkey always included, and device_id added when present.
                e.printStackTrace();

                String thumbPath = "https://" + serverName + "/sc/evs/getThumbnail?uid=" + userName + "&pwd=" +
                        password + "&p=" + fullPath + "&thumbnail_type=S" + "&version=" + version + "&pvtkey=" + encPassword;

                // Append the device id when present
                if (deviceId != null && !deviceId.isEmpty()) {
                    thumbPath = thumbPath + "&device_id=" + deviceId;
                }

                Glide.with(context).load(thumbPath)
                        .transition(DrawableTransitionOptions.withCrossFade()).dontTransform()
                        .override(100, 100)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .placeholder(R.drawable.placeholder_bg)
                        .into(holder.photoView);
            }

            // Display the Video icon
            if (AppUtils.isVideoFile(filename)) {
                // A video is detected by file name only, through AppUtils.isVideoFile.
                holder.videoIcon.setVisibility(View.VISIBLE);
            } else {
                holder.videoIcon.setVisibility(View.GONE);
            }

            // Both badge flags default to 0; each mode reads them from different columns, and
            // modes other than search, shortcut, gallery and sync reuse the isfromsync value.
            String fromSync = "0";
            String shortCut = "0";

            // Determine the shortcut and sync flags of this item
            if (mode.equalsIgnoreCase("search") || mode.equalsIgnoreCase("shortcut")) {
                String result = cursor.getString(syncThumbIndex);
                shortCut = cursor.getString(shortcutIndex);
                fromSync = result;
            } else if (mode.equalsIgnoreCase("gallery")) {
                shortCut = cursor.getString(shortcutIndex);
            } else if (mode.equalsIgnoreCase("sync")) {
                shortCut = cursor.getString(shortcutIndex);

                // Hardcode this as we already know the images from SYNC mode
                fromSync = "1";
            } else {
                fromSync = isFromSyncStr;
            }

            // The pin lookup uses the raw referencefolder column, not the joined or suffixed
            // fullPath, together with the name and the sync flag; a result of "1" shows the pin
            // badge when there is no star.
            String isPinned = OfflineStore.getCountValue(context, filename,
                    cursor.getString(referenceFolderIndex), fromSync);

            if (shortCut.equalsIgnoreCase("1")) {
                holder.favIcon.setVisibility(View.VISIBLE);
                holder.favIcon.setImageResource(R.drawable.fav);

                if (isPinned.equals("1")) {
                } else {
                }
            } else {
                if (isPinned.equals("1")) {
                    holder.favIcon.setVisibility(View.VISIBLE);
                    holder.favIcon.setImageResource(R.drawable.thumbnail_pin);
                } else {
                    holder.favIcon.setVisibility(View.GONE);
                }
            }

            // These later checks override the star or pin chosen above. In shortcut mode and any
            // mode starting with offline, the badge shows only the sync icon for rows flagged 1
            // and is hidden otherwise. Example: a shortcut-mode row with isshortcut 1 and
            // issyncthumb 0 first gets the star, then loses it here.
            if (mode.equalsIgnoreCase("shortcut")) {
                if (fromSync.equals("1")) {
                    holder.favIcon.setImageResource(R.drawable.thumbnail_sync);
                    holder.favIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.favIcon.setVisibility(View.GONE);
                }
            }

            if (mode.startsWith("offline")) {
                if (fromSync.equals("1")) {
                    holder.favIcon.setImageResource(R.drawable.thumbnail_sync);
                    holder.favIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.favIcon.setVisibility(View.GONE);
                }
            }

            // The checkbox is redrawn from selectedItems on every bind, so a recycled view shows
            // the state of its new row.
            if (getViewMode() == UploadColumns.SELECT_MODE) {
                holder.checkBox.setVisibility(View.VISIBLE);
				if (selectedItems.containsKey(cursorPosition)) {
                    holder.checkBox.setImageResource(R.drawable.checkbox_selected_bg);
                } else {
                    holder.checkBox.setImageResource(R.drawable.checkbox_not_selected_bg);
                }
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
        }
    }

    public int getViewMode() {
        return viewMode;
    }

    /**
     * Both layouts are wrapped in ThumbnailHolder, so its view fields are looked up in whichever
     * layout was inflated.
     */
    @Override
    public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;

        // View type 0 is a section header
        if (viewType == 0) {
            view = inflater.inflate(R.layout.thumbnail_fragment_header_item, parent, false);
        } else {
            view = inflater.inflate(R.layout.thumbnail_fragment_item, parent, false);
        }

        return new ThumbnailHolder(view);
    }

    /**
     * Holds one row's views and handles its taps. It reads the adapter's shared cursor and moves
     * it to the tapped row, so it depends on the cursor still matching what was bound.
     */
    public class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private ImageView photoView = null;
        private ImageView videoIcon = null;
        private ImageView favIcon = null;
        private TextView dateText = null;
        private ImageView checkBox = null;

        @Override
        public void onClick(View view) {
            // Header taps are ignored. The adapter position is converted to a cursor position and
            // the cursor is moved there; a null cursor, an out-of-range position or a failed move
            // ends the click silently.
            int adapterPos = getAdapterPosition();
            try {
                if (!isHeaderPosition(adapterPos)) {
                    if (getCursor() == null) {
                        return;
                    }

                	int cursorPosition = toCursorPosition(adapterPos);
                    if (cursorPosition >= getCursor().getCount() || !getCursor().moveToPosition(cursorPosition)) {
                        return;
                    }

                    // Columns are looked up by name here rather than through the indices cached by
                    // computeSections.
                    String refFolder = getCursor().getString(getCursor().getColumnIndex("referencefolder"));
                    String filename = getCursor().getString(getCursor().getColumnIndex("filename"));
                    int fileid = 0;
                    String lastModifiedDate = "";
                    String hasThumbnail="";
                    String fullPath;

                    fileid = getCursor().getInt(getCursor().getColumnIndex("_id"));
                    lastModifiedDate = getCursor().getString(getCursor().getColumnIndex("lastmodifieddate"));
                    hasThumbnail= getCursor().getString(getCursor().getColumnIndex("hasthumbnail"));

                    if (refFolder.endsWith("/")) {
                        fullPath = refFolder + filename;
                    } else {
                        fullPath = refFolder + "/" + filename;
                    }

                    String isSyncThumb = "";

                    // Sync mode forces isSyncThumb to 1, while search and shortcut read
                    // issyncthumb. Other modes leave it empty, so their device id is always read.
                    if (mode.equalsIgnoreCase("sync")) {
                        isSyncThumb = "1";
                    } else if (mode.equalsIgnoreCase("search") || mode.equalsIgnoreCase("shortcut")) {
                        String result = getCursor().getString(getCursor().getColumnIndex("issyncthumb"));
                        isSyncThumb = result;
                    }

                    String deviceId = "";
                    if (!isSyncThumb.equalsIgnoreCase("1")) {
                        deviceId = getCursor().getString(getCursor().getColumnIndex("device_id_byserver"));
                    }

                    // Adjust the item path when a device id is present.
                    if (deviceId != null && !deviceId.isEmpty()) {
                        fullPath = AppUtils.getPathSuffix(fullPath);
                    }

                    // Any view mode other than NORMAL_MODE toggles selection here, whereas
                    // onLongClick toggles only in SELECT_MODE.
                    if (viewMode == UploadColumns.NORMAL_MODE) {
                        listener.openItem(mode, filename, fullPath, lastModifiedDate,
                        		deviceId, cursorPosition, refFolder, hasThumbnail, fileid, isSyncThumb);
                    } else {
                    	// Toggling updates only this holder's checkbox image directly, then calls
                    	// refreshSelection so the listener sees the changed selection set.
                    	if (selectedItems.containsKey(cursorPosition)) {
							selectedItems.remove(cursorPosition);
                            checkBox.setImageResource(R.drawable.checkbox_not_selected_bg);
                        } else {
                            selectedItems.put(cursorPosition, fullPath);
                            checkBox.setImageResource(R.drawable.checkbox_selected_bg);
                        }
                        listener.refreshSelection();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // In SELECT_MODE a long press on an item toggles selection like a tap; otherwise it
            // reports the cursor position, the full path and the raw folder to onItemLongClick. It
            // returns false only when there is no cursor or the row cannot be reached, and true
            // otherwise, including for header rows and after a caught exception.
            int adapterPos = getAdapterPosition();
            try {
                if (!isHeaderPosition(adapterPos)) {
                    if (getCursor() == null) {
                        return false;
                    }

                	int cursorPosition = toCursorPosition(adapterPos);
                    if (cursorPosition >= getCursor().getCount() || !getCursor().moveToPosition(cursorPosition)) {
                        return false;
                    }

                    String refFolder = getCursor().getString(getCursor().getColumnIndex("referencefolder"));
                    String filename = getCursor().getString(getCursor().getColumnIndex("filename"));
                    String fullPath = "";

                    if (refFolder.endsWith("/")) {
                        fullPath = refFolder + filename;
                    } else {
                        fullPath = refFolder + "/" + filename;
                    }

                    String deviceId = "";
                    // Here the device id is skipped only in sync mode, without consulting
                    // issyncthumb as onClick does.
                    if (!mode.equalsIgnoreCase("sync")) {
                        deviceId = getCursor().getString(getCursor().getColumnIndex("device_id_byserver"));
                    }

                    // Adjust the item path when a device id is present.
                    if (deviceId != null && !deviceId.isEmpty()) {
                        fullPath = AppUtils.getPathSuffix(fullPath);
                    }

                    if (getViewMode() == UploadColumns.SELECT_MODE) {
                    	if (selectedItems.containsKey(cursorPosition)) {
                            selectedItems.remove(cursorPosition);
                            checkBox.setImageResource(R.drawable.checkbox_not_selected_bg);
                        } else {
                            selectedItems.put(cursorPosition, fullPath);
                            checkBox.setImageResource(R.drawable.checkbox_selected_bg);
                        }

                        listener.refreshSelection();
                    } else {
                        listener.onItemLongClick(cursorPosition, fullPath, refFolder);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        /**
         * Looks up all five views whichever layout was inflated, and registers this holder for
         * clicks and long clicks on the whole row view.
         */
        public ThumbnailHolder(View view) {
            super(view);

            photoView = (ImageView) view.findViewById(R.id.photo_imageView);
            videoIcon = (ImageView)view.findViewById(R.id.vdoIcon);
            favIcon = (ImageView)view.findViewById(R.id.id_fav);
            dateText = (TextView)view.findViewById(R.id.date_only_text);
            checkBox = (ImageView)view.findViewById(R.id.id_checkbox_image);

            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }
    }

    /**
     * Callbacks to the hosting screen: openItem for a tap in normal mode, onItemLongClick for a
     * long press outside select mode, and refreshSelection after any selection toggle.
     */
    public interface ThumbnailListener {
        void onItemLongClick(int index, String fullPath, String fileReference);
        void openItem(String mode, String filename, String filePath, String lastModifiedDate,
                      String deviceId, int index, String refFolder, String hasThumbnail, int fileId, String isSyncThumb);
        void refreshSelection();
    }

	/**
	 * Only stores the mode; rows already on screen keep their checkbox visibility until they are
	 * bound again.
	 */
	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
	}
	
}
