/*
 * Binds each row of a file-listing cursor to a list item, setting its icon, display name, date,
 * size, download state, favourite or offline marker and edit-mode checkbox. The five-argument
 * constructor caches preferences, the device id and model, and the thumbnail fetcher, and fills
 * the shared device list from stored JSON when it is empty. bindView reads the row's columns and
 * asks the host FileListActivity for starred, offline and progress state. It then sets view
 * visibilities in stages, so later stages override earlier ones. The click listeners read tags
 * that bindView sets, and edit mode is switched through setMode.
 */
package com.dordero.android.idriveonline.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.FileListActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.download.DownloadService;
import com.dordero.android.idriveonline.instagram.TrackInstagramBackup;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CursorAdapter whose rows are files, folders and backed-up devices. Row behaviour depends on the
 * host being a FileListActivity and on shared Utility and DeviceList state.
 */
public class FileListAdapter extends CursorAdapter {

    /**
     * Host context. bindView casts it to FileListActivity without a check when it looks up offline
     * status, so the adapter only works inside that activity.
     */
    Context myCon;
    LayoutInflater layoutInflater;
    /**
     * Reassigned on every bindView call, so these fields hold the views of the most recently bound
     * row and are valid only during that call.
     */
    ImageView cancel, fav, vdoBut, restore, fb_Tick;
    CheckBox checkbox;
    /**
     * Read only at the end of bindView to choose between the checkbox layout and the
     * restore/cancel layout.
     */
    private int mode = Constants.NON_EDIT_MODE;
    /**
     * Selected items keyed by full path; bindView checks membership to restore each row's checked
     * state after views are recycled.
     */
    public EditModeHashmap checkBoxMap;
    SharedPreferences settings;
    TextView filesizeView, lmdView, filnameView;
    ImageView bottomStroke;
    boolean isFromListing = false;


    /**
     * Together with strDeviceName, detects this device's own backup folder, whose name contains
     * both values.
     */
    String strDeviceid = "";
    String strDeviceName = "";
    /**
     * Recomputed per folder row from the row's parent path.
     */
    boolean isPhoneFolder = false;
    /**
     * Receives thumbnail URLs built in bindView; assigned by the five-argument constructor.
     */
    private ImageFetcher mImageFetcher = null;
    /**
     * Set from the cursor's version column, then replaced by Utility.getFileVersion before a
     * thumbnail URL is built.
     */
    String strVersion = "";

    public FileListAdapter(Context context, Cursor c, ImageFetcher myta, DisplayImageOptions options) {
        super(context, c);
    }

    com.android.volley.toolbox.ImageLoader mImgloader;
    ViewGroup topLayout;
    ProgressBar progressbar;
    ImageView imgbt;
    /*
     * To fetch images using universal Image Loader
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;
    /**
     * Read at construction and re-read when a thumbnail URL is built. The value "YES" together
     * with Utility.isSyncListing switches lookups and credentials to their sync variants.
     */
    public String strSyncEnabled = "";


    /**
     * Selection set for edit mode. It also counts how many selected entries are device folders, so
     * doesContainDeviceFolder answers without scanning the map.
     */
    public class EditModeHashmap {
        public HashMap<String, HashMap<String, String>> checkBoxMap1 = new HashMap<String, HashMap<String, String>>();
        /**
         * Kept in step only through put and remove with a matching isDeviceFolder flag. Each path
         * must be put once and removed once, because the counter changes on every call even when
         * the map entry already exists or is absent.
         */
        int deviceFolderCount = 0;

        public EditModeHashmap() {

        }

        public boolean containsKey(String path) {
            return checkBoxMap1.containsKey(path);
        }

        public HashMap<String, String> get(String key) {
            return checkBoxMap1.get(key);
        }

        public Set<String> keySet() {
            return checkBoxMap1.keySet();
        }

        public int size() {
            return checkBoxMap1.size();
        }

        /**
         * Resets both the map and the counter so they stay consistent.
         */
        public void clear() {
            checkBoxMap1.clear();
            deviceFolderCount = 0;
        }

        /**
         * Replaces any existing entry for fullPath, but still increments the counter when
         * isDeviceFolder is true.
         */
        public void put(String fullPath, HashMap<String, String> map, boolean isDeviceFolder) {
            checkBoxMap1.put(fullPath, map);
            if (isDeviceFolder) {
                deviceFolderCount++;
            }
        }

