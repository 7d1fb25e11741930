/*
 * Fills the search list's rows from a search-result cursor. getView inflates and recycles the
 * views itself instead of going through newView and bindView. For each row, the filename and
 * reference folder are joined into a full path. That path drives the download-status lookup, the
 * offline sync state, the row's content description and the cancel button's tag. Folder rows
 * (filetype "0") get a device, folder or category icon. File rows (filetype "1") get a size, a
 * reformatted date, offline badges, download progress and either a Glide-loaded server thumbnail
 * or an extension icon. The activity's isFromSync flag chooses the "1" or "0" store selector and
 * which account credentials are used.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import app.offline.OfflineStore;

import com.bumptech.glide.Glide;
import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.SearchListActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SearchResultsAdapter extends CursorAdapter {

    Context context = null;
    LayoutInflater inflater;
    SearchListActivity activity;
    HttpDiskCache callbacks;
    /**
     * Recomputed for every folder row in getView, so it holds only the most recently bound
     * folder's value.
     */
    boolean inSyncFolder = false;
    SharedPreferences prefs;
    /**
     * Read once in the constructor; later preference changes are not seen by this adapter.
     */
    public String syncEnabled = "";
    /**
     * Used only for the per-row sync-state lookup; updates go through the static
     * OfflineStore.updateWithValues instead.
     */
    public OfflineStore dbHelper = new OfflineStore();
    /**
     * Sent only with thumbnail requests on the dedup path.
     */
    private String deviceId = "";

    /**
     * The context is cast to SearchListActivity, so passing any other Context throws
     * ClassCastException here.
     */
    public SearchResultsAdapter(Context context, Cursor c, HttpDiskCache callbacks, String deviceId) {
        super(context, c);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        prefs = AppPrefs.getPreferences();
        activity = (SearchListActivity)context;
        this.callbacks = callbacks;
        syncEnabled = prefs.getString("syncEnabled", "");
        this.deviceId = deviceId;
    }

    /**
     * Cached in each row's tag so a recycled row reaches its child views without repeating
     * findViewById.
     */
    private static class ViewHolder {
        ImageView iconView;
        ImageView favView;
        ImageView videoIconView;
        TextView nameView;
        TextView sizeView;
        TextView dateView;
        TextView pathView;
        ImageView downloadView;
    }

    /**
     * Never reached for rows, because getView is overridden and does not call the CursorAdapter
     * implementation that would invoke this.
     */
    @Override
    public void bindView(View v, Context context, Cursor cursor) {

    }

    /**
     * Returns null; like bindView it is bypassed by the overridden getView.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return null;
    }

    /**
     * Builds or recycles the row view, reads every column from the cursor row at position, and
     * then sets the views on a folder or file branch. Every visibility and text that a branch
     * needs is set explicitly, because a recycled view keeps whatever its previous row left
     * behind.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        String deviceType = "";
        String isDevice = "";
        String isShortcut = "";

        if (convertView == null) {
            view = inflater.inflate(R.layout.searchlistdata, null);
            holder = new ViewHolder();

            holder.nameView = (TextView) view.findViewById(R.id.filefoldername);
            holder.sizeView = (TextView) view.findViewById(R.id.filefoldersize);
            holder.dateView = (TextView) view.findViewById(R.id.filefoldermoddate);
            holder.pathView = (TextView) view.findViewById(R.id.filefolderpath);
            holder.iconView = (ImageView) view.findViewById(R.id.id_ImageView_search);
            holder.favView  = (ImageView) view.findViewById(R.id.id_fav);
            holder.downloadView = (ImageView) view.findViewById(R.id.id_download_cancel_search);
            holder.videoIconView = (ImageView) view.findViewById(R.id.vdoIcon);
            // Attached once per inflated row; the listener reads the path from the button's tag,
            // which every bind resets, so recycling is handled.
            holder.downloadView.setOnClickListener(shortcutClickListener);
            // Stays hidden until a file row with sync state "1" shows it.
            holder.favView.setVisibility(View.GONE);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // Cancels any Glide load still pending on a recycled icon, so a thumbnail requested
            // for the row's previous item cannot land on this one.
            Glide.with(holder.iconView.getContext()).clear(holder.iconView);
        }

        // CursorAdapter.getItem moves the shared cursor to position and returns it, so every
        // column read below refers to this row.
        Cursor cur = (Cursor) getItem(position);
        String fileName = cur.getString(cur.getColumnIndex("filename"));
        String contentLength = cur.getString(cur.getColumnIndex("contentlength"));
        String referenceFolder = cur.getString(cur.getColumnIndex("referencefolder"));
        String lastModifiedDate = cur.getString(cur.getColumnIndex("lastmodifieddate"));
        String fileType = cur.getString (cur.getColumnIndex("filetype"));
        String hasThumbNail = cur.getString(cur.getColumnIndex("hasthumbnail"));
        // May be null; the shortcut check below treats null like any value other than "0".
        isShortcut = cur.getString(cur.getColumnIndex("isshortcut"));

        deviceType = cur.getString(cur.getColumnIndex("devicetype"));
        cur.getString(cur.getColumnIndex("version"));
        isDevice = cur.getString(cur.getColumnIndex("isdevice"));
        cur.getColumnIndex("downloadfilestatus");
        String favflag = new String();
        // Selector "1" addresses sync-view records and "0" the regular ones; the same choice is
        // repeated for every store update in this method.
        if (activity.isFromSync) {
            favflag = dbHelper.getSyncState(context, fileName, referenceFolder, "1");
        } else {
            favflag = dbHelper.getSyncState(context, fileName, referenceFolder, "0");
        }

        // Keeps the raw folder, since referenceFolder is replaced below by a display label for the
        // root.
        String fileRefFolder = referenceFolder;
        String filePath;
        // Joins without doubling the slash: "/Photos" with "a.jpg" gives "/Photos/a.jpg", and "/"
        // with "a.jpg" gives "/a.jpg".
        if (referenceFolder.endsWith("/")) {
            filePath = referenceFolder + fileName;
        } else {
            filePath = referenceFolder + "/" + fileName;
        }
        // Compared against the status strings in the file branch; a null result falls through to
        // the plain-date display.
        String status = AppUtils.getDownloadStatus(context, filePath);
        view.setContentDescription (filePath);
        holder.downloadView.setTag(filePath);

        // The root folder "/" is shown as "Sync" in the sync view and as "Home" otherwise; any
        // other folder is shown as is.
        if (activity.isFromSync) {
            if (fileRefFolder.equalsIgnoreCase("/")) {
                referenceFolder = "Sync";
            } else {
                referenceFolder = fileRefFolder;
            }
        } else {
            if (fileRefFolder.equalsIgnoreCase("/")) {
                referenceFolder = "Home";
            } else {
                referenceFolder = fileRefFolder;
            }
        }
        // A null date becomes empty, so the parse below fails and the row shows an empty date
        // rather than throwing.
        if (lastModifiedDate == null) {
            lastModifiedDate = "";
        }

        // sdf parses the server's year-first timestamp; tempSdf formats it according to the
        // "DateFormat" preference.
        DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", new Locale("en"));
        Context dateFormatContext = this.context;
        final SharedPreferences dateFormatPrefs = dateFormatContext.getSharedPreferences(AppUtils.getPrefsName(context), 0);
        DateFormat tempSdf =  new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", new Locale("en"));
        // A missing preference defaults to month-first. "YYYY/MM/DD" picks year-first, matched
        // case-insensitively, and every other value, including "DD/MM/YYYY", gives day-first.
        final String dateFormat = dateFormatPrefs.getString("DateFormat", "MM/DD/YYYY");
        if (dateFormat != null && !dateFormat.equalsIgnoreCase("DD/MM/YYYY")) {
            if (dateFormat.equalsIgnoreCase("MM/DD/YYYY")) {
                tempSdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", new Locale("en"));
            } else if (dateFormat.equalsIgnoreCase("YYYY/MM/DD")) {
                tempSdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", new Locale("en"));
            }
            else {
                tempSdf =  new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", new Locale("en"));
            }
        }
        else {
            tempSdf =  new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", new Locale("en"));
        }
        // Folder rows skip the conversion. When parsing fails, the exception is printed and the
        // raw string is kept.
        if (!fileType.equals("0")) {
            Date date = null;
            try {
                date = sdf.parse(lastModifiedDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (date != null) {
                lastModifiedDate = tempSdf.format(date);
            }
        }
        // Adds a trailing slash to real folders ("/Photos" becomes "/Photos/"), but never to the
        // labels "Home" and "Sync" or to a path already ending in a slash.
        String folderPath = referenceFolder;
        if (!referenceFolder.equals("Home") && !referenceFolder.endsWith("/") && !referenceFolder.equals("Sync")) {
            folderPath += "/";
        }

        String displayPath = AppUtils.replaceDeviceNames(this.context, folderPath, DeviceList.getDevices(this.context));

        // A name containing both the phone-state string and the device model is replaced by the
        // localized default phone name before anything is displayed.
        if (fileName.indexOf(AppUtils.getPhoneState(context)) != -1 &&
                fileName.indexOf(AppUtils.getDeviceModel()) != -1) {
            fileName = context.getResources().getString(R.string.DEFAULT_PHONE_NAME);
        }

        // Folder branch: chooses the icon, then shows the name and path, and hides the size, date,
        // badge and video overlay.
        if (fileType.equals("0")) {
            // The "My Device Backup" entry always gets the Android icon, unless its devicetype is
            // exactly "folder".
            if (!fileName.equals("My Device Backup")) {
                if (isDevice.equals("1")) {
                    fileName = AppUtils.findNicknameOrName(fileName, DeviceList.getDevices(context));
                }
                // Matched case-insensitively. "ipod touch" shares the iPhone icon, and an empty
                // value, "folder" or any unlisted type gets the plain folder icon.
                if (deviceType.equalsIgnoreCase("android")) {
                    holder.iconView.setImageResource(R.drawable.android);
                } else if (deviceType.equalsIgnoreCase("iphone")){
                    holder.iconView.setImageResource(R.drawable.iphone);
                } else if (deviceType.equalsIgnoreCase("ipad")) {
                    holder.iconView.setImageResource(R.drawable.ipad);
                } else if (deviceType.equalsIgnoreCase("ipod touch")){
                    holder.iconView.setImageResource(R.drawable.iphone);
                } else if (deviceType.equalsIgnoreCase("WindowsPhone")) {
                    holder.iconView.setImageResource(R.drawable.windows_ft);
                } else if (deviceType.equalsIgnoreCase("") || deviceType.equalsIgnoreCase("folder")) {
                    holder.iconView.setImageResource(R.drawable.folder_ft);
                } else if (deviceType.equalsIgnoreCase("INSTAGRAM")) {
                    holder.iconView.setImageResource(R.drawable.instagram_ft);
                } else if (deviceType.equalsIgnoreCase("FACEBOOK")) {
                    holder.iconView.setImageResource(R.drawable.facebook_icon);
                } else {
                    holder.iconView.setImageResource(R.drawable.folder_ft);
                }

            } else {
                holder.iconView.setImageResource(R.drawable.android);
                if (deviceType != null && deviceType.equals("folder")) {
                    holder.iconView.setImageResource(R.drawable.folder_ft);
                }
            }
            // When AppUtils.hasPendingFlag is true for the parent folder, the known category names
            // below override the icon chosen above; any other name keeps it.
            inSyncFolder = AppUtils.hasPendingFlag(this.context, fileRefFolder);
            if (inSyncFolder) {
                if (fileName.equals("Contacts")) {
                    holder.iconView.setImageResource(R.drawable.contacticon);
                } else if (fileName.equals("Photos")) {
                    holder.iconView.setImageResource(R.drawable.photosicon_ft);
                } else if (fileName.equals("Videos")) {
                    holder.iconView.setImageResource(R.drawable.vedioicon_ft);
                } else if (fileName.equals("Calendar")) {
                    holder.iconView.setImageResource(R.drawable.calendaricon);
                } else if (fileName.equals("Call Logs")) {
                    holder.iconView.setImageResource(R.drawable.calllogs_ft);
                } else if (fileName.equals("SMS")) {
                    holder.iconView.setImageResource(R.drawable.sms_ft);
                } else if (fileName.equals("Apps")) {
                    holder.iconView.setImageResource(R.drawable.app_ft);
                } else if (fileName.equals("Other Files")) {
                    holder.iconView.setImageResource(R.drawable.sd_ft);
                }
            }
            // With "showFullFileName" on, the name wraps over several lines; otherwise it is one
            // line with the middle elided, which keeps the extension visible.
            if (prefs.getBoolean("showFullFileName", false)) {
                holder.nameView.setSingleLine(false);
                holder.nameView.setEllipsize(null);
            } else {
                holder.nameView.setSingleLine(true);
                holder.nameView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            }
            holder.nameView.setText(fileName);
            holder.pathView.setText(displayPath);
            holder.sizeView.setVisibility(View.GONE);
            holder.dateView.setVisibility(View.GONE);
            holder.favView.setVisibility(View.GONE);
            holder.iconView.setVisibility(View.VISIBLE);
            // Cleared here because a recycled file row may have left the video overlay showing.
            if (holder.videoIconView.getVisibility() == View.VISIBLE) {
                holder.videoIconView.setVisibility(View.GONE);
            }

        } else {
            String fileExtn = "";
            // Only filetype "1" is handled. A row whose type is neither "0" nor "1" gets no view
            // updates and keeps whatever its recycled view showed.
            if (fileType.equals("1")) {
                if (AppUtils.isVideoFile(fileName) && fileType.equals("1")) {
                    holder.videoIconView.setVisibility(View.VISIBLE);
                } else {
                    holder.videoIconView.setVisibility(View.GONE);
                }
                // Converts the raw byte count into the display string via AppUtils.formatByteSize.
                contentLength = AppUtils.formatByteSize(contentLength);
                holder.sizeView.setVisibility(View.VISIBLE);
                holder.dateView.setVisibility(View.VISIBLE);
                if (prefs.getBoolean("showFullFileName", false)) {
                    holder.nameView.setSingleLine(false);
                    holder.nameView.setEllipsize(null);
                } else {
                    holder.nameView.setSingleLine(true);
                    holder.nameView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                }
                // Re-reads the name from the cursor, because fileName may have been replaced above
                // by the default phone name.
                holder.nameView.setText(cur.getString(cur.getColumnIndex("filename")));
                holder.sizeView.setText(contentLength);
                holder.pathView.setText(displayPath);
                holder.dateView.setText(lastModifiedDate);
                // An isshortcut value of "0" with sync state "1" shows the offline_only badge; any
                // other value with state "1" shows fav_offline. Either way, every bind writes the
                // row's isshortcut back to the store for this file, and a null value is written as
                // "1".
                if (isShortcut != null && isShortcut.equalsIgnoreCase("0")) {
                    if (favflag.equalsIgnoreCase("1")) {
                        holder.favView.setVisibility(View.VISIBLE);
                        holder.favView.setImageResource(R.drawable.offline_only);
                    } else {
                        holder.favView.setVisibility(View.GONE);
                    }
                    ContentValues cvals = new ContentValues();
                    cvals.put("isshortcut", "0");
                    if (!activity.isFromSync) {
                        OfflineStore.updateWithValues(context, fileName, fileRefFolder, "0", cvals);
                    } else {
                        OfflineStore.updateWithValues(context, fileName, fileRefFolder, "1", cvals);
                    }
                } else {
                    if (favflag.equalsIgnoreCase("1")) {
                        holder.favView.setVisibility(View.VISIBLE);
                        holder.favView.setImageResource(R.drawable.fav_offline);
                    } else {
                        holder.favView.setVisibility(View.GONE);
                    }
                    ContentValues cvals = new ContentValues();
                    cvals.put("isshortcut", "1");
                    if (!activity.isFromSync) {
                        OfflineStore.updateWithValues(context, fileName, fileRefFolder, "0", cvals);
                    } else {
                        OfflineStore.updateWithValues(context, fileName, fileRefFolder, "1", cvals);
                    }
                }

                // Download display in order of precedence. A finished download, or a status of
                // "finished" or "notinqueue", shows the black date and hides the cancel button.
                // "new" or "fileinqueue" shows the cancel button and the red downloading message.
                // "started" shows the cancel button and red text over the existing date. Any other
                // status, or none, shows the black date.
                if (AppUtils.isDownloadFinished(context, filePath)) {
                    holder.dateView.setTextColor(Color.BLACK);
                    holder.dateView.setText(lastModifiedDate);
                    holder.downloadView.setVisibility(View.GONE);
                } else {
                    if (status != null) {
                        if (status.equals("finished") || status.equals("notinqueue")) {
                            holder.dateView.setTextColor(Color.BLACK);
                            holder.dateView.setText(lastModifiedDate);
                            holder.downloadView.setVisibility(View.GONE);
                        } else if (status.equals ("new") || status.equalsIgnoreCase("fileinqueue")) {
                            holder.downloadView.setVisibility(View.VISIBLE);
                            if (!status.equals("started")) {
                                holder.dateView.setTextColor(Color.RED);
                                holder.dateView.setText(this.context.getResources().getString(R.string.MESG_FAV_DOWNLOADING));
                            } else {
                                holder.dateView.setTextColor(Color.RED);
                            }
                        } else {
                            if (status.equals("started")) {
                                holder.downloadView.setVisibility(View.VISIBLE);
                                holder.dateView.setTextColor(Color.RED);
                            } else {
                                holder.downloadView.setVisibility(View.GONE);
                                holder.dateView.setTextColor(Color.BLACK);
                                holder.dateView.setText(lastModifiedDate);
                            }
                        }
                    } else {
                        holder.downloadView.setVisibility(View.GONE);
                        holder.dateView.setTextColor(Color.BLACK);
                        holder.dateView.setText(lastModifiedDate);
                    }
                }
                // Takes the text after the last dot: "a.b.jpg" gives "jpg", while a name with no
                // dot, such as "notes", is returned whole, because lastIndexOf gives -1 and the
                // substring starts at 0.
                fileExtn = fileName.substring(fileName.lastIndexOf(".")+1);
                // A thumbnail flag of "y", in any case, loads the server thumbnail; any other
                // value uses the icon for the extension.
                if (hasThumbNail.equalsIgnoreCase("y")) {
                    String joined = "";

                    String uid = "";
                    String pwd = "";
                    String server = "";
                    // The sync view uses the sync server's address and account preferences;
                    // otherwise the regular server, username and password are used.
                    if (activity.isFromSync) {
                        server = prefs.getString("idrive_sync_server_address", "");
                        uid = prefs.getString("idrivesync_username", "");
                        pwd = prefs.getString("idrivesync_password", "");
                    }
                    else {
                        server = prefs.getString("servername", "");
                        uid = prefs.getString("username", "");
                        pwd = prefs.getString("password", "");
                    }

                    if (fileRefFolder.length() > 1 && fileRefFolder.endsWith("/")) {
                        fileRefFolder.substring(0, fileRefFolder.length() - 1);
                    }

                    // A non-empty key is passed through AppUtils.encryptPassword and sent as
                    // pvtkey; an empty key leaves pvtkey out of the request.
                    String encryptionKey = prefs.getString("encpassword", "");
                    if (encryptionKey == null) {
                        encryptionKey = "";
                    }
                    if (!encryptionKey.equalsIgnoreCase("")) {
                        encryptionKey = AppUtils.encryptPassword(this.context.getApplicationContext(), encryptionKey);
                    }
                    // The version parameter comes from a stored preference keyed by file name and
                    // folder, and is appended without URL encoding.
                    String latestVersion = AppUtils.getPreferenceValue(context, fileName, fileRefFolder);
                    try {
                        // With dedup on outside the sync view, the p parameter is
                        // AppUtils.getPathSuffix of the full path and device_id is added.
                        // Otherwise p is the full path and no device id is sent. The user id,
                        // password, path and key are URL-encoded; the server name is inserted as
                        // is.
                        if (AppUtils.getDedupSetting(context).equalsIgnoreCase("yes") && !activity.isFromSync) {
                            String serverThumbnailPath = AppUtils.getPathSuffix(filePath);
                            joined = "https://" + server + "/sc/evs/getThumbnail?uid=" + URLEncoder.encode(uid, "UTF-8") +
                                    "&pwd=" + URLEncoder.encode(pwd, "UTF-8") + "&p=" + URLEncoder.encode(serverThumbnailPath, "UTF-8") +
                                    "&thumbnail_type=" + "T" + "&version=" + latestVersion + "&device_id=" + URLEncoder.encode(deviceId, "UTF-8");
                            if (!encryptionKey.equals("")) {
                                joined += "&pvtkey=" + URLEncoder.encode(encryptionKey, "UTF-8");
                            }
                        } else {
                            joined = "https://" + server + "/sc/evs/getThumbnail?uid=" + URLEncoder.encode(uid, "UTF-8") +
                                    "&pwd=" + URLEncoder.encode(pwd, "UTF-8") + "&p=" + URLEncoder.encode(filePath, "UTF-8") +
                                    "&thumbnail_type=" + "T" + "&version=" + latestVersion;
                            if (!encryptionKey.equals("")) {
                                joined += "&pvtkey=" + URLEncoder.encode(encryptionKey, "UTF-8");
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // Shows the JPEG placeholder until the thumbnail arrives, then cross-fades it
                    // in; if encoding failed above, joined is still empty.
                    holder.iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    Glide.with(this.activity).load(joined).placeholder(R.drawable.jpeg_ft).transition(DrawableTransitionOptions.withCrossFade()).into(holder.iconView);
                } else {
                    // The icon resource is picked by AppUtils.getFileIconResource from the
                    // extension alone.
                    holder.iconView.setImageResource(AppUtils.getFileIconResource(fileExtn));
                }

            }
        }
        return view;
    }

    /**
     * Cancels the download of the row whose path is in the clicked button's tag, then clears
     * isshortcut for that file. The path is split at its last slash: "/Photos/a.jpg" gives name
     * "a.jpg" and folder "/Photos", while "/a.jpg" gives an empty folder.
     */
    private View.OnClickListener shortcutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String PATH = v.getTag().toString();
            // The cancel step runs only when the context is the search activity; the store update
            // below runs in every case.
            if (context instanceof SearchListActivity) {
                SearchListActivity mA = (SearchListActivity) context;
                mA.cancelDownload(PATH, "0");
            }
            ContentValues cvals = new ContentValues();
            cvals.put("isshortcut", "0");
            if (activity.isFromSync) {
                OfflineStore.updateWithValues(context, PATH.substring(PATH.lastIndexOf("/") + 1), PATH.substring(0, PATH.lastIndexOf("/")), "1", cvals);
            } else {
                OfflineStore.updateWithValues(context, PATH.substring(PATH.lastIndexOf("/") + 1), PATH.substring(0, PATH.lastIndexOf("/")), "0", cvals);
            }
        }
    };

}
