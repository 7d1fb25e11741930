/*
 * Binds rows of a file-listing cursor to RecyclerView list items and turns taps on those rows into
 * restore, cancel, upload-stop and selection actions. onBindViewHolder reads one cursor row and
 * builds the full path (reference folder plus file name). It then picks an icon from the file
 * type, device type or extension, formats the modified date from a user preference, and shows
 * upload, restore, offline and social-backup state. A second pass shows or hides the check box and
 * action buttons according to the mode set through setMode. The ViewHolder sends clicks back to
 * private handlers that move the shared cursor to the tapped position and then call the hosting
 * FileListActivity or the FileFragment_new. EditModeHashmap keeps the selected rows, keyed by the
 * same full path that binding uses to restore the checked state. When the static DeviceList is
 * empty, the four-argument constructor rebuilds it from JSON kept in shared preferences.
 */
package com.dordero.android.idriveonline.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.FileFragment_new;
import com.dordero.android.idriveonline.FileListActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyCursorAdapterForRecyclerView;
import com.dordero.android.idriveonline.instagram.TrackInstagramBackup;

import java.io.File;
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

public class FileListAdapter_new extends MyCursorAdapterForRecyclerView<FileListAdapter_new.ViewHolder> {

    /**
     * Host context, used for resources, preferences and Glide requests. onBindViewHolder casts it
     * to FileListActivity without checking, so binding needs that activity as the context.
     */
    Context myCon;

    /**
     * Selected rows, keyed by full path. It is read during edit-mode binding to restore each check
     * box's checked state.
     */
    public EditModeHashmap checkBoxMap;
    /**
     * "yes" or "no", read once in the constructor from the "dedup" preference. It chooses where
     * the device id comes from, which thumbnail URL form is built, and which device-list JSON
     * layout setDeviceList parses.
     */
    String isDedup = "";
    boolean isFromListing = false;
    /**
     * Starts in NON_EDIT_MODE. setMode changes it. Binding uses it to decide check-box and button
     * visibility, and the click handler uses it to ignore taps on the current phone row in edit
     * mode.
     */
    private int mode = Constants.NON_EDIT_MODE;
    /**
     * Overwritten on every bind, either from the dedup-aware device id or from the "evsidentifier"
     * preference. The click handler compares file names against whatever value the last bind left
     * here.
     */
    String strDeviceid = "";
    /**
     * Device model. In non-dedup mode, a row whose name contains it is shown as the current phone.
     */
    String strDeviceName = "";
    LayoutInflater layoutInflater;
    /**
     * Recomputed for each folder row during binding, so it only holds the result for the most
     * recently bound row.
     */
    boolean isPhoneFolder = false;
    /**
     * Shared "IDrivePrefFile" preferences holding account, dedup, device-list and backup values.
     * settings_new is the per-user file and supplies the date format.
     */
    SharedPreferences settings;
    SharedPreferences settings_new;
    private ImageFetcher mImageFetcher = null;
    FileListActivity fileListActivity;
    /**
     * Overwritten during each thumbnail bind with the version looked up for that file, then placed
     * in the thumbnail URL.
     */
    String strVersion = "";
    /**
     * Public; refreshed from the "syncEnabled" preference in the constructor and again whenever a
     * thumbnail row is bound.
     */
    public String strSyncEnabled = "";
    private int lastPosition = -1;
    /**
     * When it equals "copyOrMove" (case-insensitive), non-edit binding hides the restore button on
     * settled rows.
     */
    private String fromCopyOrMove = "";
    /**
     * Receives row clicks and upload-stop requests, supplies selective-upload progress, and
     * answers whether the listing is at the root. Binding calls it without a null check.
     */
    private FileFragment_new fileFragment = null;

    /**
     * Instantiates a new file list adapter.
     *
     * @param context    the context
     * @param c          the cursor
     * @param imgFetcher the image fetcher
     */
    public FileListAdapter_new(Context context, Cursor c, ImageFetcher imgFetcher) {
        // Passes only the context and cursor to the base adapter. Every other field keeps its
        // default, so the inflater, context and fragment used by onCreateViewHolder and
        // onBindViewHolder are set only by the four-argument constructor.
        super(context, c);

    }

