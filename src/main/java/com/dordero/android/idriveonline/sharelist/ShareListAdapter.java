package com.dordero.android.idriveonline.sharelist;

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
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

import common.AppPrefs;
import app.util.HttpDiskCache;
import common.AppUtils;
import app.util.UploadColumns;
import app.util.Md5Util;
import app.util.FacebookImportTask;

public class ShareListAdapter extends CursorAdapter
{
    Context context;
    private HttpDiskCache httpCache;
    LayoutInflater inflater;
    private int selectedPosition = -1;
    String deviceModel;
    String sharedRoot;
    String fileVersion;
    /**
     * VIEW_MODE_NORMAL hides checkboxes. Any other value shows them for rows without an active
     * transfer.
     */
    private int viewMode = UploadColumns.VIEW_MODE_NORMAL;
    boolean atRootFolder, initialized, isSharedView;
    final SharedPreferences prefs;
    public String filterText;
    public Selection selection;

    /**
     * isSharedView is unboxed at the end, so a null argument throws. sharedRoot and deviceModel
     * are captured once here.
     */
    public ShareListAdapter(Context context, Cursor cursor, HttpDiskCache httpCache, Boolean isSharedView)
    {
        super(context, cursor);
        this.filterText = "";
        this.initialized = false;
        this.atRootFolder = false;
        this.sharedRoot = "";
        this.deviceModel = "";
        this.httpCache = null;
        this.fileVersion = "";
        this.context = context;
        this.selection = new Selection();
        this.prefs = AppPrefs.getPreferences();
        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.sharedRoot = AppUtils.getPhoneState(context);
        this.deviceModel = Build.MODEL;
        this.httpCache = httpCache;
        this.initialized = true;
        this.isSharedView = isSharedView;
    }

    public int getViewMode()
    {
        return this.viewMode;
    }

    public void setViewMode(final int viewMode)
    {
        this.viewMode = viewMode;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor)
    {
    }

