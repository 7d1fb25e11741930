/*
 * Fills the rows of a cursor-backed file browser list. Each cursor row (type, name, size, date,
 * folder, device type, thumbnail flag, version and download status) becomes an icon, a name, size
 * and date lines, and an optional checkbox, cancel button and progress state. When the shared
 * DeviceList is empty, the constructor rebuilds it from the saved "devicelist" JSON, because
 * bindView looks devices up there to rename device folders and choose their icons. bindView first
 * resets each recycled row to defaults, then branches on folder versus file and on device type.
 * SelectionState keys selections by each row's full path, and selectionMode decides whether
 * checkboxes show.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileListAdapter extends CursorAdapter {
    /**
     * These view fields point at the widgets of whichever row bindView handled last; bindView
     * reassigns them on every call, so they hold no per-row state.
     */
    ImageView iconView, favIcon, doneIcon;
    TextView nameView;
    TextView sizeView;
    TextView lastModifiedView;
    CheckBox checkBox;
    ProgressBar progressBar;
    ImageView cancelButton;
    ImageView videoIcon;
    ImageView restoreButton;
    ImageView selectionStroke;
    ImageView semiTransparentLayer;
    ViewGroup topLayout;
    LayoutInflater inflater;
    View dividerView;
    boolean initialized = false;
    /**
     * NORMAL_MODE hides checkboxes; any other value shows them on rows that have no active
     * download.
     */
    private int selectionMode = UploadColumns.NORMAL_MODE;
    public SelectionState selection;
    Context context;
    SharedPreferences prefs;

    /**
     * bindView replaces a file name that contains both this phone name and the device model with
     * the default phone name string.
     */
    String deviceName = "";
    String modelName = "";

    boolean isSyncFolder = false;

    private HttpDiskCache callback = null;

    /**
     * bindView overwrites this on every row, first from the cursor's version column and then, for
     * thumbnail rows, from lookupValue; the result goes into the thumbnail request.
     */
    String version = "";

    /**
     * Read here and read again on every thumbnail bind, so it follows later preference changes.
     */
    public String syncEnabled = "";

    public FileListAdapter(Context context, Cursor c, HttpDiskCache callback) {
        super(context, c);

        this.context = context;
        selection = new SelectionState();

        prefs = AppPrefs.getInstance();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        deviceName = AppUtils.getPhoneState(context);
        modelName = android.os.Build.MODEL;
        this.callback = callback;

        syncEnabled = prefs.getString("syncEnabled", "");

        initialized = true;

        // The list is rebuilt only when it is missing or empty, so a list that is already set is
        // kept.
        if (DeviceList.getDevices(this.context) == null || DeviceList.getDevices(this.context).size() <= 0) {
            loadDevices();
        }
    }

    /**
     * Builds the device list from the JSON stored under "devicelist" and publishes it through
     * DeviceList.setDevices.
     */
    private void loadDevices() {
        String nwData = "";
        nwData = AppPrefs.getInstance().getString("devicelist", "");
        try {
            JSONObject respObj = new JSONObject(nwData);
            ArrayList<Hashtable<String, String>> devices = new ArrayList<Hashtable<String, String>>();
            // A missing "devices" key leaves DeviceList unchanged. A parse failure, including one
            // on the empty default, is caught by the outer catch and also leaves it unchanged.
            if (respObj.has("devices")) {
                JSONObject deviceList = respObj.getJSONObject("devices");
                JSONArray names = deviceList.names();
                // The "devices" object is keyed by arbitrary names, and its values carry the
                // fields. Name, Type, ReferencingFolder and Identifier are required: if any one is
                // missing, getString throws and the inner catch drops only that device.
                for (int i = 0; i < names.length(); i++) {
                    try {
                    Hashtable<String, String> device = new Hashtable<String, String>();
                    JSONObject deviceObj = deviceList.getJSONObject(names.getString(i));
                    String deviceName = deviceObj.getString("Name");
                    String deviceType = deviceObj.getString("Type");
                    String referencingFolder = deviceObj.getString("ReferencingFolder");
                    String deviceIdentifier = deviceObj.getString("Identifier");
                    String backupTime = "";
                    String fbStatus = "";
                    // BackupTime and FBStatus are stored only for the "FACEBOOK" type (any case),
                    // and they default to an empty string when the entry lacks them.
                    if (deviceType.equalsIgnoreCase("FACEBOOK")) {
                        if (deviceObj.has("BackupTime")) {
                            backupTime = deviceObj.getString("BackupTime");
                        }
                    }
                    if (deviceType.equalsIgnoreCase("FACEBOOK")) {
                        if (deviceObj.has("FBStatus")) {
                            fbStatus = deviceObj.getString("FBStatus");
                        }
                    }
                    device.put("Name", deviceName);
                    device.put("Type", deviceType);
                    device.put("ReferencingFolder", referencingFolder);
                    device.put("Identifier", deviceIdentifier);
                    if (deviceType.equalsIgnoreCase("FACEBOOK")) {
                        device.put("BackupTime", backupTime);
                        device.put("FBStatus", fbStatus);
                    }
                    devices.add(device);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The whole list is replaced, even with an empty list when every entry failed.
                DeviceList.setDevices(devices);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void bindView(View mainView, final Context context, Cursor c) {

        // Every column named here must be present in the cursor; getColumnIndex gives -1 for a
        // missing column, and getString then fails.
        @SuppressLint("Range") String fileType = c.getString(c.getColumnIndex("filetype"));
        @SuppressLint("Range") String fileName = c.getString(c.getColumnIndex("filename"));
        @SuppressLint("Range") String fileSize = c.getString(c.getColumnIndex("contentlength"));
        @SuppressLint("Range") String lmd = c.getString(c.getColumnIndex("lastmodifieddate"));
        @SuppressLint("Range") String hasThumbnail = c.getString(c.getColumnIndex("hasthumbnail"));
        @SuppressLint("Range") String referencingFolder = c.getString(c.getColumnIndex("referencefolder"));
        @SuppressLint("Range") String deviceType = c.getString(c.getColumnIndex("devicetype"));
        @SuppressLint("Range") String backupVersion = c.getString(c.getColumnIndex("version"));
        @SuppressLint("Range") String isDevice = c.getString(c.getColumnIndex("isdevice"));
        @SuppressLint("Range") String downloadStatus = c.getString(c.getColumnIndex("downloadfilestatus"));

        version = backupVersion;

        if (lmd == null)
            lmd = "";

        // A fixed English locale keeps parsing and formatting independent of the device locale.
        // Dates in the df pattern (year first) are rewritten in the userDf pattern (day first).
        Locale locale = new Locale("en");
        DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", locale);
        DateFormat userDf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", locale);

        // Folders (type "0") keep the date string as given. For files, text that does not match df
        // is read as milliseconds since the epoch, and an empty string stays empty.
        if (!fileType.equals("0")) {
            Date lmDate = null;
            try {
                lmDate = df.parse(lmd);
            } catch (ParseException pe) {
                if (!lmd.equals("")) {
                    lmDate = new Date(Long.parseLong(lmd));
                    lmd = userDf.format(lmDate);
                }
            }
            if (lmDate != null)
                lmd = userDf.format(lmDate);
        }

        String fileFullPath = "";

        // Example: folder "/docs" or "/docs/" with name "a.txt" both give "/docs/a.txt"; this full
        // path keys the selection and tags the cancel button.
        if (referencingFolder.endsWith("/"))
            fileFullPath = referencingFolder + fileName;
        else
            fileFullPath = referencingFolder + "/" + fileName;

        iconView = (ImageView) mainView.findViewById(R.id.id_listimage);
        nameView = (TextView) mainView.findViewById(R.id.listdata);
        sizeView = (TextView) mainView.findViewById(R.id.size);
        lastModifiedView = (TextView) mainView.findViewById(R.id.lmd);
        favIcon = (ImageView) mainView.findViewById(R.id.id_fav);
        checkBox = (CheckBox) mainView.findViewById(R.id.id_checkBox);
        restoreButton = (ImageView) mainView.findViewById(R.id.id_restore);
        cancelButton = (ImageView) mainView.findViewById(R.id.id_download_cancel);
        selectionStroke = (ImageView) mainView.findViewById(R.id.id_cel_strock);
        topLayout = (ViewGroup) mainView.findViewById(R.id.topLayout);
        videoIcon = (ImageView) mainView.findViewById(R.id.vdoIcon);
        progressBar = (ProgressBar) mainView.findViewById(R.id.progressBarFB);
        doneIcon = (ImageView) mainView.findViewById(R.id.id_fb_done);
        dividerView = (View) mainView.findViewById(R.id.view_divider);
        semiTransparentLayer = (ImageView) mainView.findViewById(R.id.id_semitransparentlayer);
        favIcon.setVisibility(View.GONE);
        semiTransparentLayer.setVisibility(View.GONE);

        if (deviceType == null)
            deviceType = "";

        if (fileName.indexOf(deviceName) != -1 && fileName.indexOf(modelName) != -1) {
            fileName = context.getResources().getString(R.string.DEFAULT_PHONE_NAME);
        }

        mainView.setContentDescription(fileFullPath);

        // Rows are recycled, so every background, visibility and enabled state that a branch below
        // may change is first reset to its default here.
        topLayout.setBackgroundResource(R.color.white);
        selectionStroke.setVisibility(View.GONE);
        dividerView.setVisibility(View.VISIBLE);
        // The tags carry the row's full path and its cursor position with the buttons; the restore
        // button starts disabled, and nothing in this method enables it.
        cancelButton.setTag(fileFullPath);
        restoreButton.setTag(c.getPosition());
        restoreButton.setEnabled(false);

        iconView.setVisibility(View.VISIBLE);
        sizeView.setVisibility(View.GONE);
        lastModifiedView.setVisibility(View.GONE);
        progressBar.setVisibility(View.INVISIBLE);
        doneIcon.setVisibility(View.GONE);

        //Folder
        if (fileType.equalsIgnoreCase("0")) {
            // The backup row shows the android icon, or the folder icon when its device type is
            // "folder", on a highlighted background with the overlay visible.
            if (fileName.equals("My Device Backup")) {
                iconView.setImageResource(R.drawable.android_ft);

                if (deviceType.equals("folder")) {
                    iconView.setImageResource(R.drawable.folder_ft);
                }
                //1.Change the BG color
                topLayout.setBackgroundResource(R.color.mydevice_backup_bg);
                //2.Show the selection stroke below MY DEVICE BACKUP folder when other rows follow
                if (getCount() > 1) {
                    selectionStroke.setVisibility(View.VISIBLE);
                    dividerView.setVisibility(View.GONE);
                }
                semiTransparentLayer.setVisibility(View.VISIBLE);
            } else {
                //Cases for Backup For Other Devices
                String deviceIdentifier = "";
                // Only device rows (isdevice "1") get an identifier and a display name, which come
                // from DeviceList; the name shown becomes the nickname or name found there.
                if (isDevice.equals("1")) {
                    deviceIdentifier = AppUtils.findIdentifier(fileName, DeviceList.getDevices(this.context));
                    fileName = AppUtils.findNicknameOrName(fileName, DeviceList.getDevices(this.context));
                }

                // The device type picks the icon, and most types also show the overlay, which at
                // the end makes the row clickable. "ipad" sets only the icon, so its overlay keeps
                // the hidden state set at the reset.
                if (deviceType.equalsIgnoreCase("android")) {
                    iconView.setImageResource(R.drawable.android_ft);
                    semiTransparentLayer.setVisibility(View.VISIBLE);
                } else if (deviceType.equalsIgnoreCase("iphone")) {
                    iconView.setImageResource(R.drawable.iphone_ft);
                    semiTransparentLayer.setVisibility(View.VISIBLE);
                } else if (deviceType.equalsIgnoreCase("ipad")) {
                    iconView.setImageResource(R.drawable.ipad_ft);
                } else if (deviceType.equalsIgnoreCase("ipod touch")) {
                    iconView.setImageResource(R.drawable.iphone_ft);
                    semiTransparentLayer.setVisibility(View.VISIBLE);
                } else if (deviceType.equalsIgnoreCase("WindowsPhone")) {
                    iconView.setImageResource(R.drawable.windows_ft);
                    semiTransparentLayer.setVisibility(View.VISIBLE);
                } else if (deviceType.equalsIgnoreCase("Photos-android") || deviceType.equalsIgnoreCase("Photos-IOS")) {
                    iconView.setImageResource(R.drawable.idrive_photos_ft);
                    semiTransparentLayer.setVisibility(View.VISIBLE);
                } else if (deviceType.equalsIgnoreCase("INSTAGRAM")) {
                    iconView.setImageResource(R.drawable.instagram_ft);
                    semiTransparentLayer.setVisibility(View.VISIBLE);
                } else if (deviceType.equalsIgnoreCase("FACEBOOK") || deviceType.contains("FACEBOOK")) {
                    iconView.setImageResource(R.drawable.facebook_icon);
                    semiTransparentLayer.setVisibility(View.VISIBLE);
                    // The preference stored under this device's identifier drives the state.
                    // "started" shows the progress bar and runs a FacebookImportTask over every id
                    // whose state is "started", unless that task's importing flag is set.
                    // "completed" shows the done icon, and any other value shows neither.
                    if (AppUtils.getPreferenceString(this.context, deviceIdentifier).equalsIgnoreCase("started")) {
                        progressBar.setVisibility(View.VISIBLE);

                        ArrayList<String> deviceIds = AppUtils.findFacebookIdsByType(this.context, "started");
                        FacebookImportTask facebookImportTask = new FacebookImportTask(this.context, deviceIds);
                        if (!facebookImportTask.importing) {
                            facebookImportTask.execute(BackgroundTask.DEFAULT_EXECUTOR, new String[0]);
                        }

                    } else if (AppUtils.getPreferenceString(this.context, deviceIdentifier)
                            .equalsIgnoreCase("completed")) {
                        progressBar.setVisibility(View.INVISIBLE);
                        doneIcon.setVisibility(View.VISIBLE);
                    } else if (AppUtils.getPreferenceString(this.context, deviceIdentifier)
                            .equalsIgnoreCase("incomplete")) {
                        progressBar.setVisibility(View.INVISIBLE);
                        doneIcon.setVisibility(View.GONE);
                    } else {
                        progressBar.setVisibility(View.INVISIBLE);
                        doneIcon.setVisibility(View.GONE);
                    }
                } else if (deviceType.equalsIgnoreCase("")) {
                    iconView.setImageResource(R.drawable.folder_ft);
                    semiTransparentLayer.setVisibility(View.GONE);
                } else {
                    iconView.setImageResource(R.drawable.folder_ft);
                    semiTransparentLayer.setVisibility(View.GONE);
                }

                //IsSyncFolder
                isSyncFolder = AppUtils.isReferencedFolder(referencingFolder + "/",
                        DeviceList.getDevices(this.context));
                // Names under a device's referencing folder count as sync folders. Known category
                // names there (Contacts, Photos, Videos and the rest) replace the icon chosen
                // above with a category icon and show the overlay; other names keep that icon.
                if (isSyncFolder) {

                    if (fileName.equals("Contacts")) {
                        iconView.setImageResource(R.drawable.contacticon_ft);
                        semiTransparentLayer.setVisibility(View.VISIBLE);
                    } else if (fileName.equals("Photos")) {
                        iconView.setImageResource(R.drawable.photosicon_ft);
                        semiTransparentLayer.setVisibility(View.VISIBLE);
                    } else if (fileName.equals("Videos")) {
                        iconView.setImageResource(R.drawable.vedioicon_ft);
                        semiTransparentLayer.setVisibility(View.VISIBLE);
                    } else if (fileName.equals("Calendar")) {
                        iconView.setImageResource(R.drawable.calendaricon_ft);
                        semiTransparentLayer.setVisibility(View.VISIBLE);
                    } else if (fileName.equals("Call Logs")) {
                        iconView.setImageResource(R.drawable.calllogs_ft);
                        semiTransparentLayer.setVisibility(View.VISIBLE);
                    } else if (fileName.equals("SMS")) {
                        iconView.setImageResource(R.drawable.sms_ft);
                        semiTransparentLayer.setVisibility(View.VISIBLE);
                    } else if (fileName.equals("Apps")) {
                        iconView.setImageResource(R.drawable.app_ft);
                        semiTransparentLayer.setVisibility(View.VISIBLE);
                    } else if (fileName.equals("Other Files")) {
                        iconView.setImageResource(R.drawable.sd_ft);
                        semiTransparentLayer.setVisibility(View.VISIBLE);
                    } else if (fileName.equals("Music")) {
                        iconView.setImageResource(R.drawable.musicset_ft);
                        semiTransparentLayer.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        // file type icon resource.
        else {
            // Files always show the overlay, so every file row ends up clickable.
            semiTransparentLayer.setVisibility(View.VISIBLE);
            // The extension is the text after the last dot, and a name without a dot yields the
            // whole name: "a.tar.gz" gives "gz", and "notes" stays "notes".
            String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);
            iconView.setImageResource(AppUtils.getFileIconResource(fileExt));
        }

        nameView.setText(fileName);

        // Folders hide the video badge explicitly because a recycled row may still show it from a
        // video file.
        if (fileType.equals("0")) {
            if (videoIcon.getVisibility() == View.VISIBLE) {
                videoIcon.setVisibility(View.GONE);
            }
        } else {
            // The video badge shows only for type "1" rows whose name passes isVideoFile.
            if (AppUtils.isVideoFile(fileName) && fileType.equals("1")) {
                videoIcon.setVisibility(View.VISIBLE);
            } else {
                videoIcon.setVisibility(View.GONE);
            }

            sizeView.setVisibility(View.VISIBLE);
            lastModifiedView.setVisibility(View.VISIBLE);

            sizeView.setText(AppUtils.formatByteSize(fileSize));
            // A null status means there is no download record: the date shows in black and there
            // is no cancel button. While the status is "started", the date line turns red and
            // shows the downloaded text instead of the date. "new" shows the cancel button only.
            if (downloadStatus == null) {
                cancelButton.setVisibility(View.GONE);
                lastModifiedView.setTextColor(Color.BLACK);
                lastModifiedView.setText(lmd);
            } else if (downloadStatus.equals("finished")
                    || downloadStatus.equals("notinqueue")) {
                lastModifiedView.setTextColor(Color.BLACK);
                lastModifiedView.setText(lmd);
                cancelButton.setVisibility(View.GONE);
            } else {
                if (downloadStatus.equals("new")) {
                    cancelButton.setVisibility(View.VISIBLE);
                } else if (downloadStatus.equals("started")) {
                    cancelButton.setVisibility(View.VISIBLE);
                    lastModifiedView.setTextColor(Color.RED);

                    String statusText = "";
                    statusText += context.getResources().getString(R.string.downloaded);
                    lastModifiedView.setText(statusText);
                } else {
                    cancelButton.setVisibility(View.GONE);
                    lastModifiedView.setTextColor(Color.BLACK);
                    lastModifiedView.setText(lmd);
                }
            }

            String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);
            // Rows flagged "y" (any case) load a remote thumbnail; other rows use the icon for
            // their extension.
            if (hasThumbnail.equalsIgnoreCase("y")) {
                String host = "";
                String user = "";
                String devicePassword = "";
                String pvtKey = "";

                host = prefs.getString("servername", "");
                user = prefs.getString("username", "");
                devicePassword = prefs.getString("password", "");
                pvtKey = prefs.getString("encpassword", "");
                syncEnabled = prefs.getString("syncEnabled", "");
                if (pvtKey == null) {
                    pvtKey = "";
                }

                if (!pvtKey.equalsIgnoreCase("")) {
                    Context appContext = this.context.getApplicationContext();
                    pvtKey = AppUtils.encryptPassword(appContext, pvtKey);
                }

                String file = "";

                String thumbnailType = "";
                // browse thumbnail
                thumbnailType = "T";
                // The version sent with the request comes from lookupValue for this name and
                // folder, and it replaces the cursor's version.
                version = AppUtils.lookupValue(this.context, fileName, referencingFolder, false);
                file = referencingFolder + fileName;

                String nUniqueKey = file + lmd;
                String MD5Key = Md5Util.md5(nUniqueKey);

                if (user == null) {
                    user = "";
                }

                if (devicePassword == null) {
                    devicePassword = "";
                }

                if (pvtKey == null) {
                    pvtKey = "";
                }

                String iconURL = "";
                try {
                    // thumbnail_type "T" and the looked-up version go in as they are, while every
                    // other query value is URL-encoded in UTF-8.
                    iconURL = "https://" + host + "/sc/evs/getThumbnail" + "?uid="
                            + URLEncoder.encode(user, "UTF-8") + "&pwd="
                            + URLEncoder.encode(devicePassword, "UTF-8") + "&p="
                            + URLEncoder.encode(fileFullPath, "UTF-8") + "&thumbnail_type=" + thumbnailType
                            + "&version=" + version + "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                Context appContext = context.getApplicationContext();
                // loadThumbnail gets the application context along with the icon view to fill and
                // the thumbnail URL.
                AppUtils.loadThumbnail(appContext, iconView, iconURL);
            } else {
                iconView.setImageResource(AppUtils.getFileIconResource(fileExt));
            }
        }

        // In normal mode checkboxes are hidden: rows with no active download get the date text
        // back, and rows with status "new" or "started" show the cancel button. In any other mode,
        // idle rows show a checkbox that is ticked when their full path is in the selection, and
        // downloading rows hide it and show the cancel button.
        if (selectionMode == UploadColumns.NORMAL_MODE) {
            if (downloadStatus == null || downloadStatus.equals("finished")
                    || downloadStatus.equals("notinqueue")) {
                checkBox.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                lastModifiedView.setText(lmd);
            } else if (downloadStatus.equals("new")
                    || downloadStatus.equals("started")) {
                checkBox.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (downloadStatus == null || downloadStatus.equals("finished")
                    || downloadStatus.equals("notinqueue")) {
                checkBox.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);

                if (selection.isSelected(fileFullPath)) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
            } else if (downloadStatus.equals("new")
                    || downloadStatus.equals("started")) {
                checkBox.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);

                if (!selection.isSelected(fileFullPath))
                    checkBox.setChecked(false);
                else
                    checkBox.setChecked(true);
            }
        }
        // Rows with the overlay visible are made clickable and all others are not; the overlay
        // shows for files, for most device types, for sync category folders and for the backup
        // row.
        if (semiTransparentLayer.getVisibility() == View.VISIBLE) {
            mainView.setClickable(true);
        } else {
            mainView.setClickable(false);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The layout is inflated with a null parent, so the layout parameters on the item layout's
        // root are not applied from a parent.
        return inflater.inflate(R.layout.uploadfromgallerylistitem, null);
    }

    /**
     * Only the presence of a key counts as selected, and the keys bindView checks are full paths;
     * this class never reads the inner maps.
     */
    public class SelectionState {
        public HashMap<String, HashMap<String, String>> selectedItems = new HashMap<String, HashMap<String, String>>();
        int count = 0;

        public boolean isSelected(String cursorPos) {
            return selectedItems.containsKey(cursorPos);
        }
    }
}
