/*
 * Binds search-result rows from a cursor into list rows, doing all of the work in getView rather
 * than in newView and bindView. For each row it reads the cursor columns and builds the full path.
 * It then looks up offline and restore state, formats the modified date from the user's
 * preference, and picks either a folder or device icon or a file thumbnail loaded with Glide from
 * a server URL. The activity's isFromSync flag is read throughout. It selects the "1" or "0"
 * offline-database mode, the label for the root folder, and which server credentials go into the
 * thumbnail URL. The cancel button carries the row's full path as its tag, which the stopdownload
 * listener uses to drop the file from the download list and reset its shortcut flag.
 */
package com.dordero.android.idriveonline.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.SearchListActivity;
import com.dordero.android.idriveonline.offline.OfflineUtility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The context passed in must be a SearchListActivity. Every column read in getView, from filename
 * through isdevice, must be present in the cursor.
 */
public class SearchListAdapter extends CursorAdapter {

    /**
     * Refers to the same object as activity and is kept as a Context for preference, resource and
     * Glide calls.
     */
    Context con = null;
    LayoutInflater vi;
    SearchListActivity activity;
    /**
     * Overwritten each time a folder row is bound, so it only reflects the most recently bound
     * folder row.
     */
    boolean isPhoneFolder = false;

    /**
     * Read once in the constructor from the "syncEnabled" preference; it is empty when the key is
     * unset.
     */
    public String strSyncEnabled = "";
    public OfflineUtility oOfflineUtility = new OfflineUtility();
    ImageFetcher mImageFetcher;

    /**
     * Caches a row's child views so that a recycled row skips findViewById; it is stored as the
     * row's tag when the row is first inflated.
     */
    private static class ViewHolder {
        TextView TextView_filename;
        TextView TextView_filesize;
        TextView TextView_filelmd;
        TextView TextView_filepath;
        ImageView image;
        ImageView fav;
        ImageView cancel;
        ImageView vdoBut;
    }

    /**
     * The shared preference file that holds the server addresses, usernames, passwords and
     * encpassword used to build thumbnail URLs. The date format comes from a separate per-user
     * file read in getView.
     */
    SharedPreferences settings;
    /**
     * Added to the thumbnail URL only in the dedup-server branch, as device_id.
     */
    private String deviceServerID = "";


    /**
     * The cast to SearchListActivity throws ClassCastException for any other Context. The
     * syncEnabled value is captured here and not re-read later.
     */
    public SearchListAdapter(final Context context, Cursor cursor, ImageFetcher mImageFetcher, String deviceServerID) {
        super(context, cursor);
        this.con = context;
        vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        settings = context.getSharedPreferences("IDrivePrefFile", 0);
        activity = (SearchListActivity) context;
        this.mImageFetcher = mImageFetcher;
        strSyncEnabled = settings.getString("syncEnabled", "");
        this.deviceServerID = deviceServerID;
    }