    /**
     * Exceptions from the base cursor swap are printed and not rethrown, so callers never see
     * them.
     */
    @Override
    public void changeCursor(final Cursor cursor)
    {
        try
        {
            super.changeCursor(cursor);
        }
        catch (final Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * All binding happens here because newView returns null and bindView does nothing. A fresh row
     * is inflated with no parent and its child views are cached in a ViewHolder tag.
     */
    @Override
    public View getView(final int n, View inflate, final ViewGroup viewGroup)
    {
        ViewHolder viewHolder;
        if (inflate == null)
        {
            inflate = this.inflater.inflate(R.layout.listitem, (ViewGroup) null);
            (viewHolder = new ViewHolder()).thumbnail = (ImageView)inflate.findViewById(R.id.id_listimage);
            viewHolder.title = (TextView)inflate.findViewById(R.id.listdata);
            viewHolder.sizeText = (TextView)inflate.findViewById(R.id.size);
            viewHolder.dateText = (TextView)inflate.findViewById(R.id.lmd);
            viewHolder.favIcon = (ImageView)inflate.findViewById(R.id.id_fav);
            viewHolder.checkBox = (CheckBox)inflate.findViewById(R.id.id_checkBox);
            viewHolder.restoreButton = (ImageView)inflate.findViewById(R.id.id_restore);
            viewHolder.cancelButton = (ImageView)inflate.findViewById(R.id.id_download_cancel);
            viewHolder.strokeView = inflate.findViewById(R.id.id_cel_strock);
            viewHolder.rowLayout = (ViewGroup)inflate.findViewById(R.id.topLayout);
            viewHolder.videoIcon = (ImageView)inflate.findViewById(R.id.vdoIcon);
            viewHolder.doneIcon = (ImageView)inflate.findViewById(R.id.id_fb_done);
            viewHolder.cancelButton.setOnClickListener(this.cancelClickListener);
            viewHolder.restoreButton.setOnClickListener(this.restoreClickListener);
            inflate.setTag((Object)viewHolder);
        } else
        {
            viewHolder = (ViewHolder)inflate.getTag();
            // Recycled row: cancel any pending image load on the thumbnail
            com.bumptech.glide.Glide.with(viewHolder.thumbnail.getContext()).clear(viewHolder.thumbnail);
        }
        // For a CursorAdapter, getItem(n) returns the shared cursor moved to row n. Values must be
        // read before anything else moves it.
        final Cursor cursor = (Cursor)this.getItem(n);
        // The columns dereferenced below (filetype, filename, hasthumbnail, referencefolder,
        // isdevice) must be non-null. devicetype and lastmodifieddate are defaulted to "" further
        // down.
        final String string = cursor.getString(cursor.getColumnIndex("filetype"));
        String string2 = cursor.getString(cursor.getColumnIndex("filename"));
        final String string3 = cursor.getString(cursor.getColumnIndex("contentlength"));
        String string4 = cursor.getString(cursor.getColumnIndex("lastmodifieddate"));
        final String string5 = cursor.getString(cursor.getColumnIndex("hasthumbnail"));
        final String string6 = cursor.getString(cursor.getColumnIndex("referencefolder"));
        String string7 = cursor.getString(cursor.getColumnIndex("devicetype"));
        // This field is overwritten on every bind. Only the thumbnail URL built later in this same
        // call reads it.
        this.fileVersion = cursor.getString(cursor.getColumnIndex("version"));
        final String string8 = cursor.getString(cursor.getColumnIndex("isdevice"));
        final String string9 = cursor.getString(cursor.getColumnIndex("refrencepathshare"));
        cursor.getColumnIndex("downloadfilestatus");
        final String string10 = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
        StringBuilder append;
        // Joins the parent folder and name with exactly one slash. Both "/a/" and "/a" with
        // "b.txt" give "/a/b.txt". The folder column must be non-null.
        if (string6.endsWith("/"))
        {
            append = new StringBuilder();
            append.append(string6);
            append.append(string2);
        } else
        {
            append = new StringBuilder();
            append.append(string6);
            append.append("/");
            append.append(string2);
        }
        final String string11 = append.toString();
        String s2;
        // The last key picks the shared ("2") or normal ("1") transfer table. A null result means
        // the file has no transfer record.
        if (this.isSharedView)
        {
            s2 = AppUtils.getDbValueByKeys(this.context, string6, string2, string9, "2");
        } else
        {
            s2 = AppUtils.getDbValueByKeys(this.context, string6, string2, string9, "1");
        }
        if (string4 == null)
        {
            string4 = "";
        }
        // Mode 0 is Context.MODE_PRIVATE.
        final SharedPreferences sharedPreferences = this.context.getSharedPreferences(AppUtils.getPrefsName(this.context), 0);
        final Locale englishLocale = new Locale("en");
        final SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", englishLocale);
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", englishLocale);
        // With no stored preference the default is MM/DD/YYYY. Any unrecognised value falls back
        // to day-first like DD/MM/YYYY. The English locale keeps the digits and parsing
        // independent of the device language.
        final String string12 = sharedPreferences.getString("DateFormat", "MM/DD/YYYY");
        SimpleDateFormat date2;
        if (string12 != null && !string12.equalsIgnoreCase("DD/MM/YYYY"))
        {
            if (string12.equalsIgnoreCase("MM/DD/YYYY"))
            {
                date2 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", englishLocale);
            } else if (string12.equalsIgnoreCase("YYYY/MM/DD"))
            {
                date2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", englishLocale);
            } else
            {
                date2 = date;
            }
        } else
        {
            date2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", englishLocale);
        }
        // Only files get their date reformatted. The stored value is parsed as yyyy/MM/dd
        // HH:mm:ss, and if parsing fails the raw text is shown unchanged.
        if (!string.equals("0"))
        {
            Date parse = null;
            try
            {
                parse = simpleDateFormat.parse(string4);
            }
            catch (final Exception ex)
            {
                ex.printStackTrace();
            }
            if (parse != null)
            {
                string4 = date2.format(parse);
            }
        }
        if (string7 == null)
        {
            string7 = "";
        }
        if (string2.indexOf(this.sharedRoot) != -1)
        {
            string2.indexOf(this.deviceModel);
        }
        inflate.setContentDescription((CharSequence)string11);
        // Rows are recycled, so every view that a branch below may show is reset first. Here 8 is
        // View.GONE and 0 is View.VISIBLE. The checkbox and restore button are only settled at the
        // end of the method.
        viewHolder.rowLayout.setBackgroundResource(R.color.white);
        viewHolder.strokeView.setVisibility(View.GONE);
        // The cancel listener reads the full path from this tag to remove the download.
        viewHolder.cancelButton.setTag((Object)string11);
        // The restore listener parses this position back with Integer.parseInt and re-reads the
        // row from the cursor.
        viewHolder.restoreButton.setTag((Object)("" + n));
        viewHolder.favIcon.setVisibility(View.GONE);
        viewHolder.thumbnail.setVisibility(View.VISIBLE);
        viewHolder.sizeText.setVisibility(View.GONE);
        viewHolder.dateText.setVisibility(View.GONE);
        viewHolder.doneIcon.setVisibility(View.GONE);
        if (string.equalsIgnoreCase("0"))
        {
            // The backup row has its own background. The divider stroke only shows when the list
            // has more than one row.
            if (string2.equals("My Device Backup"))
            {
                viewHolder.thumbnail.setImageResource(R.drawable.android_ft);
                if (string7.equals("folder"))
                {
                    viewHolder.thumbnail.setImageResource(R.drawable.folder_ft);
                }
                viewHolder.rowLayout.setBackgroundResource(R.drawable.myphonebackup_bg);
                if (this.getCount() > 1)
                {
                    viewHolder.strokeView.setVisibility(View.VISIBLE);
                }
            } else
            {
                String findIdentifier = "";
                // isdevice "1" rows display the device nickname. The dedup setting decides which
                // device list is searched.
                if (string8.equals("1"))
                {
                    ArrayList<Hashtable<String, String>> list;
                    if (AppUtils.getDedupSetting(this.context).equalsIgnoreCase("yes"))
                    {
                        // The identifier is looked up from the raw name before string2 is replaced
                        // by the nickname. Swapping these two steps would search with the display
                        // name.
                        final String identifier = AppUtils.findIdentifier(string2, DeviceList.getDevices(this.context));
                        list = DeviceList.getDevices(this.context);
                        findIdentifier = identifier;
                    } else
                    {
                        findIdentifier = AppUtils.findIdentifier(string2, DeviceList.getAltDevices());
                        list = DeviceList.getAltDevices();
                    }
                    string2 = AppUtils.findNicknameOrName(string2, list);
                }
                if (string7.equalsIgnoreCase("android"))
                {
                    viewHolder.thumbnail.setImageResource(R.drawable.android_ft);
                } else if (string7.equalsIgnoreCase("iphone"))
                {
                    viewHolder.thumbnail.setImageResource(R.drawable.iphone_ft);
                } else if (string7.equalsIgnoreCase("ipad"))
                {
                    viewHolder.thumbnail.setImageResource(R.drawable.ipad_ft);
                } else if (string7.equalsIgnoreCase("ipod touch"))
                {
                    viewHolder.thumbnail.setImageResource(R.drawable.iphone_ft);
                } else if (string7.equalsIgnoreCase("WindowsPhone"))
                {
                    viewHolder.thumbnail.setImageResource(R.drawable.windows_ft);
                } else if (!string7.equalsIgnoreCase("Photos-android") && !string7.equalsIgnoreCase("Photos-IOS"))
                {
                    if (string7.equalsIgnoreCase("INSTAGRAM"))
                    {
                        viewHolder.thumbnail.setImageResource(R.drawable.instagram_ft);
                    } else if (string7.equalsIgnoreCase("FACEBOOK") || string7.contains("FACEBOOK"))
                    {
                        viewHolder.thumbnail.setImageResource(R.drawable.facebook_icon);
                        // The Facebook import state is kept in preferences under the device
                        // identifier. Only "completed" shows the done icon.
                        if (AppUtils.getPreferenceString(this.context, findIdentifier).equalsIgnoreCase("started"))
                        {
                            final ArrayList<String> findFacebookIdsByType = AppUtils.findFacebookIdsByType(this.context, "started");
                            new FacebookImportTask(this.context, findFacebookIdsByType);
                        } else if (AppUtils.getPreferenceString(this.context, findIdentifier).equalsIgnoreCase("completed"))
                        {
                            viewHolder.doneIcon.setVisibility(View.VISIBLE);
                        } else if (AppUtils.getPreferenceString(this.context, findIdentifier).equalsIgnoreCase("incomplete"))
                        {
                            viewHolder.doneIcon.setVisibility(View.GONE);
                        } else
                        {
                            viewHolder.doneIcon.setVisibility(View.GONE);
                        }
                    } else if (!string7.equalsIgnoreCase("") && string7.equalsIgnoreCase("folder"))
                    {
                        viewHolder.thumbnail.setImageResource(R.drawable.folder_ft);
                    } else
                    {
                        viewHolder.thumbnail.setImageResource(R.drawable.folder_ft);
                    }
                } else
                {
                    viewHolder.thumbnail.setImageResource(R.drawable.idrive_photos_ft);
                }
                // atRootFolder is one field shared by every row, so it holds the value from the
                // most recently bound row. It starts from the stored entry for the parent folder
                // and may be overridden by the device rules below.
                this.atRootFolder = AppUtils.hasStoredEntry(this.context, string6);
                if (string10 == null || string10.isEmpty())
                {
                    if (DeviceList.getAltDevices() != null)
                    {
                        if (string6.equals("/"))
                        {
                            this.atRootFolder = false;
                        } else
                        {
                            // Drops the last character, expecting string6 to end in "/". For
                            // "/x/dev1/" the last segment checked is "dev1". An empty string6
                            // would throw here, and "/" is handled just above.
                            final String substring = string6.substring(0, string6.length() - 1);
                            if (substring.substring(substring.lastIndexOf("/") + 1).contains(AppUtils.findIdentifier(string6, DeviceList.getAltDevices())))
                            {
                                this.atRootFolder = true;
                            } else
                            {
                                this.atRootFolder = false;
                            }
                        }
                    } else
                    {
                        this.atRootFolder = false;
                    }
                } else if (DeviceList.getDevices(this.context) != null)
                {
                    // Rows with a server device id follow the root rule only when the device list
                    // exists, and the shared view inverts it. A parent of "/" counts as root in
                    // the normal view and as non-root in the shared view.
                    if (this.isSharedView)
                    {
                        this.atRootFolder = !string6.equals("/");
                    } else
                    {
                        this.atRootFolder = string6.equals("/");
                    }
                }
                // Well-known category names get their own icons only at a device root. Other names
                // keep the icon chosen above, or the folder icon when dedup is on.
                if (this.atRootFolder)
                {
                    if (string2.equals("Contacts"))
                    {
                        viewHolder.thumbnail.setImageResource(R.drawable.contacticon_ft);
                    } else if (string2.equals("Photos"))
                    {
                        viewHolder.thumbnail.setImageResource(R.drawable.photosicon_ft);
                    } else if (string2.equals("Videos"))
                    {
                        viewHolder.thumbnail.setImageResource(R.drawable.vedioicon_ft);
                    } else if (string2.equals("Calendar"))
                    {
                        viewHolder.thumbnail.setImageResource(R.drawable.calendaricon_ft);
                    } else if (string2.equals("Call Logs"))
                    {
                        viewHolder.thumbnail.setImageResource(R.drawable.calllogs_ft);
                    } else if (string2.equals("SMS"))
                    {
                        viewHolder.thumbnail.setImageResource(R.drawable.sms_ft);
                    } else if (string2.equals("Apps"))
                    {
                        viewHolder.thumbnail.setImageResource(R.drawable.app_ft);
                    } else if (string2.equals("Other Files"))
                    {
                        viewHolder.thumbnail.setImageResource(R.drawable.sd_ft);
                    } else if (string2.equals("Music"))
                    {
                        viewHolder.thumbnail.setImageResource(R.drawable.musicset_ft);
                    } else if (AppUtils.getDedupSetting(this.context).equalsIgnoreCase("yes"))
                    {
                        viewHolder.thumbnail.setImageResource(R.drawable.folder_ft);
                    }
                }
            }
        } else
        {
            // The extension is the text after the last dot. "a.tar.gz" gives "gz". A name with no
            // dot yields the whole name, because lastIndexOf returns -1 and -1 + 1 = 0.
            final String substring2 = string2.substring(string2.lastIndexOf(".") + 1);
            viewHolder.thumbnail.setImageResource(AppUtils.getFileIconResource(substring2));
        }
        viewHolder.title.setText((CharSequence)string2);
        if (string.equals("0"))
        {
            viewHolder.favIcon.setVisibility(View.GONE);
            if (viewHolder.videoIcon.getVisibility() == 0)
            {
                viewHolder.videoIcon.setVisibility(View.GONE);
            }
        } else
        {
            // The video badge only applies to filetype "1". Folders hide it above.
            if (AppUtils.isVideoFile(string2) && string.equals("1"))
            {
                viewHolder.videoIcon.setVisibility(View.VISIBLE);
            } else
            {
                viewHolder.videoIcon.setVisibility(View.GONE);
            }
            viewHolder.sizeText.setVisibility(View.VISIBLE);
            viewHolder.dateText.setVisibility(View.VISIBLE);
            viewHolder.sizeText.setText((CharSequence)AppUtils.formatByteSize(string3));
            // Status precedence is a finished local download, then no record, then the terminal
            // statuses, then the active ones.
            if (AppUtils.isDownloadFinished(this.context, string11))
            {
                viewHolder.dateText.setTextColor(ContextCompat.getColor(this.context, R.color.filelisting_date_txt_color));
                viewHolder.dateText.setText((CharSequence)string4);
                viewHolder.cancelButton.setVisibility(View.GONE);
            } else if (s2 == null)
            {
                viewHolder.cancelButton.setVisibility(View.GONE);
                viewHolder.dateText.setTextColor(ContextCompat.getColor(this.context, R.color.filelisting_date_txt_color));
                viewHolder.dateText.setText((CharSequence)string4);
            } else if (!s2.equals("finished") && !s2.equals("notinqueue"))
            {
                if (!s2.equals("new") && !s2.equalsIgnoreCase("fileinqueue"))
                {
                    if (s2.equals("started"))
                    {
                        viewHolder.restoreButton.setVisibility(View.GONE);
                        viewHolder.cancelButton.setVisibility(View.VISIBLE);
                        // -65536 is 0xFFFF0000, opaque red, and marks an active download.
                        viewHolder.dateText.setTextColor(-65536);
                    } else
                    {
                        viewHolder.restoreButton.setVisibility(View.VISIBLE);
                        viewHolder.cancelButton.setVisibility(View.GONE);
                        viewHolder.dateText.setTextColor(ContextCompat.getColor(this.context, R.color.filelisting_date_txt_color));
                        viewHolder.dateText.setText((CharSequence)string4);
                    }
                } else
                {
                    viewHolder.cancelButton.setVisibility(View.VISIBLE);
                    viewHolder.restoreButton.setVisibility(View.GONE);
                    if (s2.equals("started"))
                    {
                        viewHolder.dateText.setTextColor(-65536);
                    } else
                    {
                        viewHolder.dateText.setTextColor(-65536);
                        viewHolder.dateText.setText(R.string.MESG_FAV_DOWNLOADING);
                    }
                }
            } else
            {
                viewHolder.dateText.setTextColor(ContextCompat.getColor(this.context, R.color.filelisting_date_txt_color));
                viewHolder.dateText.setText((CharSequence)string4);
                viewHolder.cancelButton.setVisibility(View.GONE);
                viewHolder.restoreButton.setVisibility(View.VISIBLE);
            }
            final String substring3 = string2.substring(string2.lastIndexOf(".") + 1);
            if (string5.equalsIgnoreCase("y"))
            {
                final String dedupSetting = AppUtils.getDedupSetting(this.context);
                Md5Util.md5(string6 + string2 + string4);
                // Build the thumbnail URL; an empty URL is used when encoding fails
                String string26;
                try
                {
                    if (this.isSharedView)
                    {
                        final String s3 = this.prefs.getString("servername", "");
                        final String string13 = this.prefs.getString("idrive_sync_server_address", "");
                        final String string14 = this.prefs.getString("shareevsserver", "");
                        final String string15 = this.prefs.getString("encpassword", "");
                        // When the share server and the sync server are the same, the sync account
                        // credentials are sent and the full path is used.
                        if (string14.equalsIgnoreCase(string13))
                        {
                            final String string16 = this.prefs.getString("idrivesync_username", "");
                            final String string17 = this.prefs.getString("idrivesync_password", "");
                            final StringBuilder sb = new StringBuilder();
                            sb.append("https://");
                            sb.append(string14);
                            sb.append("/sc/evs/getThumbnail");
                            sb.append("?uid=");
                            sb.append(URLEncoder.encode(string16, "UTF-8"));
                            sb.append("&pwd=");
                            sb.append(URLEncoder.encode(string17, "UTF-8"));
                            sb.append("&p=");
                            sb.append(URLEncoder.encode(string11, "UTF-8"));
                            sb.append("&thumbnail_type=T&version=");
                            sb.append(this.fileVersion);
                            sb.append("&pvtkey=");
                            sb.append(URLEncoder.encode(string15, "UTF-8"));
                            string26 = sb.toString();
                        } else
                        {
                            final String string19 = this.prefs.getString("username", "");
                            final String string20 = this.prefs.getString("password", "");
                            // With dedup on, the request uses the path suffix and adds the row's
                            // server device id.
                            if (dedupSetting.equalsIgnoreCase("yes"))
                            {
                                final String pathSuffix = AppUtils.getPathSuffix(string11);
                                final String string21 = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
                                final StringBuilder append2 = new StringBuilder();
                                append2.append("https://");
                                append2.append(s3);
                                append2.append("/sc/evs/getThumbnail");
                                append2.append("?uid=");
                                append2.append(URLEncoder.encode(string19, "UTF-8"));
                                append2.append("&pwd=");
                                append2.append(URLEncoder.encode(string20, "UTF-8"));
                                append2.append("&p=");
                                append2.append(URLEncoder.encode(pathSuffix, "UTF-8"));
                                append2.append("&thumbnail_type=T&version=");
                                append2.append(this.fileVersion);
                                append2.append("&pvtkey=");
                                append2.append(URLEncoder.encode(string15, "UTF-8"));
                                if (string21 != null)
                                {
                                    append2.append("&device_id=");
                                    append2.append(URLEncoder.encode(string21, "UTF-8"));
                                }
                                string26 = append2.toString();
                            } else
                            {
                                final StringBuilder sb2 = new StringBuilder();
                                sb2.append("https://");
                                sb2.append(s3);
                                sb2.append("/sc/evs/getThumbnail");
                                sb2.append("?uid=");
                                sb2.append(URLEncoder.encode(string19, "UTF-8"));
                                sb2.append("&pwd=");
                                sb2.append(URLEncoder.encode(string20, "UTF-8"));
                                sb2.append("&p=");
                                sb2.append(URLEncoder.encode(string11, "UTF-8"));
                                sb2.append("&thumbnail_type=T&version=");
                                sb2.append(this.fileVersion);
                                sb2.append("&pvtkey=");
                                sb2.append(URLEncoder.encode(string15, "UTF-8"));
                                string26 = sb2.toString();
                            }
                        }
                    } else
                    {
                        final String string25 = this.prefs.getString("shareevsserver", "");
                        final String string27 = this.prefs.getString("encpassword", "");
                        final String string28 = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
                        // The non-shared view sends no uid or pwd. device_id is added only when
                        // the row has a non-empty one.
                        if (string28 != null && !string28.isEmpty())
                        {
                            AppUtils.getPathSuffix(string11);
                            final StringBuilder sb3 = new StringBuilder();
                            sb3.append("https://");
                            sb3.append(string25);
                            sb3.append("/sc/evs/getThumbnail");
                            sb3.append("?p=");
                            sb3.append(URLEncoder.encode(string11, "UTF-8"));
                            sb3.append("&thumbnail_type=T&version=");
                            sb3.append(this.fileVersion);
                            sb3.append("&pvtkey=");
                            sb3.append(URLEncoder.encode(string27, "UTF-8"));
                            sb3.append("&device_id=");
                            sb3.append(URLEncoder.encode(string28, "UTF-8"));
                            string26 = sb3.toString();
                        } else
                        {
                            final StringBuilder sb4 = new StringBuilder();
                            sb4.append("https://");
                            sb4.append(string25);
                            sb4.append("/sc/evs/getThumbnail");
                            sb4.append("?p=");
                            sb4.append(URLEncoder.encode(string11, "UTF-8"));
                            sb4.append("&thumbnail_type=T&version=");
                            sb4.append(this.fileVersion);
                            sb4.append("&pvtkey=");
                            sb4.append(URLEncoder.encode(string27, "UTF-8"));
                            string26 = sb4.toString();
                        }
                    }
                }
                catch (UnsupportedEncodingException unsupportedEncodingException)
                {
                    unsupportedEncodingException.printStackTrace();
                    string26 = "";
                }
                // string3, the content length, is passed along with the URL. An empty URL reaches
                // this call when encoding fails.
                AppUtils.loadThumbnailWithFallback(this.context, viewHolder.thumbnail, string26, string3);
            } else
            {
                viewHolder.thumbnail.setImageResource(AppUtils.getFileIconResource(substring3));
            }
        }
        // In normal mode the checkbox is always hidden. Active statuses ("new", "started",
        // "fileinqueue") show only cancel. Other non-empty statuses return early and keep the
        // buttons set in the status block above.
        if (this.viewMode == UploadColumns.VIEW_MODE_NORMAL)
        {
            if (s2 != null && !s2.equals("") && !s2.equals("finished") && !s2.equals("notinqueue") && !s2.equals("notinqueue"))
            {
                if (!s2.equals("new") && !s2.equals("started") && !s2.equalsIgnoreCase("fileinqueue"))
                {
                    viewHolder.checkBox.setVisibility(View.GONE);
                    return inflate;
                }
                viewHolder.checkBox.setVisibility(View.GONE);
                viewHolder.restoreButton.setVisibility(View.GONE);
                viewHolder.cancelButton.setVisibility(View.VISIBLE);
                return inflate;
            }
            viewHolder.checkBox.setVisibility(View.GONE);
            viewHolder.restoreButton.setVisibility(View.VISIBLE);
            viewHolder.cancelButton.setVisibility(View.GONE);
            // Restores the formatted date for rows without an active transfer.
            viewHolder.dateText.setText((CharSequence)string4);
            return inflate;
        }
        boolean checked;
        // In any other view mode, rows with no active transfer show the checkbox instead of
        // restore. The tick comes from the selection, keyed by the full path built above.
        if (s2 != null && !s2.isEmpty() && !s2.equals("finished") && !s2.equals("notinqueue"))
        {
            if (!s2.equals("new") && !s2.equals("started") && !s2.equalsIgnoreCase("fileinqueue"))
            {
                viewHolder.checkBox.setVisibility(View.GONE);
                viewHolder.checkBox.setChecked(this.selection.isSelected(string11));
                return inflate;
            }
            viewHolder.checkBox.setVisibility(View.GONE);
            viewHolder.restoreButton.setVisibility(View.GONE);
            viewHolder.cancelButton.setVisibility(View.VISIBLE);
            // The checkbox is hidden here, but its checked state is still synced so a recycled row
            // never shows a stale tick.
            checked = (this.selection.isSelected(string11));
            viewHolder.checkBox.setChecked(checked);
            return inflate;
        } else
        {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.restoreButton.setVisibility(View.GONE);
            viewHolder.cancelButton.setVisibility(View.GONE);
            checked = (this.selection.isSelected(string11));
            viewHolder.checkBox.setChecked(checked);
            return inflate;
        }
    }


    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup viewGroup) {
        return null;
    }


    private static class ViewHolder
    {
        ImageView cancelButton, restoreButton, favIcon, videoIcon, doneIcon;
        CheckBox checkBox;
        ImageView thumbnail;
        ViewGroup rowLayout;
        TextView dateText;
        TextView sizeText;
        View strokeView;
        TextView title;
    }

    /**
     * Selected rows are keyed by full path, each mapped to its detail map. A key is selected
     * exactly when it is present.
     */
    public class Selection
    {
        int count;
        public HashMap<String, HashMap<String, String>> items;

        public Selection()
        {
            this.items = new HashMap<String, HashMap<String, String>>();
            this.count = 0;
        }

        /**
         * Adding an existing key replaces its map. count rises only when the flag is true, even
         * for a duplicate key, so count can differ from size().
         */
        public void add(final String s, final HashMap<String, String> hashMap, final boolean b)
        {
            this.items.put(s, hashMap);
            if (b)
            {
                ++this.count;
            }
        }

        public void clear()
        {
            this.items.clear();
            this.count = 0;
        }

        public HashMap<String, String> getEntry(final String s)
        {
            return this.items.get(s);
        }

        public boolean isSelected(final String s)
        {
            return this.items.containsKey(s);
        }

        public Set<String> keys()
        {
            return this.items.keySet();
        }

        /**
         * count falls whenever the flag is true, even if the key was absent.
         */
        public void remove(final String s, final boolean b)
        {
            this.items.remove(s);
            if (b)
            {
                --this.count;
            }
        }

        /**
         * Returns the number of distinct keys, not count.
         */
        public int size()
        {
            return this.items.size();
        }

        // The same operations under the names ShareFileListFragment calls.
        public void addItem(final String s, final HashMap<String, String> hashMap, final boolean b)
        {
            add(s, hashMap, b);
        }

        public void removeItem(final String s, final boolean b)
        {
            remove(s, b);
        }

        public HashMap<String, String> getItem(final String s)
        {
            return getEntry(s);
        }

        public Set<String> getKeys()
        {
            return keys();
        }

        public int getSelectedCount()
        {
            return size();
        }
    }

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the full path set in getView. Nothing happens unless the context is a
            // ShareListActivity.
            String uri = v.getTag().toString();
            if(context instanceof ShareListActivity) {
                ((ShareListActivity) context).removeFromDownloads(uri);
            }

        }
    };

    private View.OnClickListener restoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = Integer.parseInt(v.getTag().toString());

            // getItem moves the shared cursor to the clicked row before its columns are read.
            Cursor c = (Cursor) getItem(pos);
            String fileName = c.getString(c.getColumnIndex("filename"));
            String deviceType = c.getString(c.getColumnIndex("devicetype"));
            if (context instanceof ShareListActivity) {
                // The request is only forwarded when the network is connected. Otherwise a short
                // toast is shown. atRootFolder is the adapter field, not a per-row value.
                if (AppUtils.isNetworkConnected(context)) {
                    ((ShareListActivity) context).requestPermissionsForItem(pos, fileName, deviceType, atRootFolder);
                } else {
                    Toast.makeText(context, AppUtils.getNoInternetMessage(context),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
}