        /**
         * Decrements whenever isDeviceFolder is true, whether or not fullPath was present.
         */
        public void remove(String fullPath, boolean isDeviceFolder) {
            checkBoxMap1.remove(fullPath);
            if (isDeviceFolder) {
                deviceFolderCount--;
            }
        }

        /**
         * True while at least one selected entry was added as a device folder.
         */
        public boolean doesContainDeviceFolder() {
            return deviceFolderCount > 0 ? true : false;
        }


    }

    /**
     * Full constructor used for listings. Preferences come from the private "IDrivePrefFile"
     * store, and the device name is the hardware model from Build.MODEL.
     */
    public FileListAdapter(Context context, Cursor c, ImageFetcher oImageFetcher, DisplayImageOptions options, com.android.volley.toolbox.ImageLoader mloader) {
        super(context, c);
        myCon = context;
        checkBoxMap = new EditModeHashmap();
        settings = context.getSharedPreferences("IDrivePrefFile", 0);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        strDeviceid = Utility.getDeviceID(context);
        strDeviceName = Build.MODEL;
        mImageFetcher = oImageFetcher;

        // Cached here for bindView's sync checks; bindView refreshes it when it builds a thumbnail
        // URL.
        strSyncEnabled = settings.getString("syncEnabled", "");

        isFromListing = true;
        /*
         * To fetch images using volley
		 */
        mImgloader = mloader;
        this.options = options;
        // Both checks are needed: size() on a null list would throw, and an empty list would leave
        // device names and icons unresolved.
        if (DeviceList.getDeviceList(myCon) == null) {
            setDeviceList();
        } else if (DeviceList.getDeviceList(myCon).size() <= 0)
            setDeviceList();

    }