    /**
     * Returns null, and bindView below is empty, because getView is overridden to inflate and fill
     * every row itself, so CursorAdapter's own newView/bindView path is not used.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return null;
    }

    @Override
    public void bindView(View view, Context cont, Cursor cursor) {
    }

    /**
     * Reuses convertView through its ViewHolder when one is given, otherwise inflates
     * searchlistdata. Either way it then rebinds every field from the cursor row at position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;

        if (convertView == null) {
            v = vi.inflate(R.layout.searchlistdata, null);
            holder = new ViewHolder();

            holder.TextView_filename = (TextView) v.findViewById(R.id.filefoldername);
            holder.TextView_filesize = (TextView) v.findViewById(R.id.filefoldersize);
            holder.TextView_filelmd = (TextView) v.findViewById(R.id.filefoldermoddate);
            holder.TextView_filepath = (TextView) v.findViewById(R.id.filefolderpath);
            holder.image = (ImageView) v.findViewById(R.id.id_ImageView_search);
            holder.fav = (ImageView) v.findViewById(R.id.id_fav);
            holder.cancel = (ImageView) v.findViewById(R.id.id_download_cancel_search);
            holder.vdoBut = (ImageView) v.findViewById(R.id.vdoIcon);
            // Attached once per inflated row; the listener finds which file to cancel through the
            // tag set on the cancel view at each bind.
            holder.cancel.setOnClickListener(stopdownload);

            holder.fav.setVisibility(View.GONE);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
            // Cancels any pending Glide load on the recycled ImageView so that a thumbnail
            // requested for an earlier row cannot land in this one.
            Glide.with(con).clear(holder.image);
        }
        // CursorAdapter.getItem moves the adapter's cursor to position and returns that same
        // cursor, so the reads below come from this row.
        Cursor cur1 = (Cursor) this.getItem(position);
        String filename = cur1.getString(cur1.getColumnIndex("filename"));
        String contentLength = cur1.getString(cur1.getColumnIndex("contentlength"));
        String referenceFolder = cur1.getString(cur1.getColumnIndex("referencefolder"));
        String lastModifiedDate = cur1.getString(cur1.getColumnIndex("lastmodifieddate"));
        String fileType = cur1.getString(cur1.getColumnIndex("filetype"));
        String hasThumbnail = cur1.getString(cur1.getColumnIndex("hasthumbnail"));
        String isFavourite = cur1.getString(cur1.getColumnIndex("isshortcut"));
        String devType = cur1.getString(cur1.getColumnIndex("devicetype"));
        cur1.getString(cur1.getColumnIndex("version"));
        String isDevice = cur1.getString(cur1.getColumnIndex("isdevice"));
        cur1.getColumnIndex("downloadfilestatus");

        // The last argument picks the offline table mode, "1" in sync mode and "0" otherwise. The
        // result is later compared with "1" to decide whether the offline badge is shown.
        String isInOfflineList ="";
        if (activity.isFromSync) {
            isInOfflineList = oOfflineUtility.isFileInOffline(con, filename, referenceFolder, "1");
        } else {
            isInOfflineList = oOfflineUtility.isFileInOffline(con, filename, referenceFolder, "0");
        }

        String filePathfull = "";

        // Joins folder and name with exactly one slash: "/Docs/" plus "a.txt" and "/Docs" plus
        // "a.txt" both give "/Docs/a.txt".
        if (referenceFolder.endsWith("/")) {
            filePathfull = referenceFolder + filename;
        } else {
            filePathfull = referenceFolder + "/" + filename;
        }

        // Looked up by full path; this status decides below whether the cancel button shows and
        // whether the date line turns red.
        String restoreStatusForDownload = Utility.getRestoreStatusForPath(con, filePathfull);

        v.setContentDescription(filePathfull);
        // The stopdownload listener reads this tag to know which file to cancel.
        holder.cancel.setTag(filePathfull);

        // filePath keeps the raw folder path for the offline-database updates, because
        // referenceFolder is about to be renamed for display: "/" becomes "Sync" in sync mode and
        // "Home" otherwise.
        String filePath = referenceFolder;
        if (activity.isFromSync) {
            if (referenceFolder.equalsIgnoreCase("/")) {
                referenceFolder = "Sync";
            }
        } else {
            if (referenceFolder.equalsIgnoreCase("/")) {
                referenceFolder = "Home";
            }
        }
        // An empty string makes the parse at 173 throw a ParseException, which is caught, so the
        // date text simply stays empty.
        if (lastModifiedDate == null) {
            lastModifiedDate = "";
        }

        // Server dates arrive as yyyy/MM/dd HH:mm:ss. Patterns 1 and 4 are identical, so the
        // YYYY/MM/DD preference re-emits the same layout.
        String STRINGFORMATOFDATE1 = "yyyy/MM/dd HH:mm:ss";
        String STRINGFORMATOFDATE2 = "dd/MM/yyyy HH:mm:ss";
        String STRINGFORMATOFDATE3 = "MM/dd/yyyy HH:mm:ss";
        String STRINGFORMATOFDATE4 = "yyyy/MM/dd HH:mm:ss";
        SimpleDateFormat originalFormat = new SimpleDateFormat(STRINGFORMATOFDATE1, Locale.ENGLISH);
        SimpleDateFormat dateonly2 = new SimpleDateFormat(STRINGFORMATOFDATE2, Locale.ENGLISH);
        SharedPreferences userSettings = con.getSharedPreferences(Utility.getPreferenceNameWithUsername(con), 0);

        // Get the date format selected by the user from the preferences
        SimpleDateFormat targetFormat = dateonly2;

        // Compared case-insensitively. DD/MM/YYYY and any unrecognised value keep dateonly2
        // (dd/MM/yyyy); MM/DD/YYYY, which is also the default when the key is unset, and
        // YYYY/MM/DD get their own formats.
        String dateFormatStr = userSettings.getString("DateFormat", "MM/DD/YYYY");
        if (dateFormatStr != null) {
            if (!dateFormatStr.equalsIgnoreCase("DD/MM/YYYY")) {

                if (dateFormatStr.equalsIgnoreCase("MM/DD/YYYY")) {
                    targetFormat = new SimpleDateFormat(STRINGFORMATOFDATE3, Locale.ENGLISH);
                } else if (dateFormatStr.equalsIgnoreCase("YYYY/MM/DD")) {
                    targetFormat = new SimpleDateFormat(STRINGFORMATOFDATE4, Locale.ENGLISH);
                }
            }
        }

        // Folder rows ("0") are not reformatted. If parsing fails, date is null and the original
        // string is kept as it is.
        if (!fileType.equals("0")) {
            Date date;
            try {
                date = originalFormat.parse(lastModifiedDate);
            } catch (Exception e) {
                date = null;
                e.printStackTrace();
            }
            if (date != null) {
                lastModifiedDate = targetFormat.format(date);
            }
        }

        // Adds a trailing slash to real paths before display mapping, so "/Docs" becomes "/Docs/".
        // The "Home" and "Sync" labels and paths already ending in "/" pass through unchanged.
        String strReplacerOnName = "";
        if (!referenceFolder.equals("Home") && !referenceFolder.endsWith("/") && !referenceFolder.equals("Sync")) {
            strReplacerOnName = referenceFolder + "/";
        } else {
            strReplacerOnName = referenceFolder;
        }

        // Maps the folder path against the known device list to produce the text shown on the
        // row's path line.
        String strModifiedRefFolder = Utility.replacePathWithName(this.con, strReplacerOnName, DeviceList.getDeviceList(this.con));

        // the file row always shows the name as stored on the server
        String rawFilename = filename;
        // A name containing both this device's ID and its device name is replaced by the
        // DEFAULT_PHONE_NAME string. Folder rows display the replaced name, and the later
        // offline-database, video, extension and thumbnail-version calls also receive it.
        if (filename.indexOf(Utility.getDeviceID(this.con)) != -1 &&
                filename.indexOf(Utility.getDeviceName()) != -1) {
            filename = con.getResources().getString(R.string.DEFAULT_PHONE_NAME);
        }
        // Rows with fileType "0" are drawn as folders or devices and rows with "1" as files. Any
        // other value matches neither branch, so the row keeps whatever its views held before.
        if (fileType.equals("0")) {
            String strNameToShow = filename;


            // This entry gets the android icon, switched to the folder icon only when devType is
            // "folder"; devType is null-checked first here.
            if (strNameToShow.equals("My Device Backup")) {
                holder.image.setImageResource(R.drawable.android);

                if(devType != null){
                    if(devType.equals("folder")){
                        holder.image.setImageResource(R.drawable.folder_ft);
                    }
                }

            }
            else {
                // For device entries the display name is resolved through the device list.
                if (isDevice.equals("1")) {
                    strNameToShow = Utility.getPhoneName(strNameToShow, DeviceList.getDeviceList(this.con));
                }
                // Picks the icon by device type, case-insensitively. "ipod touch" shares the
                // iphone icon, and the empty string, "folder" and any unlisted type all get
                // folder_ft.
                if (devType.equalsIgnoreCase("android")) {
                    holder.image.setImageResource(R.drawable.android);
                } else if (devType.equalsIgnoreCase("iphone")) {
                    holder.image.setImageResource(R.drawable.iphone);
                } else if (devType.equalsIgnoreCase("ipad")) {
                    holder.image.setImageResource(R.drawable.ipad);
                } else if (devType.equalsIgnoreCase("ipod touch")) {
                    holder.image.setImageResource(R.drawable.iphone);
                } else if (devType.equalsIgnoreCase("WindowsPhone")) {
                    holder.image.setImageResource(R.drawable.windows_ft);
                } else if (devType.equalsIgnoreCase("")) {
                    holder.image.setImageResource(R.drawable.folder_ft);
                } else if (devType.equalsIgnoreCase("folder")) {
                    holder.image.setImageResource(R.drawable.folder_ft);
                } else if (devType.equalsIgnoreCase("INSTAGRAM")) {
                    holder.image.setImageResource(R.drawable.instagram_ft);
                } else if (devType.equalsIgnoreCase("FACEBOOK")) {
                    holder.image.setImageResource(R.drawable.facebook_icon);
                } else {
                    holder.image.setImageResource(R.drawable.folder_ft);
                }
            }
            // Tested against the display folder, where root is already "Home" or "Sync". Inside a
            // root phone folder the known category names replace the icon chosen above, while
            // other names keep it.
            isPhoneFolder = Utility.isRootPhoneFolder(con, referenceFolder);
            if (isPhoneFolder) {

                if (strNameToShow.equals("Contacts")) {
                    holder.image.setImageResource(R.drawable.contacticon);
                } else if (strNameToShow.equals("Photos")) {
                    holder.image.setImageResource(R.drawable.photosicon_ft);
                } else if (strNameToShow.equals("Videos")) {
                    holder.image.setImageResource(R.drawable.vedioicon_ft);
                } else if (strNameToShow.equals("Calendar")) {
                    holder.image.setImageResource(R.drawable.calendaricon);
                } else if (strNameToShow.equals("Call Logs")) {
                    holder.image.setImageResource(R.drawable.calllogs_ft);
                } else if (strNameToShow.equals("SMS")) {
                    holder.image.setImageResource(R.drawable.sms_ft);
                } else if (strNameToShow.equals("Apps")) {
                    holder.image.setImageResource(R.drawable.app_ft);
                } else if (strNameToShow.equals("Other Files")) {
                    holder.image.setImageResource(R.drawable.sd_ft);
                }
            }

            // A folder row shows only the name, the path line and the icon; size, date, favourite,
            // cancel and video badge are all hidden.
            holder.TextView_filename.setText(strNameToShow);
            holder.TextView_filepath.setText(strModifiedRefFolder);
            holder.TextView_filesize.setVisibility(View.GONE);
            holder.TextView_filelmd.setVisibility(View.GONE);
            holder.image.setVisibility(View.VISIBLE);
            holder.fav.setVisibility(View.GONE);
            holder.cancel.setVisibility(View.GONE);

            if (holder.vdoBut.getVisibility() == View.VISIBLE) {
                holder.vdoBut.setVisibility(View.GONE);
            }
        } else if (fileType.equals("1")) {
            // check if its a video file

            if (Utility.willThumbFormForVideo(filename)) {

                // Shows the video badge only for names that willThumbFormForVideo accepts and
                // hides it for others, so a recycled row does not keep a stale badge.
                if (fileType.equals("1")) {
                    holder.vdoBut.setVisibility(View.VISIBLE);
                }
            } else {
                holder.vdoBut.setVisibility(View.GONE);
            }
            // Turns the raw contentlength value into display text via getFileSizeForSettings.
            contentLength = Utility.getFileSizeForSettings(contentLength);

            holder.TextView_filesize.setVisibility(View.VISIBLE);
            holder.TextView_filelmd.setVisibility(View.VISIBLE);

            holder.TextView_filename.setText(rawFilename);


            holder.TextView_filesize.setText(contentLength);
            holder.TextView_filepath.setText(strModifiedRefFolder);
            holder.TextView_filelmd.setText(lastModifiedDate);


            // Only an explicit "0" counts as not a shortcut; a null value falls to the else branch
            // and is treated as a shortcut. In either case the offline badge image depends on that
            // choice, and the cursor's shortcut value is written back to the offline database
            // under the raw folder path in the current sync mode.
            if (isFavourite != null && isFavourite.equalsIgnoreCase("0")) {
                if (isInOfflineList.equalsIgnoreCase("1")) {
                    holder.fav.setVisibility(View.VISIBLE);
                    holder.fav.setImageResource(R.drawable.offline_only);
                } else {
                    holder.fav.setVisibility(View.GONE);
                }

                ContentValues editValues = new ContentValues();
                editValues.put("isshortcut", "0");

                if (activity.isFromSync) {
                    OfflineUtility.updateOfflinedbForStar(con, filename, filePath, "1", editValues);
                } else {
                    OfflineUtility.updateOfflinedbForStar(con, filename, filePath, "0", editValues);
                }
            } else {
                if (isInOfflineList.equalsIgnoreCase("1")) {
                    holder.fav.setVisibility(View.VISIBLE);
                    holder.fav.setImageResource(R.drawable.fav_offline);
                } else {
                    holder.fav.setVisibility(View.GONE);
                }
                ContentValues editValues = new ContentValues();
                editValues.put("isshortcut", "1");

                if (activity.isFromSync) {
                    OfflineUtility.updateOfflinedbForStar(con, filename, filePath, "1", editValues);
                } else {
                    OfflineUtility.updateOfflinedbForStar(con, filename, filePath, "0", editValues);
                }
            }

            // The checks run in order. A finished restore, a null status, "finished" or
            // "notinqueue" give a black date and no cancel button. "new" or "fileinqueue" show
            // cancel with the red downloading message. "started" shows cancel with the date kept
            // but red. Any other status falls back to the normal display.
            if (Utility.isStatusFinishedForRestore(con, filePathfull)) {
                holder.TextView_filelmd.setTextColor(Color.BLACK);
                holder.TextView_filelmd.setText(lastModifiedDate);
                holder.cancel.setVisibility(View.GONE);
            } else if (restoreStatusForDownload == null) {
                holder.cancel.setVisibility(View.GONE);
                holder.TextView_filelmd.setTextColor(Color.BLACK);
                holder.TextView_filelmd.setText(lastModifiedDate);
            } else if (restoreStatusForDownload.equals("finished") || restoreStatusForDownload.equals("notinqueue")) {
                holder.TextView_filelmd.setTextColor(Color.BLACK);
                holder.TextView_filelmd.setText(lastModifiedDate);
                holder.cancel.setVisibility(View.GONE);
            } else if (restoreStatusForDownload.equals("new") || restoreStatusForDownload.equalsIgnoreCase("fileinqueue")) {
                holder.cancel.setVisibility(View.VISIBLE);
                if (restoreStatusForDownload.equals("started")) {
                    holder.TextView_filelmd.setTextColor(Color.RED);
                } else {
                    holder.TextView_filelmd.setTextColor(Color.RED);
                    holder.TextView_filelmd.setText(con.getResources().getString(R.string.MESG_FAV_DOWNLOADING));
                }
            } else if (restoreStatusForDownload.equals("started")) {
                holder.cancel.setVisibility(View.VISIBLE);
                holder.TextView_filelmd.setTextColor(Color.RED);
            } else {
                holder.cancel.setVisibility(View.GONE);
                holder.TextView_filelmd.setTextColor(Color.BLACK);
                holder.TextView_filelmd.setText(lastModifiedDate);
            }
            // Takes the text after the last dot: "report.pdf" gives "pdf". A name with no dot
            // gives lastIndexOf -1, so the whole name is used.
            String extn = filename.substring(filename.lastIndexOf(".") + 1);

            // Only "y", in any case, triggers a remote thumbnail; every other value, including
            // "n", uses a static icon chosen from the extension.
            if (hasThumbnail.equalsIgnoreCase("y"))
            {
                String strServerForRestore = "";
                String strUsernameForServer = "";
                String strPwdForServer = "";
                // Sync mode reads the idrivesync server and credential keys; otherwise the
                // standard servername, username and password keys are used. Missing keys yield
                // empty strings.
                if (activity.isFromSync) {
                    strServerForRestore = settings.getString(
                            "idrive_sync_server_address", "");
                    strUsernameForServer = settings.getString(
                            "idrivesync_username", "");
                    strPwdForServer = settings.getString(
                            "idrivesync_password", "");
                } else {
                    strServerForRestore = settings.getString(
                            "servername", "");
                    strUsernameForServer = settings.getString(
                            "username", "");
                    strPwdForServer = settings.getString("password", "");
                }


                if (filePath.length() > 1
                        && filePath.endsWith("/")) {
                    filePath.substring(0,
                            filePath.length() - 1);
                }

                // for encrypt password
                String strEpwdFromPreference = "";

                // A stored encpassword is decrypted with getDecryptedPvtKey before being sent as
                // pvtkey; when none is stored, pvtkey is sent empty.
                strEpwdFromPreference = settings.getString("encpassword", "");
                if (strEpwdFromPreference == null)
                    strEpwdFromPreference = "";



                if (strEpwdFromPreference != null
                        && !strEpwdFromPreference.equalsIgnoreCase("")) {
                    strEpwdFromPreference = Utility.getDecryptedPvtKey(
                            con.getApplicationContext(),
                            strEpwdFromPreference);
                }


                // The version is looked up with the display folder name, so for root entries the
                // lookup uses "Home" or "Sync" rather than "/".
                String fileVersion = Utility.getFileVersionFromSearchTable(con, filename, referenceFolder);

                String cachedImageURL = "";
                try {
                    // On a dedup server outside sync mode, the path is converted with
                    // getFilePathforDedupUsers and device_id is added; otherwise the full path is
                    // sent with no device_id. Every parameter except the version is URL-encoded as
                    // UTF-8.
                    if (Utility.isDedubServer(this.con).equalsIgnoreCase("yes") && !activity.isFromSync) {
                        String strP = Utility.getFilePathforDedupUsers(filePathfull);
                        cachedImageURL = "https://" + strServerForRestore + "/sc/evs/getThumbnail?uid=" + URLEncoder.encode(strUsernameForServer, "UTF-8") + "&pwd=" + URLEncoder.encode(strPwdForServer, "UTF-8") + "&p=" + URLEncoder.encode(strP, "UTF-8") + "&thumbnail_type=T&version=" + fileVersion + "&device_id=" + URLEncoder.encode(deviceServerID, "UTF-8") + "&pvtkey=" + URLEncoder.encode(strEpwdFromPreference, "UTF-8");
                    } else {
                        cachedImageURL = "https://" + strServerForRestore + "/sc/evs/getThumbnail?uid=" + URLEncoder.encode(strUsernameForServer, "UTF-8") + "&pwd=" + URLEncoder.encode(strPwdForServer, "UTF-8") + "&p=" + URLEncoder.encode(filePathfull, "UTF-8") + "&thumbnail_type=T&version=" + fileVersion + "&pvtkey=" + URLEncoder.encode(strEpwdFromPreference, "UTF-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    cachedImageURL = "";
                    e.printStackTrace();
                }

                // Center-crops the thumbnail, shows jpeg_ft until it loads, then cross-fades it
                // in. Glide.with(activity) ties the request to the activity's lifecycle.
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    Glide.with(activity)
                            .load(cachedImageURL)
                            .placeholder(R.drawable.jpeg_ft)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(holder.image);
            } else {
                // Maps the extension to a file-type icon; it is used whenever no server thumbnail
                // is available.
                int resID = Utility.getDrawableID(extn);
                holder.image.setImageResource(resID);
            }
        }

        return v;
    }

    /**
     * Splits the tagged path at its last slash into name and folder, so "/Docs/a.txt" gives
     * "a.txt" and "/Docs". Paths built in getView always contain a slash. It then clears the
     * download entry and resets the shortcut flag to "0" in the current sync mode.
     */
    private View.OnClickListener stopdownload = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            String filePath = v.getTag().toString();

            // Guards the cast; con is the activity passed to the constructor, so in practice this
            // check passes.
            if (con instanceof SearchListActivity) {
                ((SearchListActivity) con).removeFileFromDownloadList(filePath, "0");
            }

            ContentValues editVal = new ContentValues();
            editVal.put("isshortcut", "0");

            if (activity.isFromSync) {
                OfflineUtility.updateOfflinedbForStar(con, filePath.substring(filePath.lastIndexOf("/") + 1), filePath.substring(0, filePath.lastIndexOf("/")), "1", editVal);
            } else {
                OfflineUtility.updateOfflinedbForStar(con, filePath.substring(filePath.lastIndexOf("/") + 1), filePath.substring(0, filePath.lastIndexOf("/")), "0", editVal);
            }

        }
    };
}