    /**
     * Reads the preferences, device id, model name and dedup flag once up front. Changing those
     * settings later therefore needs a new adapter, apart from strDeviceid and strSyncEnabled,
     * which binding refreshes.
     */
    public FileListAdapter_new(Context context, Cursor c, ImageFetcher imgFetcher, FileFragment_new fragment) {
        super(context, c);
        myCon = context;
        checkBoxMap = new EditModeHashmap();
        settings = myCon.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        // The per-user preference file holds the display date format read during binding.
        settings_new = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(myCon), Context.MODE_PRIVATE);
        isDedup = settings.getString("dedup", "no");
        layoutInflater = (LayoutInflater) myCon.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        strDeviceid = Utility.getDeviceID(context);
        strDeviceName = android.os.Build.MODEL;
        mImageFetcher = imgFetcher;
        strSyncEnabled = settings.getString("syncEnabled", "");
        isFromListing = true;
        fileFragment = fragment;
        // The shared device list is parsed from preferences only when it is null or empty, so an
        // existing list is never replaced here.
        if (DeviceList.getDeviceList(myCon) == null || DeviceList.getDeviceList(myCon).size() <= 0) {
            setDeviceList();
        }

    }

    /**
     * Clears the pending image load of a recycled row.
     */
    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        //To prevent Glide Memory Leaks and OutOfMemory exceptions
        Glide.with(myCon).clear(holder.imgbt);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passes false for attachToRoot because the RecyclerView attaches the row itself. The
        // parent is still passed so the row's layout parameters resolve against it.
        View view = layoutInflater.inflate(R.layout.listitem, parent, false);
        return new ViewHolder(view);
    }

    /**
     * The base adapter passes in the cursor already positioned at this row. Since holders are
     * reused, every view that a branch may change is first reset further down before the branches
     * run.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder,
                                 final Cursor cursor, final int position) {
        SimpleDateFormat sdf;

        // Each column is looked up by name on every bind, so all of these names must be in the
        // cursor's projection.
        int columnIndex_fileType = cursor.getColumnIndex("filetype");
        String strFileType = cursor.getString(columnIndex_fileType);

        int columnIndex_filename = cursor.getColumnIndex("filename");
        String strFilename = cursor.getString(columnIndex_filename);

        int columnIndex_fileSize = cursor.getColumnIndex("contentlength");
        String strFileSize = cursor.getString(columnIndex_fileSize);

        int columnIndex_lmd = cursor.getColumnIndex("lastmodifieddate");
        String strLMD = cursor.getString(columnIndex_lmd);

        int columnIndex_isvalid = cursor.getColumnIndex("hasthumbnail");
        String strIsValid = cursor.getString(columnIndex_isvalid);

        int columnIndex_referFolder = cursor.getColumnIndex("referencefolder");
        String strReferenceFolder = cursor.getString(columnIndex_referFolder);

        int columnIndex_devicetype = cursor.getColumnIndex("devicetype");
        String strDeviceType = cursor.getString(columnIndex_devicetype);

        int columnIndex_version = cursor.getColumnIndex("version");
        final String strVersionLater = cursor.getString(columnIndex_version);

        int columnIsDevice = cursor.getColumnIndex("isdevice");
        String strIsDevice = cursor.getString(columnIsDevice);//1 or 0

        int columnIndex_upload_status = cursor.getColumnIndex("uploadstatus");
        String strUploadStatus = cursor.getString(columnIndex_upload_status);

        int columnIndex_src_path = cursor.getColumnIndex("filesrcpath");
        String strFileSrcPath = cursor.getString(columnIndex_src_path);

        int columnIndex_dev_id_byserver = cursor.getColumnIndex("device_id_byserver");
        String device_id_byserver = cursor.getString(columnIndex_dev_id_byserver);
        // Turns a missing date into the empty string so the parse and equals checks below do not
        // meet null.
        if (strLMD == null) {
            strLMD = "";
        }


        Locale locale = new Locale("en");
        sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", locale);
        SharedPreferences shareDateFrmt_pref = settings_new;

        // Picks the display pattern from the saved preference, which defaults to "MM/DD/YYYY" when
        // it is absent. "YYYY/MM/DD" gives year first. "DD/MM/YYYY", null, or any unrecognised
        // value keep the day-first pattern set above.
        String savedStrDateFormat = shareDateFrmt_pref.getString("DateFormat", "MM/DD/YYYY");
        if (savedStrDateFormat != null && !savedStrDateFormat.equalsIgnoreCase("DD/MM/YYYY")) {
            if (savedStrDateFormat.equalsIgnoreCase("MM/DD/YYYY")) {
                sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", locale);
            } else if (savedStrDateFormat.equalsIgnoreCase("YYYY/MM/DD")) {
                sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", locale);
            }
        } else {
            sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", locale);
        }

        // sdf2 is the layout in which the date is normally stored: year, month, day, then the
        // time.
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", locale);

        // Folders (file type "0") keep the stored date text unchanged. For files, the text is
        // parsed with sdf2 and reformatted with the display pattern. For example, a stored
        // year-first value is shown month-first under the MM/DD/YYYY preference.
        if (!strFileType.equals("0")) {
            Date date = null;
            try {
                date = sdf2.parse(strLMD);
            } catch (ParseException e) {
                // Text that does not fit sdf2, such as a bare millisecond count, is read as epoch
                // milliseconds and formatted directly. Non-numeric text would make Long.parseLong
                // throw NumberFormatException out of this bind.
                if (!strLMD.equals("")) {
                    strLMD = sdf.format(new Date(Long.parseLong(strLMD)));
                }
            }
            if (date != null) {
                strLMD = sdf.format(date);
            }

        }
        // Builds the full path used as the key for restore status, progress, offline lookup and
        // selection. A folder of "/Docs" or "/Docs/" with the file "a.txt" both give
        // "/Docs/a.txt".
        String trimmedFilename = "/";

        if (strReferenceFolder.endsWith("/")) {
            trimmedFilename = strReferenceFolder + strFilename;
        } else {
            trimmedFilename = strReferenceFolder + "/" + strFilename;
        }

        // May be null. The restore-state ladder below treats null as "nothing in progress".
        String restoretStatus = Utility.getRestoreStatusForPath(myCon, trimmedFilename);
        String isInOffline = "0";
        // Returns "1" when the file has an offline copy. The offline icon is then shown unless
        // that download failed.
        isInOffline = ((FileListActivity) myCon).isFileInOffline(myCon, strFilename, strReferenceFolder, "0");

        if (strDeviceType == null) {
            strDeviceType = "";
        }


        // Recomputed on every bind so the device comparison below, and later clicks, use the
        // current dedup-dependent identifier.
        if (isDedup.equalsIgnoreCase("yes")) {
            strDeviceid = Utility.getDeviceID(myCon.getApplicationContext());
        } else {
            strDeviceid = settings.getString("evsidentifier", "");
        }


        // Renames the row for this phone to the default phone name. Dedup users need an exact
        // match with the "current_device" preference. Otherwise an android row whose name also
        // contains the model is renamed and loses its check box.
        if (strFilename.contains(strDeviceid)) {
            if (isDedup.equalsIgnoreCase("yes")) {
                String strCurrentDevice = settings.getString("current_device", "");
                if (strDeviceType.equalsIgnoreCase("android")) {
                    if (strFilename.equalsIgnoreCase(strCurrentDevice)) {
                        strFilename = myCon.getResources().getString(R.string.DEFAULT_PHONE_NAME);
                    }
                }
            } else {
                if (strDeviceType.equalsIgnoreCase("android")) {
                    if (strFilename.contains(strDeviceName)) {
                        holder.checkbox.setVisibility(View.GONE);
                        strFilename = myCon.getResources().getString(R.string.DEFAULT_PHONE_NAME);
                    }
                }
            }
        }

        // The content description carries the full path, so accessibility services read the path
        // rather than the shortened label.
        holder.mView.setContentDescription(trimmedFilename);
        // Resets the defaults that the branches below may have changed on a recycled holder: white
        // background, no stroke, a visible divider, and hidden size, date, spinner and tick.
        holder.topLayout.setBackgroundResource(R.color.white);
        holder.bottomStroke.setVisibility(View.GONE);
        holder.divider.setVisibility(View.VISIBLE);
        holder.cancel.setTag(trimmedFilename);
        // Stores the cursor position on the restore button. The click routing below uses the
        // holder's layout position instead.
        holder.restore.setTag(Integer.valueOf(cursor.getPosition()));
        holder.fav.setVisibility(View.GONE);
        // A shortcut row shows the favourite star. For files with an offline copy, the offline
        // icon later replaces it.
        if ("1".equals(cursor.getString(cursor.getColumnIndex("isshortcut")))) {
            holder.fav.setVisibility(View.VISIBLE);
            holder.fav.setImageResource(R.drawable.fav);
        }
        holder.imgbt.setVisibility(View.VISIBLE);
        holder.filesizeView.setVisibility(View.GONE);
        holder.lmdView.setVisibility(View.GONE);
        holder.progressbar.setVisibility(View.INVISIBLE);
        holder.fb_Tick.setVisibility(View.GONE);
        // Folder rows: file type "0" covers devices, the current phone, social backups and
        // ordinary folders.
        if (strFileType.equalsIgnoreCase("0")) {

            // The current phone row gets the device icon, or the folder icon when its type is
            // "folder", and a highlighted background.
            if (strFilename.equals(myCon.getResources().getString(R.string.DEFAULT_PHONE_NAME))) {

                holder.imgbt.setImageResource(R.drawable.android_ft);
                if (strDeviceType != null) {
                    if (strDeviceType.equals("folder")) {
                        holder.imgbt.setImageResource(R.drawable.folder_ft);
                    }
                }

                holder.topLayout.setBackgroundResource(R.color.mydevice_backup_bg);
                // The bottom stroke replaces the divider only when the list has more than one row,
                // so a lone phone row keeps its divider.
                if (getItemCount() > 1) {
                    holder.bottomStroke.setVisibility(View.VISIBLE);
                    holder.divider.setVisibility(View.GONE);
                }

            } else {
                String strIdentifier = "";
                // For device rows ("1"), the identifier and display name are looked up in the
                // shared device list by the stored name. The identifier stays empty for other
                // rows, which affects the Facebook status lookup below.
                if (strIsDevice.equals("1")) {
                    strIdentifier = Utility.getDeviceidentifier(strFilename, DeviceList.getDeviceList(myCon));
                    String strPhoneName = Utility.getPhoneName(strFilename, DeviceList.getDeviceList(myCon));

                    strFilename = strPhoneName;
                }
                // Device types are compared case-insensitively. "ipod touch" reuses the iphone
                // icon.
                if (strDeviceType.equalsIgnoreCase("android")) {

                    holder.imgbt.setImageResource(R.drawable.android_ft);

                } else if (strDeviceType.equalsIgnoreCase("iphone")) {

                    holder.imgbt.setImageResource(R.drawable.iphone_ft);
                } else if (strDeviceType.equalsIgnoreCase("ipad")) {

                    holder.imgbt.setImageResource(R.drawable.ipad_ft);
                } else if (strDeviceType.equalsIgnoreCase("ipod touch")) {

                    holder.imgbt.setImageResource(R.drawable.iphone_ft);
                } else if (strDeviceType.equalsIgnoreCase("WindowsPhone")) {

                    holder.imgbt.setImageResource(R.drawable.windows_ft);
                } else if (strDeviceType
                        .equalsIgnoreCase("INSTAGRAM")) {

                    holder.imgbt.setImageResource(R.drawable.instagram_ft);
                    // With a backup status flag set, the spinner shows and a new tracker is
                    // created on each bind. It is started only when its
                    // isInstagrambackupinProgress flag is false.
                    SharedPreferences instagram_preferences = myCon.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
                    boolean instagrambackupStatus = Utility.getInstagramBackupStatusPref(myCon);
                    if (instagrambackupStatus) {

                        holder.progressbar.setVisibility(View.VISIBLE);
                        TrackInstagramBackup backup = new TrackInstagramBackup(myCon);
                        if (backup != null) {
                            if (!backup.isInstagrambackupinProgress) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                    backup.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR);
                                } else {
                                    try {
                                        backup.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR);
                                    } catch (final Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }


                    } else {
                        // With no backup running, the tick appears only when the "completed" flag
                        // is set. The "incomplete" and default cases both hide it.
                        boolean completed_bkup = instagram_preferences.getBoolean("completed", false);
                        boolean incomplete_bkup = instagram_preferences.getBoolean("incomplete", false);
                        if (completed_bkup) {
                            holder.progressbar.setVisibility(View.INVISIBLE);
                            holder.fb_Tick.setVisibility(View.VISIBLE);
                        } else if (incomplete_bkup) {
                            holder.progressbar.setVisibility(View.INVISIBLE);
                            holder.fb_Tick.setVisibility(View.GONE);
                        } else {
                            holder.progressbar.setVisibility(View.INVISIBLE);
                            holder.fb_Tick.setVisibility(View.GONE);
                        }
                    }

                } else if ((strDeviceType.equalsIgnoreCase("FACEBOOK")) ||
                        (strDeviceType.contains("FACEBOOK"))) {

                    holder.imgbt.setImageResource(R.drawable.facebook_icon);
                    String fb_backup_status = Utility.getFacebookBackupStatusPref(myCon, strIdentifier);

                    // "started" shows the spinner and builds a tracker over the ids of every
                    // Facebook backup whose status is "started". It runs only if that tracker is
                    // not already in progress.
                    if (fb_backup_status.equalsIgnoreCase("started")) {

                        holder.progressbar.setVisibility(View.VISIBLE);
                        ArrayList<String> fb_IDs = Utility.getFb_idList_withstatus(myCon, "started");
                        TrackFacebookBackup asynctask = new TrackFacebookBackup(myCon, fb_IDs);

                        if (asynctask != null) {
                            if (!asynctask.isFBbackupinProgress) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                    asynctask.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR);
                                } else {
                                    try {
                                        asynctask.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR);
                                    } catch (final Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                    } else if (fb_backup_status.equalsIgnoreCase("completed")) {
                        holder.progressbar.setVisibility(View.INVISIBLE);
                        holder.fb_Tick.setVisibility(View.VISIBLE);
                    } else if (fb_backup_status.equalsIgnoreCase("incomplete")) {
                        holder.progressbar.setVisibility(View.INVISIBLE);
                        holder.fb_Tick.setVisibility(View.GONE);
                    } else {
                        holder.progressbar.setVisibility(View.INVISIBLE);
                        holder.fb_Tick.setVisibility(View.GONE);
                    }

                } else {
                    // Every other device type, empty or not, gets the folder icon.
                    if (strDeviceType.equalsIgnoreCase("")) {

                        holder.imgbt.setImageResource(R.drawable.folder_ft);
                    } else if (strDeviceType.equalsIgnoreCase("folder")) {

                        holder.imgbt.setImageResource(R.drawable.folder_ft);
                    } else {
                        holder.imgbt.setImageResource(R.drawable.folder_ft);
                    }
                }
                // When the parent path (given a trailing slash) is a phone backup folder, known
                // category names get their own icons. Names are matched exactly and
                // case-sensitively, so "photos" keeps the folder icon.
                isPhoneFolder = Utility.isPhoneFolder(strReferenceFolder + "/", DeviceList.getDeviceList(myCon));
                if (isPhoneFolder == true) {
                    if (strFilename.equals("Contacts")) {

                        holder.imgbt.setImageResource(R.drawable.contacticon_ft);
                    } else if (strFilename.equals("Photos")) {

                        holder.imgbt.setImageResource(R.drawable.photosicon_ft);
                    } else if (strFilename.equals("Videos")) {

                        holder.imgbt.setImageResource(R.drawable.vedioicon_ft);
                    } else if (strFilename.equals("Calendar")) {

                        holder.imgbt.setImageResource(R.drawable.calendaricon_ft);
                    } else if (strFilename.equals("Call Logs")) {

                        holder.imgbt.setImageResource(R.drawable.calllogs_ft);
                    } else if (strFilename.equals("SMS")) {

                        holder.imgbt.setImageResource(R.drawable.sms_ft);
                    } else if (strFilename.equals("Apps")) {

                        holder.imgbt.setImageResource(R.drawable.app_ft);
                    } else if (strFilename.equals("Other Files")) {

                        holder.imgbt.setImageResource(R.drawable.sd_ft);
                    } else if (strFilename.equals("Music")) {

                        holder.imgbt.setImageResource(R.drawable.musicset_ft);
                    }
                }
            }


        } else {

            // The extension is the text after the last dot. "photo.JPG" gives "JPG", and a name
            // with no dot gives the whole name, because lastIndexOf returns -1 and the substring
            // starts at 0.
            String extn = strFilename.substring(

                    strFilename.lastIndexOf(".") + 1, strFilename.length());
            int drawableID = Utility.getDrawableID(extn);
            holder.imgbt.setImageResource(drawableID);

        }
        holder.filnameView.setText(strFilename);
        //images and all other values will be set for grid files
        int restoringprogress = 0;
        // Restore progress comes from the activity and stays 0 when the context is not a
        // FileListActivity.
        if (myCon instanceof FileListActivity) {
            restoringprogress = ((FileListActivity) myCon).getProgress(trimmedFilename);
        }

        if (strFileType.equals("0")) {
            // Folders never show the video badge, even if a recycled holder had it visible.
            if (holder.vdoBut.getVisibility() == View.VISIBLE) {
                holder.vdoBut.setVisibility(View.GONE);
            }
        } else {


            boolean isSupportedVideoFormat = false;
            isSupportedVideoFormat = Utility.willThumbFormForVideo(strFilename);
            // The play badge shows only for regular files ("1") whose name is a format the
            // thumbnail helper can handle.
            if (isSupportedVideoFormat && strFileType.equals("1")) {
                holder.vdoBut.setVisibility(View.VISIBLE);
            } else {
                holder.vdoBut.setVisibility(View.GONE);
            }
            // A "new" upload is queued. It shows the waiting label and upload cancel, hides the
            // size, date and restore controls, and previews the local source file when a source
            // path is present.
            if (strUploadStatus
                    .equalsIgnoreCase("new")) {
                holder.filesizeView.setVisibility(View.GONE);
                holder.lmdView.setVisibility(View.GONE);
                holder.restore.setVisibility(View.GONE);
                holder.cancel.setVisibility(View.GONE);
                holder.waitingUpload.setVisibility(View.VISIBLE);
                holder.uploadProgress.setVisibility(View.GONE);
                holder.uploadcancel.setVisibility(View.VISIBLE);
                if (!strFileSrcPath.equals("")) {
                    String extn = strFilename.substring(

                            strFilename.lastIndexOf(".") + 1, strFilename.length());
                    Utility.loadImage(myCon, new DrawableImageViewTarget(holder.imgbt), Uri.fromFile(new File(strFileSrcPath)), extn);
                }

            } else if (strUploadStatus
                    .equalsIgnoreCase("started")) {
                holder.filesizeView.setVisibility(View.GONE);
                holder.lmdView.setVisibility(View.GONE);
                holder.restore.setVisibility(View.GONE);
                holder.cancel.setVisibility(View.GONE);
                holder.waitingUpload.setVisibility(View.GONE);
                holder.uploadProgress.setVisibility(View.VISIBLE);
                holder.uploadcancel.setVisibility(View.VISIBLE);

                Integer progress = 0;
                progress = fileFragment.getProgressForSelectiveUpload(strFileSrcPath);
                if (progress != null) {
                    holder.uploadProgress.setProgress(progress);
                } else {
                    holder.uploadProgress.setProgress(0);
                }
                if (!strFileSrcPath.equals("")) {
                    String extn = strFilename.substring(

                            strFilename.lastIndexOf(".") + 1, strFilename.length());
                    Utility.loadImage(myCon, new DrawableImageViewTarget(holder.imgbt), Uri.fromFile(new File(strFileSrcPath)), extn);
                }
            } else {

                if (!strFileSrcPath.equals("")) {
                    String extn = strFilename.substring(

                            strFilename.lastIndexOf(".") + 1, strFilename.length());
                    Utility.loadImage(myCon, new DrawableImageViewTarget(holder.imgbt), Uri.fromFile(new File(strFileSrcPath)), extn);
                }

                holder.waitingUpload.setVisibility(View.GONE);
                holder.uploadProgress.setVisibility(View.GONE);
                holder.uploadcancel.setVisibility(View.GONE);
                holder.filesizeView.setVisibility(View.VISIBLE);
                holder.lmdView.setVisibility(View.VISIBLE);
                holder.filesizeView.setText(Utility.getFileSizeForSettings(strFileSize));
                // A finished restore reported by this check takes precedence over the stored
                // status string and just shows the date.
                if (Utility.isStatusFinishedForRestore(myCon, trimmedFilename)) {
                    holder.lmdView.setTextColor(ContextCompat.getColor(myCon, R.color.filelisting_date_txt_color));
                    holder.lmdView.setText(strLMD);
                    holder.cancel.setVisibility(View.GONE);
                } else if (restoretStatus == null) {
                    holder.cancel.setVisibility(View.GONE);
                    holder.lmdView.setTextColor(ContextCompat.getColor(myCon, R.color.filelisting_date_txt_color));
                    holder.lmdView.setText(strLMD);
                } else if (restoretStatus.equals("finished")) {
                    holder.lmdView.setTextColor(ContextCompat.getColor(myCon, R.color.filelisting_date_txt_color));
                    holder.lmdView.setText(strLMD);
                    holder.cancel.setVisibility(View.GONE);
                    holder.restore.setVisibility(View.VISIBLE);
                } else if (restoretStatus.equals("notinqueue")) {
                    holder.lmdView.setTextColor(ContextCompat.getColor(myCon, R.color.filelisting_date_txt_color));
                    holder.lmdView.setText(strLMD);
                    holder.cancel.setVisibility(View.GONE);
                    holder.restore.setVisibility(View.VISIBLE);
                } else if (restoretStatus.equals("new") || restoretStatus.equalsIgnoreCase("fileinqueue")) {
                    holder.cancel.setVisibility(View.VISIBLE);
                    holder.restore.setVisibility(View.GONE);
                    if (Utility.isStatusStartedForRestore(myCon, trimmedFilename)) {
                        if (restoringprogress <= 100) {
                            holder.lmdView.setTextColor(Color.RED);
                            holder.lmdView.setText(restoringprogress + myCon.getResources().getString(R.string.downloaded));
                        } else {
                            holder.lmdView.setTextColor(ContextCompat.getColor(myCon, R.color.filelisting_date_txt_color));
                            holder.lmdView.setText(strLMD);
                        }

                    } else {
                        // Queued but not yet started: the date slot shows the downloading message
                        // in red.
                        holder.lmdView.setTextColor(Color.RED);
                        holder.lmdView.setText(R.string.MESG_FAV_DOWNLOADING);
                    }
                } else if (restoretStatus.equals("started")) {
                    // Same progress display as above. When the value is above 100, the buttons are
                    // left unchanged and only the date returns.
                    if (restoringprogress <= 100) {
                        holder.restore.setVisibility(View.GONE);
                        holder.cancel.setVisibility(View.VISIBLE);
                        holder.lmdView.setTextColor(Color.RED);
                        holder.lmdView.setText(restoringprogress + myCon.getResources().getString(R.string.downloaded));

                    } else {
                        holder.lmdView.setTextColor(ContextCompat.getColor(myCon, R.color.filelisting_date_txt_color));
                        holder.lmdView.setText(strLMD);

                    }

                } else {
                    // Any other status string is treated as idle and offers restore.
                    holder.restore.setVisibility(View.VISIBLE);
                    holder.cancel.setVisibility(View.GONE);
                    holder.lmdView.setTextColor(ContextCompat.getColor(myCon, R.color.filelisting_date_txt_color));
                    holder.lmdView.setText(strLMD);
                }

            }


            // The offline lookup uses the display name. For the current phone row, that is the
            // default phone name rather than the stored name.
            if (isInOffline.equalsIgnoreCase("1")) {
                String mstrDownloadStatusForOffline = ((FileListActivity) myCon).getDownloadStatusForOffline(myCon, strFilename, strReferenceFolder, "0");
                if (!mstrDownloadStatusForOffline.equalsIgnoreCase("FAILED")) {
                    holder.fav.setVisibility(View.VISIBLE);
                    holder.fav.setImageResource(R.drawable.offline_only);
                }
            }

            String extn = strFilename.substring(

                    strFilename.lastIndexOf(".") + 1, strFilename.length());
            // For rows marked "y", a server thumbnail request is built from the stored account
            // values. Null values become empty strings, and a stored private key is decrypted only
            // when it is non-empty.
            if (strIsValid.equalsIgnoreCase("y")) {
                String mstrServername = settings.getString("servername", "");
                String mstrUsername = settings.getString("username", "");
                String mstrPassword = settings.getString("password", "");
                String pvtEncryption = settings.getString("encpassword", "");
                strSyncEnabled = settings.getString("syncEnabled", "");

                if (pvtEncryption == null) {
                    pvtEncryption = "";
                }
                if (pvtEncryption != null && !pvtEncryption.equalsIgnoreCase(""))
                    pvtEncryption = Utility.getDecryptedPvtKey(myCon.getApplicationContext(), pvtEncryption);
                // The file version goes into the URL. It is kept in the strVersion field, which is
                // shared across binds.
                strVersion = Utility.getFileVersion(myCon, strFilename, strReferenceFolder, false);

                if (mstrUsername == null) {
                    mstrUsername = "";
                }
                if (mstrPassword == null) {
                    mstrPassword = "";
                }
                if (pvtEncryption == null) {
                    pvtEncryption = "";
                }

                String encURL = "";
                try {
                    // Reads the dedup flag again into a local that shadows the field, so this
                    // check sees the current preference value.
                    SharedPreferences settings = myCon.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
                    String isDedup = settings.getString("dedup", "no");
                    boolean isdedup_user = false;

                    if (isDedup.equalsIgnoreCase("yes")) {
                        isdedup_user = true;
                    }
                    // Dedup users send a converted path plus the row's server device id. Other
                    // users send the full path directly. Each value is URL-encoded as UTF-8.
                    if (isdedup_user) {
                        String trimmedPath = Utility.getFilePathforDedupUsers(trimmedFilename);
                        encURL = "https://" + mstrServername + "/sc/evs/getThumbnail?uid=" + URLEncoder.encode(mstrUsername, "UTF-8") + "&pwd=" + URLEncoder.encode(mstrPassword, "UTF-8")
                                + "&p=" + URLEncoder.encode(trimmedPath, "UTF-8") + "&thumbnail_type=T&version=" + strVersion + "&device_id=" + URLEncoder.encode(device_id_byserver, "UTF-8") + "&pvtkey=" + URLEncoder.encode(pvtEncryption, "UTF-8");
                    } else {
                        encURL = "https://" + mstrServername + "/sc/evs/getThumbnail?uid=" + URLEncoder.encode(mstrUsername, "UTF-8") + "&pwd=" + URLEncoder.encode(mstrPassword, "UTF-8")
                                + "&p=" + URLEncoder.encode(trimmedFilename, "UTF-8") + "&thumbnail_type=T&version=" + strVersion + "&pvtkey=" + URLEncoder.encode(pvtEncryption, "UTF-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // An encoding failure leaves an empty URL, which is still passed to the image
                    // loader.
                    encURL = "";
                }
                holder.imgbt.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // A local source file is preferred over the server thumbnail. It is loaded with
                // Glide, using the extension icon as a placeholder and a cross-fade.
                if (!strFileSrcPath.equals("")) {

                    Glide.with(myCon).load(Uri.fromFile(new File(strFileSrcPath)))
                            .placeholder(Utility.getDrawableID(extn))
                            .centerCrop()
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(holder.imgbt);

                } else {
                    // No local copy: the server thumbnail URL and the file size are passed to the
                    // shared loader.
                    Utility.loadImage(myCon, holder.imgbt, encURL, strFileSize);
                }


            } else {
                // Without a thumbnail, the extension icon is used.
                int drawableID = Utility.getDrawableID(extn);
                holder.imgbt.setImageResource(drawableID);
            }


        }

        // This pass runs after the status branches, so its visibility choices win. In non-edit
        // mode the check box is always hidden, and the upload or restore buttons are decided
        // again, for folders as well.
        if (mode == Constants.NON_EDIT_MODE) {
            holder.checkbox.setVisibility(View.GONE);

            if (strUploadStatus
                    .equalsIgnoreCase("new")) {
                holder.uploadProgress.setVisibility(View.GONE);
                holder.uploadcancel.setVisibility(View.VISIBLE);
                holder.waitingUpload.setVisibility(View.VISIBLE);
                holder.restore.setVisibility(View.GONE);
                holder.cancel.setVisibility(View.GONE);
            } else if (strUploadStatus
                    .equalsIgnoreCase("started")) {
                holder.uploadProgress.setVisibility(View.VISIBLE);
                holder.uploadcancel.setVisibility(View.VISIBLE);
                holder.waitingUpload.setVisibility(View.GONE);
                holder.restore.setVisibility(View.GONE);
                holder.cancel.setVisibility(View.GONE);

            } else {
                holder.uploadProgress.setVisibility(View.GONE);
                holder.uploadcancel.setVisibility(View.GONE);
                holder.waitingUpload.setVisibility(View.GONE);

                // Active restores ("new", "started", "fileinqueue") show cancel. A null,
                // "finished" or "notinqueue" status offers restore, unless the listing is a copy
                // or move target, and shows the date.
                if (restoretStatus != null && !(restoretStatus.equals("finished") || restoretStatus.equals("notinqueue"))) {
                    if (restoretStatus.equals("new") || restoretStatus.equals("started") || restoretStatus.equalsIgnoreCase("fileinqueue")) {
                        holder.restore.setVisibility(View.GONE);
                        holder.cancel.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (fromCopyOrMove.equalsIgnoreCase("copyOrMove")) {
                        holder.restore.setVisibility(View.GONE);
                    } else {
                        holder.restore.setVisibility(View.VISIBLE);
                    }

                    holder.cancel.setVisibility(View.GONE);
                    holder.lmdView.setText(strLMD);
                }

            }


        } else {
            // In edit mode, pending uploads and active restores hide the check box but still sync
            // its checked state from the selection map. That keeps a recycled holder from carrying
            // over the previous row's check.
            if (strUploadStatus
                    .equalsIgnoreCase("new")) {
                holder.uploadProgress.setVisibility(View.GONE);
                holder.uploadcancel.setVisibility(View.VISIBLE);
                holder.waitingUpload.setVisibility(View.VISIBLE);
                holder.restore.setVisibility(View.GONE);
                holder.cancel.setVisibility(View.GONE);
                holder.checkbox.setVisibility(View.GONE);

                if (checkBoxMap.containsKey(trimmedFilename)) {
                    holder.checkbox.setChecked(true);

                } else {
                    holder.checkbox.setChecked(false);
                }
            } else if (strUploadStatus
                    .equalsIgnoreCase("started")) {
                holder.uploadProgress.setVisibility(View.VISIBLE);
                holder.uploadcancel.setVisibility(View.VISIBLE);
                holder.waitingUpload.setVisibility(View.GONE);
                holder.restore.setVisibility(View.GONE);
                holder.cancel.setVisibility(View.GONE);
                holder.checkbox.setVisibility(View.GONE);

                if (checkBoxMap.containsKey(trimmedFilename)) {
                    holder.checkbox.setChecked(true);

                } else {
                    holder.checkbox.setChecked(false);
                }

            } else {
                holder.uploadProgress.setVisibility(View.GONE);
                holder.uploadcancel.setVisibility(View.GONE);
                holder.waitingUpload.setVisibility(View.GONE);

                /** Files queued for or being restored **/
                if (restoretStatus != null && !restoretStatus.equals("finished") && !restoretStatus.equals("notinqueue")) {
                    if (restoretStatus.equals("new") || restoretStatus.equals("started") || restoretStatus.equalsIgnoreCase("fileinqueue")) {
                        holder.checkbox.setVisibility(View.GONE);
                        holder.restore.setVisibility(View.GONE);
                        holder.cancel.setVisibility(View.VISIBLE);
                        if (checkBoxMap.containsKey(trimmedFilename)) {
                            holder.checkbox.setChecked(true);

                        } else {
                            holder.checkbox.setChecked(false);
                        }
                    }
                } else {
                    /** Displaying Checkbox for files, not for phone folder. */
                    if (strFilename.equalsIgnoreCase(myCon.getResources().getString(R.string.DEFAULT_PHONE_NAME))) {
                        holder.checkbox.setVisibility(View.GONE);
                    } else {
                        holder.checkbox.setVisibility(View.VISIBLE);
                    }


                    holder.restore.setVisibility(View.GONE);
                    holder.cancel.setVisibility(View.GONE);
                    if (checkBoxMap.containsKey(trimmedFilename)) {
                        holder.checkbox.setChecked(true);

                    } else {
                        holder.checkbox.setChecked(false);
                    }
                }
            }
        }


        // Runs after all the visibility changes so the row's long-click listener can fire.
        holder.mView.setLongClickable(true);

        // This runs last, so at the root a row named "Smart Docs" (any case) always gets its own
        // icon, whatever was chosen above.
        if (fileFragment.isRootPath()) {
            if (strFilename.equalsIgnoreCase("Smart Docs")) {
                holder.imgbt.setImageResource(R.drawable.smartdoc);
            }
        }

    }



    /**
     * Method to initialize devicelist in case it has not been set
     */
    private void setDeviceList() {
        // Fills the shared DeviceList from the "devicelist" preference JSON. It is called only
        // when that list is missing or empty.
        JSONObject contentJO = null;
        // An empty preference string makes the JSONObject constructor throw. The outer catch then
        // leaves the device list unset.
        String deviceString = settings.getString("devicelist", "");
        boolean isdedup_user = false;
        if (isDedup.equalsIgnoreCase("yes")) {
            isdedup_user = true;
        }
        try {
            // Dedup layout: an object "dedupDevices" with a "contents" array. Each entry must have
            // nick_name, os, uniqueId, device_id, server_root and bucket_ctime, or the JSON parser
            // throws before setDeviceList runs.
            if (isdedup_user == true) {
                contentJO = new JSONObject(deviceString);
                ArrayList<Hashtable<String, String>> deviceListTable = new ArrayList<Hashtable<String, String>>();
                if (contentJO.has("dedupDevices")) {
                    JSONObject deviceListJO = contentJO.getJSONObject("dedupDevices");
                    if (deviceListJO.has("contents")) {
                        JSONArray devicelistJA = deviceListJO.getJSONArray("contents");
                        for (int devicelistcount = 0; devicelistJA != null && devicelistcount < devicelistJA.length(); devicelistcount++) {
                            Hashtable<String, String> devicelistTable = new Hashtable<String, String>();
                            JSONObject deviceJO = devicelistJA.getJSONObject(devicelistcount);
                            String nickname = deviceJO.getString("nick_name");
                            String os = deviceJO.getString("os");
                            String uniqueId = deviceJO.getString("uniqueId");
                            String device_id = deviceJO.getString("device_id");
                            String server_root = deviceJO.getString("server_root");
                            String bucket_ctime = deviceJO.getString("bucket_ctime");

                            // The referencing folder is built as "/" + nickname + "_" + id + "/".
                            // For example, nickname "Tab" and id "42" give "/Tab_42/".
                            String reffolder = "/" + nickname + "_" + uniqueId + "/";
                            String backuptime = "";
                            String fbStatus = "";
                            // BackupTime is read for INSTAGRAM and FACEBOOK entries, but it and
                            // FBStatus are only put in the table for FACEBOOK ones.
                            if (os.equalsIgnoreCase("INSTAGRAM")) {
                                if (deviceJO.has("BackupTime")) {
                                    backuptime = deviceJO.getString("BackupTime");
                                }
                            }

                            if (os.equalsIgnoreCase("FACEBOOK")) {
                                if (deviceJO.has("BackupTime")) {
                                    backuptime = deviceJO.getString("BackupTime");
                                }
                            }
                            if (os.equalsIgnoreCase("FACEBOOK")) {
                                if (deviceJO.has("FBStatus")) {
                                    fbStatus = deviceJO.getString("FBStatus");
                                }
                            }

                            // Both "Name" and "Nickname" hold the nickname in the dedup layout.
                            devicelistTable.put("Name", nickname);
                            devicelistTable.put("Type", os);
                            devicelistTable.put("Nickname", nickname);
                            devicelistTable.put("ReferencingFolder", reffolder);
                            devicelistTable.put("Identifier", uniqueId);
                            devicelistTable.put("DeviceUniqueId", device_id);
                            devicelistTable.put("ServerRootId", server_root);
                            devicelistTable.put("BucketCreationTime", bucket_ctime);

                            if (os.equalsIgnoreCase("FACEBOOK")) {
                                //Add backuptime and fbStatus only when os is facebook
                                devicelistTable.put("BackupTime", backuptime);
                                devicelistTable.put("FBStatus", fbStatus);

                            }
                            deviceListTable.add(devicelistTable);
                        }
                        // The list is published only after the whole array parses. A failure on
                        // any entry leaves the shared list untouched.
                        DeviceList.setDeviceList(deviceListTable);
                    }
                }

            } else {
                // Non-dedup layout: an object "devices" whose members are device objects keyed by
                // arbitrary names. Each needs Name, Type, ReferencingFolder and Identifier.
                contentJO = new JSONObject(deviceString);
                ArrayList<Hashtable<String, String>> deviceListTable = new ArrayList<Hashtable<String, String>>();
                if (contentJO.has("devices")) {
                    JSONObject deviceListJO = contentJO.getJSONObject("devices");
                    JSONArray devicelistJA = deviceListJO.names();
                    for (int devicelistcount = 0; devicelistcount < devicelistJA.length(); devicelistcount++) {
                        Hashtable<String, String> devicelistTable = new Hashtable<String, String>();
                        JSONObject deviceJO = deviceListJO.getJSONObject(devicelistJA.getString(devicelistcount));
                        String name = deviceJO.getString("Name");
                        String type = deviceJO.getString("Type");

                        String nickname = "";
                        try {
                            if (deviceJO.has("Nickname")) {
                                nickname = deviceJO.getString("Nickname");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String reffolder = deviceJO.getString("ReferencingFolder");

                        //Take the device name from the referencing folder
                        int underscoreIndex = reffolder.lastIndexOf("_");
                        // The display name is taken from the referencing folder, between index 1
                        // and the last underscore. "/Tab_42/" has its last underscore at 4, which
                        // gives "Tab". With no underscore, or one only at index 0, the JSON Name
                        // is kept.
                        String server_deviceName = underscoreIndex > 0 ? reffolder.substring(1, underscoreIndex) : name;
                        if (!name.equalsIgnoreCase(server_deviceName)) {
                            name = server_deviceName;
                        }

                        String identifier = deviceJO.getString("Identifier");
                        String backuptime = "";
                        String fbStatus = "";
                        if (type.equalsIgnoreCase("INSTAGRAM")) {
                            if (deviceJO.has("BackupTime")) {
                                backuptime = deviceJO.getString("BackupTime");
                            }
                        }

                        if (type.equalsIgnoreCase("FACEBOOK")) {
                            if (deviceJO.has("BackupTime")) {
                                backuptime = deviceJO.getString("BackupTime");
                            }
                        }
                        if (type.equalsIgnoreCase("FACEBOOK")) {
                            if (deviceJO.has("FBStatus")) {
                                fbStatus = deviceJO.getString("FBStatus");
                            }
                        }

                        devicelistTable.put("Name", name);
                        devicelistTable.put("Type", type);
                        // Nickname is stored only when present and non-empty. A failure while
                        // reading it is caught locally and leaves it empty.
                        if (nickname != null && !nickname.equalsIgnoreCase("")) {
                            devicelistTable.put("Nickname", nickname);
                        }
                        devicelistTable.put("ReferencingFolder", reffolder);
                        devicelistTable.put("Identifier", identifier);
                        if (type.equalsIgnoreCase("FACEBOOK")) {
                            //Add backuptime and fbStatus only when os is facebook
                            devicelistTable.put("BackupTime", backuptime);
                            devicelistTable.put("FBStatus", fbStatus);

                        }
                        deviceListTable.add(devicelistTable);
                    }
                    DeviceList.setDeviceList(deviceListTable);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets the mode.
     *
     * @param mode           the mode for edit mode or not edit mode
     * @param fromCopyOrMove the from copy or move
     */
    public void setMode(final int mode, String fromCopyOrMove) {
        // Only stores the values. Rows take on the new mode and copy/move flag the next time they
        // are bound.
        this.mode = mode;
        this.fromCopyOrMove = fromCopyOrMove;
    }

    /**
     * Gets the mode.
     *
     * @return the mode of selection
     */
    public int getMode() {
        return mode;
    }

    /**
     * Stopdownload.
     *
     * @param position the position
     */
    private void stopdownload(int position) {
        // Resolves the full path at the given position and asks the activity to drop it from the
        // download list, passing the path's sync status.
        try {

            if (getCursor() == null ) {
                return;
            }
            // The result of moveToPosition is not checked. An IllegalStateException from a closed
            // cursor is caught and only logged.
            getCursor().moveToPosition(position);

            int columnIndex_filename = getCursor().getColumnIndex("filename");
            String strFilename = getCursor().getString(columnIndex_filename);

            int columnIndex_referFolder = getCursor().getColumnIndex("referencefolder");
            String strReferenceFolder = getCursor().getString(columnIndex_referFolder);
            String trimmedFilename = "/";

            if (strReferenceFolder.endsWith("/")) {
                trimmedFilename = strReferenceFolder + strFilename;
            } else {
                trimmedFilename = strReferenceFolder + "/" + strFilename;
            }
            String syncStatus = Utility.getSyncStatusForPath(myCon, trimmedFilename);

            if (myCon instanceof FileListActivity) {
                ((FileListActivity) myCon).removeFileFromDownloadList(trimmedFilename, syncStatus);

            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stopupload.
     *
     * @param position the position
     */
    private void stopupload(int position) {
        // Only acts when the cursor is present, can move to the position, and is still open. It
        // then asks the fragment to stop uploading the full path.
        if (getCursor() == null ) {
            return;
        }
        if (getCursor().moveToPosition(position)) {
            if (getCursor().isClosed()) {
                return;
            }

            int columnIndex_filename = getCursor().getColumnIndex("filename");
            String strFilename = getCursor().getString(columnIndex_filename);

            int columnIndex_referFolder = getCursor().getColumnIndex("referencefolder");
            String strReferenceFolder = getCursor().getString(columnIndex_referFolder);
            String trimmedFilename = "/";

            if (strReferenceFolder.endsWith("/")) {
                trimmedFilename = strReferenceFolder + strFilename;
            } else {
                trimmedFilename = strReferenceFolder + "/" + strFilename;
            }
            fileFragment.stopUploading(trimmedFilename, strFilename, strReferenceFolder);
        }
    }

    /**
     * Restorefile.
     *
     * @param position the position
     */
    private void restorefile(int position) {
        // Starts a restore for the row at the position through the activity. Offline devices get a
        // short toast instead.
        String strFilename;
        String strDeviceType;
        if (getCursor() == null) {
            return;
        }

        // Positions past the end are dropped. This happens when the cursor shrank after the tap's
        // layout position was taken.
        if (position >= getCursor().getCount()) {
            return;
        }

        if (getCursor() != null && !getCursor().isClosed()) {
            getCursor().moveToPosition(position);

            int columnIndex_filename = getCursor().getColumnIndex("filename");
            strFilename = getCursor().getString(columnIndex_filename);

            int columnIndex_devicetype = getCursor().getColumnIndex("devicetype");
            strDeviceType = getCursor().getString(columnIndex_devicetype);

            if (Utility.isOnline(myCon)) {
                if (myCon instanceof FileListActivity) {
                    // Checks the bounds again just before the activity call.
                    if (getCursor() != null && position < getCursor().getCount())
                        ((FileListActivity) myCon).callRestoreFiles(position, strFilename, strDeviceType);
                }
            } else {
                Toast.makeText(myCon,
                        Utility.getNoInternetErrorMessage(myCon), Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Onitem click listener.
     *
     * @param position the position
     * @param box      the box
     */
    private void onItemClickListener(int position, final CheckBox box) {
        // Reads every column the fragment needs for the tapped row and forwards them together with
        // that row's check box.
        String strFileType;
        String strFilename;
        String lastModifiedDate;
        String subFolder;
        String version;
        String strDeviceType;
        String device_id_byserver;
        String upload_status;

        if (getCursor() == null) {
            return;
        }
        // Drops taps whose position is past the end of the cursor or whose cursor has closed.
        if (position >= getCursor().getCount()) {
            return;
        }
        if (getCursor().isClosed()) {
            return;
        }

        getCursor().moveToPosition(position);

        int columnIndex_fileType = getCursor().getColumnIndex("filetype");
        strFileType = getCursor().getString(columnIndex_fileType);

        int columnIndex_filename = getCursor().getColumnIndex("filename");
        strFilename = getCursor().getString(columnIndex_filename);

        int columnIndex_lmd = getCursor().getColumnIndex("lastmodifieddate");
        lastModifiedDate = getCursor().getString(columnIndex_lmd);

        int columnIndex_isvalid = getCursor().getColumnIndex("hasthumbnail");
        // The "hasthumbnail" column value is what gets passed on as the subFolder argument.
        subFolder = getCursor().getString(columnIndex_isvalid);

        int columnIndex_version = getCursor().getColumnIndex("version");
        version = getCursor().getString(columnIndex_version);

        int columnIndex_devicetype = getCursor().getColumnIndex("devicetype");
        strDeviceType = getCursor().getString(columnIndex_devicetype);

        int columnIndex_dev_id_byserver = getCursor().getColumnIndex("device_id_byserver");
        device_id_byserver = getCursor().getString(columnIndex_dev_id_byserver);

        int columnIndex_upload_status = getCursor().getColumnIndex("uploadstatus");
        upload_status = getCursor().getString(columnIndex_upload_status);


        // In edit mode, in non-dedup accounts, taps on the current phone's android row are
        // ignored. This matches binding, which hides that row's check box. The device id compared
        // is whatever the last bind stored.
        if (mode == Constants.EDIT_MODE) {
            if (strFilename.contains(strDeviceid)) {
                if (isDedup.equalsIgnoreCase("no")) {
                    if (strDeviceType.equalsIgnoreCase("android")) {
                        if (strFilename.contains(strDeviceName)) {
                            return;
                        }
                    }
                }
            }
        }


        // The fragment decides what a tap means, such as opening, previewing or toggling
        // selection, so this adapter does not change the selection itself.
        if (fileFragment != null) {
            fileFragment.onListitemClicking(strFilename, strFileType, lastModifiedDate, subFolder, version, device_id_byserver, box, upload_status);
        }


    }

    /**
     * Same cursor checks and column reads as the click handler, without the edit-mode guard. The
     * device type is also forwarded to the fragment's long-click handler.
     */
    private void onItemLongClickListener(int position, final CheckBox box) {
        String strFileType;
        String strFilename;
        String lastModifiedDate;
        String subFolder;
        String version;
        String strDeviceType;
        String device_id_byserver;
        String upload_status;

        if (getCursor() == null ) {
            return;
        }
        if (position >= getCursor().getCount()) {
            return;
        }
        if (getCursor().isClosed()) {
            return;
        }

        getCursor().moveToPosition(position);

        int columnIndex_fileType = getCursor().getColumnIndex("filetype");
        strFileType = getCursor().getString(columnIndex_fileType);

        int columnIndex_filename = getCursor().getColumnIndex("filename");
        strFilename = getCursor().getString(columnIndex_filename);

        int columnIndex_lmd = getCursor().getColumnIndex("lastmodifieddate");
        lastModifiedDate = getCursor().getString(columnIndex_lmd);

        int columnIndex_isvalid = getCursor().getColumnIndex("hasthumbnail");
        subFolder = getCursor().getString(columnIndex_isvalid);

        int columnIndex_version = getCursor().getColumnIndex("version");
        version = getCursor().getString(columnIndex_version);

        int columnIndex_dev_id_byserver = getCursor().getColumnIndex("device_id_byserver");
        device_id_byserver = getCursor().getString(columnIndex_dev_id_byserver);

        int columnIndex_devicetype = getCursor().getColumnIndex("devicetype");
        strDeviceType = getCursor().getString(columnIndex_devicetype);

        int columnIndex_upload_status = getCursor().getColumnIndex("uploadstatus");
        upload_status = getCursor().getString(columnIndex_upload_status);

        if (fileFragment != null) {
            fileFragment.onListitemLongClicking(strFilename, strFileType, lastModifiedDate, subFolder, version, device_id_byserver, box, strDeviceType, upload_status);
        }
    }

    /**
     * Sets/Gets/Removes the hashmap which is used to check the edited items
     */
    public class EditModeHashmap {

        // Hashmap that contains selected items
        public HashMap<String, HashMap<String, String>> checkBoxMap1;
        /**
         * Counts puts and removes made with the flag set, not the keys themselves. Putting an
         * existing path again counts twice, and removing an absent path still decrements, so
         * callers must pair the calls.
         */
        int deviceFolderCount = 0;

        // When EditModeHashmap instance is constructed, checkBoxMap1 is
        // initialized to hold new data
        public EditModeHashmap() {
            checkBoxMap1 = new HashMap<String, HashMap<String, String>>();
        }

        // Whether the path is selected
        public boolean containsKey(String path) {
            // Binding uses this with the full path to restore each row's checked state.
            return checkBoxMap1.containsKey(path);
        }

        public HashMap<String, String> get(String path) {
            return this.checkBoxMap1.get(path);
        }

        // Get all the keys
        public Set<String> keySet() {
            return this.checkBoxMap1.keySet();
        }

        // Get hashmap size
        public int size() {
            return this.checkBoxMap1.size();
        }

        // Remove all the elements
        public void clear() {
            this.checkBoxMap1.clear();
            // Resets the device-folder counter together with the map so the two cannot drift apart
            // after a full clear.
            deviceFolderCount = 0;
        }

        // Add hashmap
        public void put(String path, HashMap<String, String> hmap, boolean isFromListing) {
            // A put on an existing path replaces its value map. The counter still changes whenever
            // the flag is true.
            this.checkBoxMap1.put(path, hmap);
            if (isFromListing) {
                deviceFolderCount++;
            }
        }

        // Remove single element
        public void remove(String path, boolean isFromListing) {
            this.checkBoxMap1.remove(path);
            if (isFromListing) {
                deviceFolderCount--;
            }
        }

        // Whether any selected item is a device folder
        public boolean doesContainDeviceFolder() {
            return deviceFolderCount > 0;
        }
    }

    /**
     * Caches the row's subviews once and routes taps by view id: download cancel, upload cancel
     * and restore get their own handlers, and anything else counts as a row click.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        View mView;
        ImageView imgbt, fav, cancel, restore, vdoBut, fb_Tick, uploadcancel;
        TextView filnameView, filesizeView, lmdView, waitingUpload;
        CheckBox checkbox;
        View bottomStroke;
        ViewGroup topLayout;
        ProgressBar progressbar, uploadProgress;
        View divider;

        public ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            imgbt = (ImageView) itemView.findViewById(R.id.id_listimage);
            filnameView = (TextView) itemView.findViewById(R.id.listdata);
            filesizeView = (TextView) itemView.findViewById(R.id.size);
            lmdView = (TextView) itemView.findViewById(R.id.lmd);
            fav = (ImageView) itemView.findViewById(R.id.id_fav);
            checkbox = (CheckBox) itemView.findViewById(R.id.id_checkBox);
            restore = (ImageView) itemView.findViewById(R.id.id_restore);
            cancel = (ImageView) itemView.findViewById(R.id.id_download_cancel);
            bottomStroke = itemView.findViewById(R.id.id_cel_strock);
            topLayout = (ViewGroup) itemView.findViewById(R.id.topLayout);
            vdoBut = (ImageView) itemView.findViewById(R.id.vdoIcon);
            progressbar = (ProgressBar) itemView.findViewById(R.id.progressBarFB);
            fb_Tick = (ImageView) itemView.findViewById(R.id.id_fb_done);
            uploadProgress = (ProgressBar) itemView.findViewById(R.id.upload_progress);
            waitingUpload = (TextView) itemView.findViewById(R.id.waitingUpload);
            uploadcancel = (ImageView) itemView.findViewById(R.id.id_upload_cancel);
            divider = itemView.findViewById(R.id.view_divider);

            // The spinner gets its own listener, which starts Facebook backup tracking instead of
            // a row action.
            progressbar.setOnClickListener(progressOnClick);
            cancel.setOnClickListener(this);
            uploadcancel.setOnClickListener(this);
            restore.setOnClickListener(this);

            getLayoutPosition();

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        /**
         * Each handler takes the holder's current layout position and moves the shared cursor
         * there, so the action applies to the row as currently displayed.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.id_download_cancel:
                    stopdownload(getLayoutPosition());
                    break;

                case R.id.id_upload_cancel:
                    stopupload(getLayoutPosition());
                    break;
                case R.id.id_restore:
                    restorefile(getLayoutPosition());
                    break;

                default:
                    onItemClickListener(getLayoutPosition(), checkbox);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            onItemLongClickListener(getLayoutPosition(), checkbox);
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
    }

    /**
     * Tapping the social-backup spinner starts a new Facebook tracker, on the thread-pool
     * executor, over all backups whose status is "started". It does this only when the context is
     * a FileListActivity.
     */
    private View.OnClickListener progressOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (myCon instanceof FileListActivity) {
                ArrayList<String> fb_IDs = Utility.getFb_idList_withstatus(myCon, "started");
                TrackFacebookBackup asynctask = new TrackFacebookBackup(myCon, fb_IDs);

                if (asynctask != null) {
                    asynctask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    if (asynctask.isComplete) {
                    }
                }

            }
        }
    };
}