    /**
     * The cancel icon's tag is the row's full path, set in bindView. The path is handed to the
     * activity, which drops that file from the download list.
     */
    private View.OnClickListener stopdownload = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String strPath = v.getTag().toString();
            if (myCon instanceof FileListActivity)
                ((FileListActivity) myCon).removeFileFromDownloadList(strPath);
        }
    };

    /**
     * The restore icon's tag is the cursor position stored as an Integer; toString and parseInt
     * recover it. When offline, a toast shows instead of a restore request.
     */
    private View.OnClickListener restorefile = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (Utility.isOnline(myCon)) {
                int position = Integer.parseInt(v.getTag().toString());
                if (myCon instanceof FileListActivity)
                    ((FileListActivity) myCon).restorefiles(position);
            } else {
                Toast.makeText(myCon, Utility.getNoInternetErrorMessage(myCon), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Starts tracking every Facebook backup whose stored status is "started", then asks the list
     * to rebind so the rows reflect the new state.
     */
    private View.OnClickListener progressOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (myCon instanceof FileListActivity) {
                ArrayList<String> fb_list = Utility.getFb_idList_withstatus(myCon, "started");
                TrackFacebookBackup oFacebookBackup = new TrackFacebookBackup(myCon, fb_list);

                // From API 14 the thread-pool executor runs the task alongside other AsyncTasks;
                // older versions use plain execute.
                if (android.os.Build.VERSION.SDK_INT >= 14) {
                    oFacebookBackup.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    oFacebookBackup.execute();
                }
                if (oFacebookBackup.isComplete) {

                }
                FileListAdapter.this.notifyDataSetChanged();
            }
        }
    };

    /**
     * Each row is built from scratch: column reads, date formatting, path join, status lookups,
     * view reset, then icon, marker, progress, thumbnail and mode stages in that order.
     */
    @Override
    public void bindView(View convertView, Context context, Cursor item) {

        // The cursor must provide every column read here; each value is read as a string.
        int columnIndex = item.getColumnIndex("filetype");
        String resType = item.getString(columnIndex);
        columnIndex = item.getColumnIndex("filename");
        String resName = item.getString(columnIndex);
        columnIndex = item.getColumnIndex("contentlength");
        String size = item.getString(columnIndex);
        columnIndex = item.getColumnIndex("lastmodifieddate");
        String lmd1 = item.getString(columnIndex);
        columnIndex = item.getColumnIndex("hasthumbnail");
        String thumb = item.getString(columnIndex);
        columnIndex = item.getColumnIndex("referencefolder");
        String path = item.getString(columnIndex);
        columnIndex = item.getColumnIndex("devicetype");
        String deviceType = item.getString(columnIndex);
        columnIndex = item.getColumnIndex("version");
        strVersion = item.getString(columnIndex);
        columnIndex = item.getColumnIndex("isdevice");
        String isPhone = item.getString(columnIndex);
        columnIndex = item.getColumnIndex("downloadfilestatus");
        String downloadStatus = item.getString(columnIndex);

        // A null date becomes empty, so parsing below fails into the catch and the displayed date
        // stays empty.
        if (lmd1 == null) {
            lmd1 = "";
        }
        String lmd = lmd1;


        // A fixed English locale keeps the AM/PM text and digit forms the same whatever the device
        // locale is.
        Locale english = new Locale("en");
        SimpleDateFormat input = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", english);
        Date dt = null;
        // Folders (filetype "0") keep the raw date. Files are reformatted from a 24-hour pattern
        // to a day-first 12-hour one, so a time of 13:05:00 is shown as 01:05 PM.
        if (!resType.equals("0")) {
            try {
                dt = input.parse(lmd1);
            } catch (ParseException e1) {
                e1.printStackTrace();
            }

            SimpleDateFormat output = new SimpleDateFormat("dd/MM/yyyy hh:mm a", english);
            // If parsing failed, dt is null and the raw string is shown as it is.
            if (dt != null) {
                lmd = output.format(dt);
            }
        }

        String fullPath;
        // Joins with exactly one slash: path "/a/" and name "b" give "/a/b", and path "/a" with
        // name "b" also gives "/a/b".
        if (path.endsWith("/")) {
            fullPath = path + resName;
        } else {
            fullPath = path + "/" + resName;
        }
        String isShortcut;
        String isOffline;

        // The last argument selects the table to query: "1" for the sync listing, "0" otherwise.
        // Both results are compared later against "1" and "0".
        if (strSyncEnabled.equals("YES") && Utility.isSyncListing) {
            isShortcut = Utility.getStarredValFromFileTable(resName, path, myCon, "1");
            // Unchecked cast; the host must be a FileListActivity.
            isOffline = ((FileListActivity) myCon).isFileInOffline(myCon, resName, path, "1");
        } else {
            isShortcut = Utility.getStarredValFromFileTable(resName, path, myCon, "0");
            isOffline = ((FileListActivity) myCon).isFileInOffline(myCon, resName, path, "0");
        }
        // Views are looked up on every bind because no holder is kept; the per-row fields are
        // overwritten each time.
        imgbt = (ImageView) convertView.findViewById(R.id.imgView);
        filnameView = (TextView) convertView.findViewById(R.id.folder);
        filesizeView = (TextView) convertView.findViewById(R.id.filesize);

        lmdView = (TextView) convertView.findViewById(R.id.lastmodified);
        fav = (ImageView) convertView.findViewById(R.id.fav);

        checkbox = (CheckBox) convertView.findViewById(R.id.chkBox);
        restore = (ImageView) convertView.findViewById(R.id.restore);
        cancel = (ImageView) convertView.findViewById(R.id.cross);
        bottomStroke = (ImageView) convertView.findViewById(R.id.bottomStroke);
        topLayout = (ViewGroup) convertView.findViewById(R.id.ll1);
        vdoBut = (ImageView) convertView.findViewById(R.id.vdoBut);
        progressbar = (ProgressBar) convertView.findViewById(R.id.progressBar1);
        fb_Tick = (ImageView) convertView.findViewById(R.id.fb_status);
        // Listeners are shared; the tags set below tell each click which row it came from.
        progressbar.setOnClickListener(progressOnClick);
        cancel.setOnClickListener(stopdownload);
        restore.setOnClickListener(restorefile);
        if (deviceType == null) {
            deviceType = "";
        }

        //set deviceName to my device backup
        if (resName.indexOf(strDeviceid) != -1 && resName.indexOf(strDeviceName) != -1) {
            // This device's folder is relabelled only outside the sync listing. The new label
            // sends the row into the My Device Backup branch below.
            if (!strSyncEnabled.equals("YES") || !Utility.isSyncListing)
                resName = "My Device Backup";

        }

        // The row view carries its full path as its content description.
        convertView.setContentDescription(fullPath);
        // Defaults for every per-row view, because recycled views keep the previous row's
        // visibility and background.
        topLayout.setBackgroundResource(R.drawable.selectorbg);
        bottomStroke.setVisibility(View.GONE);
        cancel.setTag(fullPath);
        restore.setTag(item.getPosition());
        fav.setVisibility(View.GONE);
        imgbt.setVisibility(View.VISIBLE);
        filesizeView.setVisibility(View.GONE);
        lmdView.setVisibility(View.GONE);
        progressbar.setVisibility(View.INVISIBLE);
        fb_Tick.setVisibility(View.GONE);
        // Folder and device rows (type "0"); file rows go to the extension-based icon in the else
        // branch.
        if (resType.equalsIgnoreCase("0")) {
            // This device's backup gets the Android icon unless its type is "folder", plus a
            // distinct background.
            if (resName.equals("My Device Backup")) {

                imgbt.setImageResource(R.drawable.android);
                if (deviceType != null) {
                    if (deviceType.equals("folder")) {
                        imgbt.setImageResource(R.drawable.folder);
                    }
                }

                topLayout.setBackgroundResource(R.drawable.selectorbg_mydevice);
                // The divider under this row shows only when the list has more than one row.
                if (getCount() > 1) {
                    bottomStroke.setVisibility(View.VISIBLE);
                }
            } else {

                String fid = "";
                // For device rows, the identifier and the display name are resolved from the
                // device list by folder name. The identifier (fid) keys the Facebook status lookup
                // and stays empty otherwise.
                if (isPhone.equals("1")) {
                    fid = Utility.getDeviceidentifier(resName, DeviceList.getDeviceList(myCon));
                    resName = Utility.getPhoneName(resName, DeviceList.getDeviceList(myCon));
                }

                // Icon chosen by case-insensitive device type; "ipod touch" reuses the iPhone
                // icon, and any unmatched type falls back to the folder icon.
                if (deviceType.equalsIgnoreCase("android")) {
                    imgbt.setImageResource(R.drawable.android);
                } else if (deviceType.equalsIgnoreCase("iphone")) {
                    imgbt.setImageResource(R.drawable.iphone);
                } else if (deviceType.equalsIgnoreCase("ipad")) {
                    imgbt.setImageResource(R.drawable.ipad);
                } else if (deviceType.equalsIgnoreCase("ipod touch")) {
                    imgbt.setImageResource(R.drawable.iphone);
                } else if (deviceType.equalsIgnoreCase("WindowsPhone")) {
                    imgbt.setImageResource(R.drawable.winphone_64);
                } else if (deviceType.equalsIgnoreCase("INSTAGRAM")) {
                    imgbt.setImageResource(R.drawable.instagram);

                    // Local variable that shadows the field; it reads the same preference file.
                    SharedPreferences settings = myCon.getSharedPreferences(
                            "IDrivePrefFile", 0);
                    // While the stored flag says an Instagram backup is running, the spinner shows
                    // and a tracker starts unless one is already in progress.
                    if (Utility.getInstagramBackupStatusPref(myCon)) {
                        progressbar.setVisibility(View.VISIBLE);
                        TrackInstagramBackup oInstagramBackup = new TrackInstagramBackup(myCon);
                        if (!oInstagramBackup.isInstagrambackupinProgress) {
                            if (android.os.Build.VERSION.SDK_INT >= 14) {
                                oInstagramBackup.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR);
                            } else {
                                try {
                                    oInstagramBackup.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    } else {
                        // When no backup is running, a stored "completed" flag shows the tick and
                        // hides the favourite icon; every other state hides both the tick and the
                        // spinner.
                        if (settings.getBoolean("completed", false)) {
                            if (fav.getVisibility() == View.VISIBLE) {
                                fav.setVisibility(View.INVISIBLE);
                            }
                            progressbar.setVisibility(View.INVISIBLE);
                            fb_Tick.setVisibility(View.VISIBLE);

                        } else if (settings.getBoolean("incomplete", false)) {
                            progressbar.setVisibility(View.INVISIBLE);
                            fb_Tick.setVisibility(View.GONE);
                        } else {
                            progressbar.setVisibility(View.INVISIBLE);
                            fb_Tick.setVisibility(View.GONE);
                        }
                    }

                } else if (deviceType.equalsIgnoreCase("FACEBOOK") || deviceType.contains("FACEBOOK")) {
                    imgbt.setImageResource(R.drawable.facebook);
                    // Status is stored per account identifier, so each Facebook row reflects its
                    // own backup.
                    if (Utility.getFacebookBackupStatusPref(myCon, fid).equalsIgnoreCase("started")) {
                        progressbar.setVisibility(View.VISIBLE);
                        ArrayList<String> fb_list = Utility.getFb_idList_withstatus(myCon, "started");
                        TrackFacebookBackup oFacebookBackup = new TrackFacebookBackup(myCon, fb_list);

                        // A tracker starts only if this instance reports no Facebook backup
                        // already in progress.
                        if (!oFacebookBackup.isFBbackupinProgress) {
                            if (android.os.Build.VERSION.SDK_INT >= 14) {
                                oFacebookBackup.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR);
                            } else {
                                try {
                                    oFacebookBackup.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    } else {
                        // Same marker rules as Instagram: "completed" shows the tick, and
                        // "incomplete" or any other value hides it.
                        if (Utility.getFacebookBackupStatusPref(myCon, fid).equalsIgnoreCase("completed")) {
                            if (fav.getVisibility() == View.VISIBLE) {
                                fav.setVisibility(View.INVISIBLE);
                            }
                            progressbar.setVisibility(View.INVISIBLE);
                            fb_Tick.setVisibility(View.VISIBLE);

                        } else if (Utility.getFacebookBackupStatusPref(myCon, fid).equalsIgnoreCase("incomplete")) {
                            progressbar.setVisibility(View.INVISIBLE);
                            fb_Tick.setVisibility(View.GONE);
                        } else {
                            progressbar.setVisibility(View.INVISIBLE);
                            fb_Tick.setVisibility(View.GONE);
                        }
                    }
                } else if (deviceType.equalsIgnoreCase("")) {
                    imgbt.setImageResource(R.drawable.folder);
                } else if (deviceType.equalsIgnoreCase("folder")) {
                    imgbt.setImageResource(R.drawable.folder);
                } else {
                    imgbt.setImageResource(R.drawable.folder);

                }

                // Inside a phone's backup folder, known category names replace the icon chosen by
                // device type; a name outside this set keeps that icon.
                isPhoneFolder = Utility.isPhoneFolder(path + "/", DeviceList.getDeviceList(myCon));
                if (isPhoneFolder) {
                    if (resName.equals("Contacts")) {
                        imgbt.setImageResource(R.drawable.contacts);
                    } else if (resName.equals("Photos")) {
                        imgbt.setImageResource(R.drawable.phone_photo);
                    } else if (resName.equals("Videos")) {
                        imgbt.setImageResource(R.drawable.videos);
                    } else if (resName.equals("Calendar")) {
                        imgbt.setImageResource(R.drawable.calender);
                    } else if (resName.equals("Call Logs")) {
                        imgbt.setImageResource(R.drawable.call_logs);
                    } else if (resName.equals("SMS")) {
                        imgbt.setImageResource(R.drawable.sms);
                    } else if (resName.equals("Apps")) {
                        imgbt.setImageResource(R.drawable.apps);
                    } else if (resName.equals("Other Files")) {
                        imgbt.setImageResource(R.drawable.otherfiles);
                    } else if (resName.equals("Music")) {
                        imgbt.setImageResource(R.drawable.music);
                    }
                }

            }
        } else {
            // Extension is the text after the last dot: "a.tar.gz" gives "gz". A name without a
            // dot yields the whole name, because lastIndexOf returns -1.
            String strExt = resName.substring(resName.lastIndexOf(".") + 1);
            imgbt.setImageResource(Utility.getDrawableID(strExt));
        }

        filnameView.setText(resName);

        // image Loading code starts here
        if (resType.equals("0")) {
            // Starred folders show the star and hide the backup tick so only one marker occupies
            // that spot.
            if (isShortcut.equalsIgnoreCase("1")) {
                if (fb_Tick.getVisibility() == View.VISIBLE)
                    fb_Tick.setVisibility(View.INVISIBLE);

                fav.setVisibility(View.VISIBLE);
                fav.setImageResource(R.drawable.fav);
            } else {
                fav.setVisibility(View.GONE);
            }
            if (vdoBut.getVisibility() == View.VISIBLE) {
                vdoBut.setVisibility(View.GONE);
            }
        } else {

            // for showing video over thumbnail

            if (Utility.willThumbFormForVideo(resName) && resType.equals("1")) {
                // The play overlay shows only on file rows (type "1") whose name Utility judges to
                // have a video thumbnail.
                vdoBut.setVisibility(View.VISIBLE);
            } else
                vdoBut.setVisibility(View.GONE);

            // The marker is hidden only when the file is neither starred nor offline; the
            // offline-only case is handled further down.
            if (isShortcut.equalsIgnoreCase("0") && isOffline.equalsIgnoreCase("0")) {
                fav.setVisibility(View.GONE);
            } else if (isShortcut.equalsIgnoreCase("1")) {
                //Dont show two Fb_tick
                if (fb_Tick.getVisibility() == View.VISIBLE)
                    fb_Tick.setVisibility(View.INVISIBLE);

                fav.setVisibility(View.VISIBLE);
                fav.setImageResource(R.drawable.fav);

            }

            filesizeView.setVisibility(View.VISIBLE);
            lmdView.setVisibility(View.VISIBLE);

            // The raw contentlength string is turned into a readable size by Utility.
            filesizeView.setText(Utility.getFileSizeForSettings(size));

            String progress = null;
            if (myCon instanceof FileListActivity) {
                // Download progress for this path, as a string; "100" means the download is
                // complete.
                progress = String.valueOf(((FileListActivity) myCon).getProgress(fullPath));
                ((FileListActivity) myCon).getProgressForOffline(fullPath);
            }

            // A complete download shows the normal date in black and no cancel icon, whatever the
            // stored status is.
            if (progress.equalsIgnoreCase("100")) {
                lmdView.setTextColor(0xFF000000);
                lmdView.setText(lmd);

                cancel.setVisibility(View.GONE);
            } else {
                /* Shows status of file download */
                if (downloadStatus == null) {
                    // With no status, the row is idle: black date and no cancel icon.
                    cancel.setVisibility(View.GONE);
                    lmdView.setTextColor(0xFF000000);
                    lmdView.setText(lmd);
                } else if (downloadStatus.equals("finished") || downloadStatus.equals("not in queue")) {
                    // Finished or not-queued downloads can be restored again.
                    lmdView.setTextColor(0xFF000000);
                    lmdView.setText(lmd);
                    cancel.setVisibility(View.GONE);
                    restore.setVisibility(View.VISIBLE);

                } else {
                    // A "new" download shows a live percentage if the activity reports it started
                    // or DownloadService is running this exact path; otherwise it shows the queued
                    // label, in red either way.
                    if (downloadStatus.equals("new")) {
                        cancel.setVisibility(View.VISIBLE);
                        restore.setVisibility(View.GONE);
                        String status = "";
                        if (myCon instanceof FileListActivity) {
                            status = ((FileListActivity) myCon).getDownloadStatus(fullPath);
                        }
                        if (status.equals("started") || DownloadService.runningTaskPath.equals(fullPath)) {
                            lmdView.setTextColor(0xFFFF0000);
                            lmdView.setText(progress + myCon.getResources().getString(R.string.txt_percent));

                        } else {
                            lmdView.setTextColor(0xFFFF0000);
                            lmdView.setText(R.string.txt_queued);
                        }
                    } else if (downloadStatus.equals("started")) {
                        // A started download shows the percentage, e.g. "42" plus the percent
                        // string, and offers cancel.
                        restore.setVisibility(View.GONE);
                        cancel.setVisibility(View.VISIBLE);
                        lmdView.setTextColor(0xFFFF0000);
                        lmdView.setText(progress + myCon.getResources().getString(R.string.txt_percent));

                    } else {
                        // Any other status is treated like an idle file.
                        restore.setVisibility(View.VISIBLE);
                        cancel.setVisibility(View.GONE);
                        lmdView.setTextColor(0xFF000000);
                        lmdView.setText(lmd);
                    }

                }
            }

            // Offline files show a marker unless their offline download failed: a starred offline
            // file gets the offline-star icon, and an unstarred one gets the blue download icon.
            if (isOffline.equalsIgnoreCase("1")) {
                String dowloadStatus_offline;
                if (strSyncEnabled.equals("YES") && Utility.isSyncListing) {
                    dowloadStatus_offline = ((FileListActivity) myCon).getDownloadStatusForOffline(myCon, resName, path, "1");

                } else {
                    dowloadStatus_offline = ((FileListActivity) myCon).getDownloadStatusForOffline(myCon, resName, path, "0");

                }
                if (!dowloadStatus_offline.equalsIgnoreCase("FAILED")) {
                    fav.setVisibility(View.VISIBLE);
                    if (isShortcut.equalsIgnoreCase("1"))
                        fav.setImageResource(R.drawable.offstar);
                    else
                        fav.setImageResource(R.drawable.bluedownload);

                    notifyDataSetChanged();
                }
            }

            String strExt = resName.substring(resName.lastIndexOf(".") + 1);
            // "y" means the server holds a thumbnail, which is fetched by URL; otherwise the icon
            // comes from the extension.
            if (thumb.equalsIgnoreCase("y")) {

                String servername = settings.getString(
                        "servername", "");
                String strUsername = settings.getString("username", "");
                String strPassword = settings.getString("password", "");
                String strEncPassword = settings.getString("encpassword", "");
                // Refreshes the field so later rows use the current sync setting.
                strSyncEnabled = settings.getString("syncEnabled", "");

                if (strEncPassword == null) {
                    strEncPassword = "";
                }

                // A non-empty stored key is decrypted before it goes into the URL.
                if (strEncPassword != null
                        && !strEncPassword.equalsIgnoreCase("")) {
                    strEncPassword = Utility.getDecryptedPvtKey(myCon
                            .getApplicationContext(), strEncPassword);
                }
                // The version from Utility overrides the cursor's version column for the thumbnail
                // request.
                strVersion = Utility.getFileVersion(myCon, resName, path, false);
                MD5.md5(path + resName + lmd);

                String strUrl = "";
                // Sync listings use the sync account's username, password and server; other
                // listings keep the main account values read above.
                if (strSyncEnabled.equals("YES") && Utility.isSyncListing) {
                    strUsername = settings.getString("idrivesync_username", "");
                    strPassword = settings.getString("idrivesync_password", "");
                    servername = settings.getString("idrive_sync_server_address", "");
                    try {
                        if (strUsername == null) {
                            strUsername = "";
                        }
                        if (strPassword == null) {
                            strPassword = "";
                        }
                        if (strEncPassword == null) {
                            strEncPassword = "";
                        }
                        // The account name, password, file path and key are URL-encoded as UTF-8;
                        // the version is appended without encoding. Both branches build the same
                        // query shape.
                        strUrl = ("https://" + servername + "/evs/"
                                + "getThumbnail?uid="
                                + URLEncoder.encode(strUsername, "UTF-8")
                                + "&pwd="
                                + URLEncoder.encode(strPassword, "UTF-8")
                                + "&p=" + URLEncoder.encode(fullPath, "UTF-8") + "&thumbnail_type=T" + "&version=" + strVersion + "&pvtkey=" + URLEncoder.encode(strEncPassword, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        if (strUsername == null) {
                            strUsername = "";
                        }
                        if (strPassword == null) {
                            strPassword = "";
                        }
                        if (strEncPassword == null) {
                            strEncPassword = "";
                        }
                        strUrl = ("https://" + servername + "/evs/"
                                + "getThumbnail?uid="
                                + URLEncoder.encode(strUsername, "UTF-8")
                                + "&pwd="
                                + URLEncoder.encode(strPassword, "UTF-8")
                                + "&p=" + URLEncoder.encode(fullPath, "UTF-8") + "&thumbnail_type=T" + "&version=" + strVersion + "&pvtkey=" + URLEncoder.encode(strEncPassword, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // Thumbnails are cropped to fill the icon, unlike the resource icons.
                imgbt.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // The fetcher receives the URL and the target view and is responsible for placing
                // the image.
                mImageFetcher.loadImage(strUrl, imgbt);

            } else {
                imgbt.setImageResource(Utility.getDrawableID(strExt));
            }
        }

        // Image loading code ends here
        // setting checkbox status
        if (mode == Constants.NON_EDIT_MODE) {
            // Runs last and overrides the restore/cancel visibility set earlier. Idle rows get
            // restore and the plain date, and active downloads get cancel; other statuses keep the
            // earlier choice.
            if (downloadStatus == null || downloadStatus.equals("finished") || downloadStatus.equals("not in queue")) {
                checkbox.setVisibility(View.GONE);
                restore.setVisibility(View.VISIBLE);
                cancel.setVisibility(View.GONE);
                lmdView.setText(lmd);
            } else if (downloadStatus.equals("new") || downloadStatus.equals("started")) {
                checkbox.setVisibility(View.GONE);
                restore.setVisibility(View.GONE);
                cancel.setVisibility(View.VISIBLE);
            }
        } else {

            // In edit mode, idle rows show a checkbox whose state mirrors checkBoxMap, and active
            // downloads keep only cancel. The checked state is still synced so the view stays
            // consistent when it is recycled.
            if (downloadStatus == null || downloadStatus.equals("finished") || downloadStatus.equals("not in queue")) {
                checkbox.setVisibility(View.VISIBLE);
                restore.setVisibility(View.GONE);
                cancel.setVisibility(View.GONE);
                if (checkBoxMap.containsKey(fullPath)) {
                    checkbox.setChecked(true);
                } else {
                    checkbox.setChecked(false);
                }
            } else if (downloadStatus.equals("new") || downloadStatus.equals("started")) {
                checkbox.setVisibility(View.GONE);
                restore.setVisibility(View.GONE);
                cancel.setVisibility(View.VISIBLE);
                if (checkBoxMap.containsKey(fullPath)) {
                    checkbox.setChecked(true);
                } else {
                    checkbox.setChecked(false);
                }
            }
        }
    }

    /**
     * Inflates a fresh row without attaching it to a parent; all content is filled in by bindView.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View convertView = null;

        convertView = layoutInflater.inflate(R.layout.outerview, null);
        return convertView;
    }


    /**
     * Parses the stored "devicelist" JSON: a "devices" object whose entries each hold Name, Type,
     * ReferencingFolder and Identifier. Facebook entries also carry BackupTime and FBStatus, which
     * default to empty. Invalid JSON leaves the device list unchanged through the outer catch.
     */
    private void setDeviceList() {
        SharedPreferences preferences = myCon.getSharedPreferences("IDrivePrefFile", 0);
        String strStatus = preferences.getString("devicelist", "");
        JSONObject jsonObject;


        try {
            jsonObject = new JSONObject(strStatus);
            ArrayList<Hashtable<String, String>> xmlDataList = new ArrayList<Hashtable<String, String>>();
            if (jsonObject.has("devices")) {
                JSONObject devicelist = jsonObject.getJSONObject("devices");
                // names() gives the entry keys; an empty "devices" object makes it null, and the
                // resulting exception is caught by the outer catch.
                JSONArray device_details = devicelist.names();
                for (int j = 0; j < device_details.length(); j++) {
                    // A per-entry catch skips a device that lacks a required field, and the
                    // remaining devices are still added.
                    try {

                    Hashtable<String, String> tableData = new Hashtable<String, String>();
                    String s = device_details.getString(j);
                    JSONObject device_parameters = devicelist.getJSONObject(s);
                    String Name = device_parameters.getString("Name");
                    String Type = device_parameters.getString("Type");
                    String nickName = "";
                    // Nickname is optional: getString throws when it is missing, and nickName
                    // stays empty.
                    try {
                        nickName = device_parameters.getString("Nickname");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String ReferencingFolder = device_parameters.getString("ReferencingFolder");
                    String Identifier = device_parameters.getString("Identifier");
                    String BackupTime = "";
                    String FBStatus = "";
                    if (Type.equalsIgnoreCase("FACEBOOK")) {
                        if (device_parameters.has("BackupTime")) {
                            BackupTime = device_parameters.getString("BackupTime");
                        }
                    }
                    if (Type.equalsIgnoreCase("FACEBOOK")) {
                        if (device_parameters.has("FBStatus")) {
                            FBStatus = device_parameters.getString("FBStatus");
                        }
                    }
                    tableData.put("Name", Name);
                    tableData.put("Type", Type);
                    // The Nickname key is stored only when non-empty, so readers can test for its
                    // presence.
                    if (nickName != null && !nickName.equalsIgnoreCase("")) {
                        tableData.put("Nickname", nickName);
                    }
                    tableData.put("ReferencingFolder", ReferencingFolder);
                    tableData.put("Identifier", Identifier);
                    if (Type.equalsIgnoreCase("FACEBOOK")) {
                        tableData.put("BackupTime", BackupTime);
                        tableData.put("FBStatus", FBStatus);
                    }
                    xmlDataList.add(tableData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                // The shared list is replaced only when the JSON has a "devices" key.
                DeviceList.setDeviceList(xmlDataList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only bindView reads the mode, so visible rows change only after the list is rebound.
     */
    public void setMode(int _mode) {
        mode = _mode;
    }

    public int getMode() {
        return mode;
    }

}
