/*
 * Builds each row of a shortcut list from a cursor in getView, reusing a cached ViewHolder instead
 * of going through newView/bindView. File rows show size, a reformatted modified date, download
 * state and either a thumbnail fetched over HTTPS or an icon chosen by extension. Folder rows get
 * a device or category icon instead. Each row's full path is stored as a tag, so the cancel and
 * remove-shortcut listeners can pass it to the hosting ShortcutActivity or the AdapterCallback.
 * The constructor fills the shared DeviceList from stored JSON when it is empty, because folder
 * naming and icons read that list.
 */
package com.dordero.android.idriveonline.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.ShortcutActivity;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShortcutListAdapter extends CursorAdapter {

    /**
     * Constants.NON_EDIT_MODE hides every row checkbox; any other value shows them, with the
     * checked state taken from checkBoxMap.
     */
    private int mode = Constants.NON_EDIT_MODE;
    LayoutInflater vi;
    Context con = null;
    boolean isPhoneFolder = false;
    SharedPreferences settings;
    ShortcutActivity activity;
    /**
     * Overwritten from preferences each time a thumbnail row is bound; it is only read inside that
     * same step.
     */
    private String strSyncEnabled = "";
    /**
     * Set only when a row view is inflated, not when one is recycled, and compared
     * case-insensitively with "yes" to decide whether the remove-shortcut icon is shown.
     */
    private String isDedup = "";
    private Cursor cursor1 = null;
    ImageFetcher mImageFetcher;
    /**
     * Keys are full row paths, prefixed with "Sync" for sync-thumbnail rows; getView checks only
     * whether a key is present and ignores the values.
     */
    public HashMap<String, String> checkBoxMap;
    /**
     * Receives the path, name, sync flag, reference folder and server device id when the
     * remove-shortcut icon is tapped.
     */
    private AdapterCallback removeShortcutFilesCallback;

    public ShortcutListAdapter(Context context, Cursor c, ImageFetcher fetcher,
                               AdapterCallback listenerObj) {
        super(context, c);
        this.con = context;
        this.checkBoxMap = new HashMap<String, String>();
        this.cursor1 = c;
        vi = (LayoutInflater) con
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        settings = con.getSharedPreferences("IDrivePrefFile",
                Context.MODE_PRIVATE);

        // The cast throws ClassCastException unless the adapter is created with a ShortcutActivity
        // context; the progress, download-status and cancel calls below go through this activity.
        activity = (ShortcutActivity) con;

        this.mImageFetcher = fetcher;
        removeShortcutFilesCallback = listenerObj;

        // Parses the stored device list only when the shared list is null or empty, so an already
        // loaded list is kept.
        if (DeviceList.getDeviceList(con) == null || DeviceList.getDeviceList(con).size() <= 0) {
            setDeviceList();
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return null;
    }

//    --------------------------------------------------------------------------------
//    ViewHolder pattern for optimizing ListView performance
//    --------------------------------------------------------------------------------

    private static class ViewHolder {
        TextView TextView_filename;
        TextView TextView_filesize;
        TextView TextView_filelmd;
        ImageView image;
        ImageView fav;
        ImageView cancel;
        ImageView vdoBut;
        CheckBox checkbox;
        ImageView shortcut_imageview;
    }

    //------------------------------------------------------------------------------

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates or recycles the row, then resets every view from the cursor row at this
        // position, because a recycled view still holds the previous row's state.
        View v = null;

        ViewHolder holder;

        // The click listeners are attached only once, at inflation; they read the path from the
        // view tag, which is reset on every bind.
        if (convertView == null) {
            v = vi.inflate(R.layout.shortcutlistitem, null);
            // Creates a ViewHolder and stores references to the child
            // views
            // we want to bind data to.
            holder = new ViewHolder();
            holder.TextView_filename = (TextView) v
                    .findViewById(R.id.filefoldername);
            holder.TextView_filesize = (TextView) v
                    .findViewById(R.id.filefoldersize);
            holder.TextView_filelmd = (TextView) v
                    .findViewById(R.id.filefoldermoddate);
            holder.image = (ImageView) v.findViewById(R.id.id_ImageView_shortcut);
            holder.fav = (ImageView) v.findViewById(R.id.id_fav);
            holder.cancel = (ImageView) v
                    .findViewById(R.id.id_download_cancel_shortcut);
            holder.vdoBut = (ImageView) v.findViewById(R.id.vdoIcon);
            holder.cancel.setOnClickListener(stopdownload);
            holder.shortcut_imageview = (ImageView) v.findViewById(R.id.id_shortcut_imageview);
            holder.shortcut_imageview.setImageDrawable(Utility.parseSVGFile(activity, con,
                    R.raw.addtoshortcut_fill_pager_dedup));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                holder.shortcut_imageview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            // The server-type check runs only here, so recycled rows reuse the value from the last
            // inflation.
            isDedup = Utility.isDedubServer(con);
            holder.shortcut_imageview.setOnClickListener(removeShortcut);
            holder.checkbox = (CheckBox) v.findViewById(R.id.id_checkBox);

            v.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (ViewHolder) convertView.getTag();
            // Clear the previous image load (if any). This prevents the old
            // image
            // from flashing in our ImageView.
            Glide.with(con).clear(holder.image);
            // The recycled view is reused after its pending Glide request is cleared.
            v = convertView;
        }

        // Visibility is set on every bind so that a recycled row cannot keep the previous row's
        // setting; the download-status branches below may override it.
        if (isDedup.equalsIgnoreCase("yes")) {
            holder.shortcut_imageview.setVisibility(View.VISIBLE);
        } else {
            holder.shortcut_imageview.setVisibility(View.GONE);
        }

        // CursorAdapter.getItem returns the adapter's cursor already moved to this position, so
        // the reads below take that row's columns.
        Cursor row = (Cursor) getItem(position);

        // filename,filetype,contentlength,referencefolder,lastmodifieddate,hasthumbnail,isshortcut,devicetype
        String fileName = row.getString(row
                .getColumnIndex("filename"));
        String contentLength = row.getString(row
                .getColumnIndex("contentlength"));
        String fileReferencefolder = row.getString(row
                .getColumnIndex("referencefolder"));
        String lmdate = row.getString(row
                .getColumnIndex("lastmodifieddate"));
        String fileType = row.getString(row
                .getColumnIndex("filetype"));
        String hasThumbnail = row.getString(row.getColumnIndex("hasthumbnail"));
        row.getString(row.getColumnIndex("isshortcut"));
        String deviceType = row.getString(row.getColumnIndex("devicetype"));
        row.getString(row.getColumnIndex("version"));
        String isDevice = row.getString(row
                .getColumnIndex("isdevice"));
        String downloadFileStatus = row
                .getString(row
                        .getColumnIndex("downloadfilestatus"));
        String isSyncThumb = row.getString(row.getColumnIndex("issyncthumb"));
        String directoryFullPath;

        holder.cancel.setVisibility(View.GONE);

        // Joins folder and name with exactly one slash, e.g. "/Photos" + "a.jpg" and "/Photos/" +
        // "a.jpg" both give "/Photos/a.jpg", and "/" + "a.jpg" gives "/a.jpg".
        if (fileReferencefolder.endsWith("/")) {
            directoryFullPath = fileReferencefolder + fileName;
        } else {
            directoryFullPath = fileReferencefolder + "/" + fileName;
        }

        // The full path is copied onto the row and onto both clickable icons, which is how the
        // click listeners know which row was tapped.
        v.setContentDescription(directoryFullPath);
        holder.cancel.setTag(directoryFullPath);
        holder.shortcut_imageview.setTag(directoryFullPath);

        if (isSyncThumb.equalsIgnoreCase("idrivesyncthumb")) {
            holder.fav.setImageResource(R.drawable.idr_sync);
            holder.fav.setVisibility(View.VISIBLE);
        } else {
            holder.fav.setVisibility(View.GONE);
        }

        // Runs after the full path is built, so the path still starts with "/"; the version lookup
        // and phone-folder check further down receive "Home" for root entries.
        if (fileReferencefolder.equalsIgnoreCase("/")) {
            fileReferencefolder = "Home";
        }

        // A null date becomes empty so later string calls don't fail; parsing an empty string
        // throws and is caught, leaving it empty.
        if (lmdate == null) {
            lmdate = "";
        }

        Locale locale = new Locale("en");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", locale);
        Date d = null;

        // Only non-folder rows are reformatted, from year/month/day to day/month/year with the
        // same time. If parsing fails, d stays null and the stored text is shown unchanged.
        if (!(fileType.equals("0"))) {

            try {
                d = sdf.parse(lmdate);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            final SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", locale);
            if (d != null) {
                lmdate = sdf1.format(d);
            }
        }

        if (!fileReferencefolder.equals("Home")) {
            if (fileReferencefolder.endsWith("/")) {

            } else {
            }
        }

        String filename1;

        // A name that contains both this device's ID and its device name is shown as the default
        // phone label from resources instead.
        if ((fileName.indexOf(Utility.getDeviceID(con)) != -1)
                && (fileName.indexOf(Utility.getDeviceName()) != -1)) {
            filename1 = con.getResources().getString(R.string.DEFAULT_PHONE_NAME);
        } else {
            filename1 = fileName;
        }

        // Filetype "1" marks a file row and "0" a folder row; rows with any other value set only
        // the checkbox below.
        if (fileType.equals("1")) {
            if (fileType.equals("1") && Utility.willThumbFormForVideo(fileName)
                    && fileType.equals("1")) {
                // Shows the video overlay only when Utility reports that a thumbnail can be formed
                // for this video name; otherwise the overlay is hidden so a recycled row does not
                // keep it.
                holder.vdoBut.setVisibility(View.VISIBLE);
            } else {
                holder.vdoBut.setVisibility(View.GONE);
            }

            String newlength = Utility.getFileSizeForSettings(contentLength);
            holder.TextView_filesize.setVisibility(View.VISIBLE);
            holder.TextView_filelmd.setVisibility(View.VISIBLE);
            holder.TextView_filename.setText(fileName);
            holder.TextView_filesize.setText(newlength);

            holder.TextView_filelmd.setText(lmdate);

            // Progress comes from the activity as text and stays empty if the context is not a
            // ShortcutActivity.
            String strProgress = "";
            if (con instanceof ShortcutActivity) {
                strProgress = ((ShortcutActivity) con).getProgress(directoryFullPath);
            }

            // Progress "100" takes precedence over the stored status. Null, "finished",
            // "notinqueue" and unknown statuses show the date in black with cancel hidden. "new"
            // and "started" show red text and the cancel icon, and hide the remove-shortcut icon
            // on dedup servers.
            if (strProgress.equalsIgnoreCase("100")) {
                holder.TextView_filelmd.setTextColor(Color.BLACK);
                holder.TextView_filelmd.setText(lmdate);
                if (isDedup.equalsIgnoreCase("yes")) {
                    holder.shortcut_imageview.setVisibility(View.VISIBLE);
                }
                holder.cancel.setVisibility(View.GONE);
            } else if (downloadFileStatus == null) {
                if (isDedup.equalsIgnoreCase("yes")) {
                    holder.shortcut_imageview.setVisibility(View.VISIBLE);
                }
                holder.cancel.setVisibility(View.GONE);
                holder.TextView_filelmd.setTextColor(Color.BLACK);
                holder.TextView_filelmd.setText(lmdate);
            } else if (downloadFileStatus.equals("finished")
                    || downloadFileStatus.equals("notinqueue")) {
                holder.TextView_filelmd.setTextColor(Color.BLACK);
                holder.TextView_filelmd.setText(lmdate);
                if (isDedup.equalsIgnoreCase("yes")) {
                    holder.shortcut_imageview.setVisibility(View.VISIBLE);
                }
                holder.cancel.setVisibility(View.GONE);
            } else if (downloadFileStatus.equals("new")) {
                if (isDedup.equalsIgnoreCase("yes")) {
                    holder.shortcut_imageview.setVisibility(View.GONE);
                }
                holder.cancel.setVisibility(View.GONE);
                String curStatus = "";
                if (con instanceof ShortcutActivity) {
                    curStatus = ((ShortcutActivity) con).getDownloadStatus(directoryFullPath);
                }
                // For a stored status of "new", the activity's live status picks the text: when it
                // is "started" the progress is shown, e.g. "45" followed by the downloaded suffix;
                // otherwise the generic downloading message.
                if (curStatus.equals("started")) {
                    holder.cancel.setVisibility(View.VISIBLE);
                    holder.TextView_filelmd.setTextColor(Color.RED);
                    holder.TextView_filelmd
                            .setText(strProgress
                                    + con.getResources()
                                    .getString(R.string.downloaded));
                } else {
                    holder.cancel.setVisibility(View.VISIBLE);
                    holder.TextView_filelmd.setTextColor(Color.RED);
                    holder.TextView_filelmd.setText(con.getResources().getString(R.string.MESG_FAV_DOWNLOADING));
                }
            } else if (downloadFileStatus.equals("started")) {
                if (isDedup.equalsIgnoreCase("yes")) {
                    holder.shortcut_imageview.setVisibility(View.GONE);
                }
                holder.cancel.setVisibility(View.VISIBLE);
                holder.TextView_filelmd.setTextColor(Color.RED);
                holder.TextView_filelmd.setText(strProgress
                        + con.getResources().getString(R.string.downloaded));
            } else {
                if (isDedup.equalsIgnoreCase("yes")) {
                    holder.shortcut_imageview.setVisibility(View.VISIBLE);
                }
                holder.cancel.setVisibility(View.GONE);
                holder.TextView_filelmd.setTextColor(Color.BLACK);
                holder.TextView_filelmd.setText(lmdate);
            }

            // thumbnail set

            String ext = fileName.substring(fileName.lastIndexOf(".") + 1);

            // A thumbnail is requested only when the row's hasthumbnail column is "y" in any case;
            // other rows get a static icon chosen by extension.
            if (hasThumbnail.equalsIgnoreCase("y")) {
                String serverAddress = "";
                String username = "";
                String password = "";
                String pvtKey = "";

                // The sync account is used only when sync is enabled ("YES") and the row carries
                // the sync-thumbnail marker. Otherwise the main account is used, together with its
                // stored encrypted private key.
                strSyncEnabled = settings.getString("syncEnabled", "");
                if (strSyncEnabled.equals("YES") && isSyncThumb.equals("idrivesyncthumb")) {
                    username = settings.getString("idrivesync_username", "");
                    serverAddress = settings.getString("idrive_sync_server_address", "");
                    password = settings.getString("idrivesync_password", "");
                } else {
                    serverAddress = settings.getString("servername", "");
                    username = settings.getString("username", "");
                    password = settings.getString("password", "");
                    pvtKey = settings.getString("encpassword", "");
                }

                if (fileReferencefolder.length() > 1 && fileReferencefolder.endsWith("/")) {
                    fileReferencefolder.substring(0,
                            fileReferencefolder.length() - 1);
                }
                if (pvtKey == null) {
                    pvtKey = "";
                }
                String version = "";
                // The private key is decrypted only when one is stored; an empty key is sent as an
                // empty pvtkey parameter.
                if (pvtKey != null && !pvtKey.equalsIgnoreCase("")) {
                    pvtKey = Utility.getDecryptedPvtKey(con.getApplicationContext(), pvtKey);
                }

                // The version lookup passes "1" for sync-thumbnail rows and "0" for all others,
                // together with the row's name and reference folder.
                if (isSyncThumb.equals("idrivesyncthumb")) {
                    version = Utility.getFileVersionFromShortcutTable(con, fileName,
                            fileReferencefolder, "1");
                } else {
                    version = Utility.getFileVersionFromShortcutTable(con, fileName,
                            fileReferencefolder, "0");
                }

                String sourcePath = "";
                try {
                    // On dedup servers, for rows without the sync marker, the URL adds the row's
                    // server device id and sends the path as transformed by Utility; otherwise it
                    // sends the raw full path. Every value except version is URL-encoded as UTF-8.
                    if (Utility.isDedubServer(con).equalsIgnoreCase("yes")
                            && !isSyncThumb.equalsIgnoreCase("idrivesyncthumb")) {

                        String device_id_byserver = row
                                .getString(row
                                        .getColumnIndex("device_id_byserver"));
                        String dedupFullPath = Utility.getFilePathforDedupUsers(directoryFullPath);
                        sourcePath = "https://"
                                + serverAddress
                                + "/sc/evs/getThumbnail?"
                                + "uid="
                                + URLEncoder.encode(username, "UTF-8")
                                + "&pwd="
                                + URLEncoder.encode(password, "UTF-8")
                                + "&device_id="
                                + URLEncoder.encode(device_id_byserver, "UTF-8")
                                + "&p="
                                + URLEncoder.encode(dedupFullPath, "UTF-8")
                                + "&thumbnail_type=T" + "&version=" + version
                                + "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
                    } else {
                        sourcePath = "https://"
                                + serverAddress
                                + "/sc/evs/getThumbnail?"
                                + "uid="
                                + URLEncoder.encode(username, "UTF-8")
                                + "&pwd="
                                + URLEncoder.encode(password, "UTF-8")
                                + "&p="
                                + URLEncoder.encode(directoryFullPath, "UTF-8")
                                + "&thumbnail_type=T" + "&version=" + version
                                + "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
                    }

                } catch (UnsupportedEncodingException e) {
                    // UTF-8 must be supported on every Java platform, so this catch is not
                    // expected to run; if it did, sourcePath would stay empty.
                    e.printStackTrace();
                }

                // The application context is passed in rather than the activity context.
                Utility.loadImage(con.getApplicationContext(), holder.image, sourcePath);

            } else {
                // The extension is the text after the last dot; a name with no dot yields the
                // whole name (lastIndexOf gives -1, so substring starts at 0).
                holder.image.setImageResource(Utility.getDrawableID(ext));
            }

            //-----------

        } else if (fileType.equals("0")) {

            // The device-backup entry gets the Android icon, or the folder icon when its
            // devicetype is "folder".
            if (filename1.equals("My Device Backup")) {

                holder.image.setImageResource(R.drawable.android);

                if (deviceType != null && deviceType.equals("folder")) {
                    holder.image.setImageResource(R.drawable.folder_ft);
                }
            } else {
                // Device rows marked "1" are renamed using the shared device list loaded by
                // setDeviceList.
                if (isDevice.equals("1")) {
                    filename1 = Utility.getPhoneName(filename1,
                            DeviceList.getDeviceList(con));

                }
                // The devicetype value picks the icon case-insensitively; empty, "folder" and any
                // unlisted type all fall back to the folder icon.
                if (deviceType.equalsIgnoreCase("android")) {
                    holder.image.setImageResource(R.drawable.android);
                } else if (deviceType.equalsIgnoreCase("iphone")) {
                    holder.image.setImageResource(R.drawable.iphone);
                } else if (deviceType.equalsIgnoreCase("ipad")) {
                    holder.image.setImageResource(R.drawable.ipad);
                } else if (deviceType.equalsIgnoreCase("ipod touch")) {
                    holder.image.setImageResource(R.drawable.iphone);// to be
                    // changed
                } else if (deviceType.equalsIgnoreCase("WindowsPhone")) {
                    holder.image.setImageResource(R.drawable.windows_ft);
                } else if (deviceType.equalsIgnoreCase("")) {
                    holder.image.setImageResource(R.drawable.folder_ft);
                } else if (deviceType.equalsIgnoreCase("folder")) {
                    holder.image.setImageResource(R.drawable.folder_ft);
                } else if (deviceType.equalsIgnoreCase("INSTAGRAM")) {
                    holder.image.setImageResource(R.drawable.instagram_ft);
                } else if (deviceType.equalsIgnoreCase("FACEBOOK")) {
                    holder.image.setImageResource(R.drawable.facebook_icon);
                } else {
                    holder.image.setImageResource(R.drawable.folder_ft);
                }
            }

            // The field is overwritten for every folder row. When the reference folder is a root
            // phone folder, known category names replace the icon chosen above; unmatched names
            // keep that earlier icon.
            isPhoneFolder = Utility.isRootPhoneFolder_Shortcut(
                    fileReferencefolder, DeviceList.getDeviceList(con));

            if (isPhoneFolder) {
                if (filename1.equals("Contacts")) {
                    holder.image.setImageResource(R.drawable.contacticon);
                } else if (filename1.equals("Photos")) {
                    holder.image.setImageResource(R.drawable.photosicon_ft);
                } else if (filename1.equals("Videos")) {
                    holder.image.setImageResource(R.drawable.vedioicon_ft);
                } else if (filename1.equals("Calendar")) {
                    holder.image.setImageResource(R.drawable.calendaricon);
                } else if (filename1.equals("Call Logs")) {
                    holder.image.setImageResource(R.drawable.calllogs_ft);
                } else if (filename1.equals("Music")) {
                    holder.image.setImageResource(R.drawable.musicset_ft);
                } else if (filename1.equals("SMS")) {
                    holder.image.setImageResource(R.drawable.sms_ft);
                } else if (filename1.equals("Apps")) {
                    holder.image.setImageResource(R.drawable.app_ft);
                } else if (filename1.equals("Other Files")) {
                    holder.image.setImageResource(R.drawable.sd_ft);
                }
            }

            holder.TextView_filename.setText(filename1);

            // Folder rows have no size or date, and the video overlay is cleared in case the
            // recycled view came from a video file row.
            holder.TextView_filesize.setVisibility(View.GONE);
            holder.TextView_filelmd.setVisibility(View.GONE);
            holder.image.setVisibility(View.VISIBLE);

            if (holder.vdoBut.getVisibility() == View.VISIBLE) {
                holder.vdoBut.setVisibility(View.GONE);
            }
        }

        // The checked state comes from checkBoxMap by key presence, so it is restored correctly
        // however views are recycled.
        if (mode == Constants.NON_EDIT_MODE) {
            holder.checkbox.setVisibility(View.GONE);
        } else {

            holder.checkbox.setVisibility(View.VISIBLE);

            if (isSyncThumb.equalsIgnoreCase("idrivesyncthumb")) {
                if (checkBoxMap.containsKey("Sync" + directoryFullPath)) {
                    holder.checkbox.setChecked(true);
                } else {
                    holder.checkbox.setChecked(false);
                }
            } else {
                if (checkBoxMap.containsKey(directoryFullPath)) {
                    holder.checkbox.setChecked(true);
                } else {
                    holder.checkbox.setChecked(false);
                }
            }
        }
        return v;
    }

    //------------------------------------------------------------------------------------------

    public void setMode(int m) {
        // Takes effect for each row the next time getView binds it.
        mode = m;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Uses the full path that getView stored on the cancel icon and asks the activity to drop that
     * file from its download list.
     */
    private View.OnClickListener stopdownload = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            String filePath = v.getTag().toString();

            if (con instanceof ShortcutActivity) {
                ((ShortcutActivity) con).removeFileFromDownloadList(filePath);
            }
        }
    };

    /**
     * Splits the tagged path at its last slash, e.g. "/Photos/a.jpg" gives reference folder
     * "/Photos" and name "a.jpg", while "/a.jpg" gives an empty prefix, which is replaced by "/".
     */
    private View.OnClickListener removeShortcut = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            String fullpath = view.getTag().toString();
            int cuttoff = fullpath.lastIndexOf("/");
            String refPath = fullpath.substring(0, cuttoff);
            String reference_folder = refPath;
            if (reference_folder.isEmpty()) {
                reference_folder = "/";
            }
            String deleteFilename = fullpath.substring(fullpath.lastIndexOf("/") + 1);
            // The reference folder and server device id are looked up in the favourites table by
            // file name alone, while the sync flag is looked up by both name and folder.
            String deleteReferenceFolder = getReferencePath(con, deleteFilename);
            String deleteFullPath[] = {fullpath};
            String isSyncSuccess = Utility.isSync_Shortcut(con, deleteFilename, reference_folder);
            String deleteDeviceIdByServer = getDeviceServerID(con, deleteFilename);
            // The full path is passed as a one-element array together with the looked-up values.
            removeShortcutFilesCallback.onRemoveShortcutCallback(deleteFullPath, deleteFilename, isSyncSuccess, deleteReferenceFolder, deleteDeviceIdByServer);
        }
    };

    /**
     * Reads the stored "devicelist" JSON, whose "devices" object maps keys to device entries, and
     * rebuilds the shared list in key order. Any exception, such as a stored value that is not a
     * JSON object or a missing required field, abandons the whole parse and leaves DeviceList
     * unchanged, because the list is published only after every entry has been read.
     */
    private void setDeviceList() {
        String jsonData = con.getSharedPreferences("IDrivePrefFile",
                Context.MODE_PRIVATE).getString("devicelist",
                "");

        try {
            JSONObject jobj = new JSONObject(jsonData);

            if (jobj != null) {
                String type;
                String name;
                String fullname;
                String identifier;
                String refforlder;
                String backupTime;
                String fbStatus;

                ArrayList<Hashtable<String, String>> deviceList = new ArrayList<Hashtable<String, String>>();

                if (jobj.has("devices")) {
                    jobj = jobj.getJSONObject("devices");

                    JSONArray jon = jobj.names();

                    for (int i = 0; i < jon.length(); i++) {

                        Hashtable<String, String> device = new Hashtable<String, String>();

                        JSONObject jsonobj = jobj.getJSONObject(jon.getString(i));

                        name = jsonobj.getString("Name");
                        type = jsonobj.getString("Type");

                        // A missing Nickname is caught for that device alone; it is recorded as
                        // empty and then left out of the entry.
                        try {
                            fullname = jsonobj.getString("Nickname");
                        } catch (Exception e) {
                            fullname = "";
                            e.printStackTrace();
                        }

                        refforlder = jsonobj
                                .getString("ReferencingFolder");
                        identifier = jsonobj.getString("Identifier");

                        // BackupTime and FBStatus are stored only for FACEBOOK devices, as empty
                        // strings when absent; other types carry neither key.
                        if (type.equalsIgnoreCase("FACEBOOK")
                                && jsonobj.has("BackupTime")) {
                            backupTime = jsonobj
                                    .getString("BackupTime");
                        } else {
                            backupTime = "";
                        }

                        if (type.equalsIgnoreCase("FACEBOOK")
                                && jsonobj.has("FBStatus")) {
                            fbStatus = jsonobj.getString("FBStatus");
                        } else {
                            fbStatus = "";
                        }

                        device.put("Name", name);
                        device.put("Type", type);

                        if (fullname != null && !fullname.equalsIgnoreCase("")) {
                            device.put("Nickname", fullname);
                        }

                        device.put("ReferencingFolder", refforlder);
                        device.put("Identifier", identifier);

                        if (type.equalsIgnoreCase("FACEBOOK")) {
                            device.put("BackupTime", backupTime);
                            device.put("FBStatus", fbStatus);
                        }

                        deviceList.add(device);
                    }

                    DeviceList.setDeviceList(deviceList);
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Implemented by the owner of the list to carry out the removal of a shortcut; the adapter
     * only collects the values passed to it.
     */
    public interface AdapterCallback {
        void onRemoveShortcutCallback(String deleteFullPath[], String deleteFilename, String isSyncSuccess,
                                      String deleteReferenceFolder, String deleteDeviceIdByServer);
    }

    @Override
    public long getItemId(int i) {
        // The row position is used as the item id.
        return i;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int i) {
        return i;
    }

    /**
     * Queries the favourites table for rows whose filename equals the SQL-escaped name and returns
     * the first row's referencefolder. If several rows share the name, the provider's first row
     * wins; if there are none, or the cursor is null, it returns an empty string. The cursor is
     * always closed.
     */
    private String getReferencePath(Context con, String filename) {
        String deleteReferenceFolder = "";
        String w = "filename" + "="
                + DatabaseUtils.sqlEscapeString(filename);

        String cols[] = {"referencefolder"};
        Cursor mCursor = con.getContentResolver().query(
                MyIDriveOnlineProvider.CONTENT_URI_FAV_INFO_TABLE, cols, w,
                null, null);

        if ((mCursor != null) && (mCursor.getCount() > 0)) {
            mCursor.moveToFirst();
            deleteReferenceFolder = mCursor
                    .getString(mCursor
                            .getColumnIndex("referencefolder"));
        } else {
            deleteReferenceFolder = "";
        }
        if (mCursor != null) {
            mCursor.close();
        }

        return deleteReferenceFolder;
    }

    /**
     * Same query pattern as getReferencePath, but it returns the first matching row's
     * device_id_byserver, or an empty string when no row matches.
     */
    private String getDeviceServerID(Context con, String filename) {
        String deleteDeviceIdByServer = "";
        String w = "filename" + "="
                + DatabaseUtils.sqlEscapeString(filename);

        String cols[] = {"device_id_byserver"};
        Cursor mCursor = con.getContentResolver().query(
                MyIDriveOnlineProvider.CONTENT_URI_FAV_INFO_TABLE, cols, w,
                null, null);

        if ((mCursor != null) && (mCursor.getCount() > 0)) {
            mCursor.moveToFirst();
            deleteDeviceIdByServer = mCursor
                    .getString(mCursor
                            .getColumnIndex("device_id_byserver"));
        } else {
            deleteDeviceIdByServer = "";
        }
        if (mCursor != null) {
            mCursor.close();
        }

        return deleteDeviceIdByServer;
    }

}
