/*
 * Builds the rows of a file and device browser from a database cursor, doing all of the work in
 * getView rather than through CursorAdapter's newView and bindView pair. For each row, getView
 * reads the cursor columns and joins the parent folder and file name into a full path. It then
 * looks up a transfer status, formats the date by a stored preference, and picks an icon from the
 * device type, a known folder name, the file extension or a remote thumbnail URL. Last, it decides
 * whether the cancel button, the restore button or the checkbox is shown, from the view mode and
 * that status. The inner Selection map holds checked entries keyed by full path, and getView reads
 * it to tick each checkbox. The two click listeners read back tags that getView wrote on the
 * buttons and pass the work to the hosting ShareListActivity, while atRootFolder and fileVersion
 * are rewritten on every row drawn.
 */
package com.dordero.android.idriveonline.sharelist;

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
    /**
     * Overwritten from the version column on every getView call, then appended to that same row's
     * thumbnail URL.
     */
    String fileVersion;
    /**
     * VIEW_MODE_NORMAL keeps every checkbox hidden. Any other value shows the checkbox on rows
     * that have no active transfer status.
     */
    private int viewMode = UploadColumns.VIEW_MODE_NORMAL;
    /**
     * atRootFolder is recomputed only for folder or device rows other than "My Device Backup".
     * Other rows leave the value from an earlier row, and restoreClickListener passes whatever
     * value is current.
     */
    boolean atRootFolder, initialized, isSharedView;
    /**
     * Source of the server names and credentials used to build thumbnail URLs.
     */
    final SharedPreferences prefs;
    public String filterText;
    /**
     * Entries are keyed by the full path that getView builds, so a checkbox is ticked when
     * isSelected finds that path.
     */
    public Selection selection;

    /**
     * Every field is first set to a default and then overwritten from the arguments or the device.
     * isSharedView is a Boolean that is unboxed into a boolean field, so passing null throws
     * NullPointerException at the last assignment. The flag decides which status key, which
     * thumbnail URL form and which root-folder test getView uses.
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

    /**
     * Only stores the mode. No refresh is triggered here, so rows show the new mode the next time
     * getView runs for them.
     */
    public void setViewMode(final int viewMode)
    {
        this.viewMode = viewMode;
    }

    /**
     * Left empty because getView is overridden and fills each row itself. CursorAdapter only calls
     * newView and bindView from its own getView, and that method is replaced here.
     */
    @Override
    public void bindView(final View view, final Context context, final Cursor cursor)
    {
    }

    /**
     * CursorAdapter.changeCursor also closes the previous cursor. Any exception it throws is
     * printed and swallowed, so the caller carries on with whatever state the superclass reached.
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
     * A row view is inflated once for each recycled slot, and its child views are cached in a
     * ViewHolder kept in the row's tag. Every later step reads the row's data from the cursor and
     * resets or sets each child view, because a recycled row still shows the previous row's state.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        ViewHolder viewHolder;
        if (convertView == null)
        {
            convertView = this.inflater.inflate(R.layout.listitem, null);
            viewHolder = new ViewHolder();
            viewHolder.thumbnail = (ImageView)convertView.findViewById(R.id.id_listimage);
            viewHolder.title = (TextView)convertView.findViewById(R.id.listdata);
            viewHolder.sizeText = (TextView)convertView.findViewById(R.id.size);
            viewHolder.dateText = (TextView)convertView.findViewById(R.id.lmd);
            viewHolder.favIcon = (ImageView)convertView.findViewById(R.id.id_fav);
            viewHolder.checkBox = (CheckBox)convertView.findViewById(R.id.id_checkBox);
            viewHolder.restoreButton = (ImageView)convertView.findViewById(R.id.id_restore);
            viewHolder.cancelButton = (ImageView)convertView.findViewById(R.id.id_download_cancel);
            viewHolder.strokeView = convertView.findViewById(R.id.id_cel_strock);
            viewHolder.rowLayout = (ViewGroup)convertView.findViewById(R.id.topLayout);
            viewHolder.videoIcon = (ImageView)convertView.findViewById(R.id.vdoIcon);
            viewHolder.doneIcon = (ImageView)convertView.findViewById(R.id.id_fb_done);
            // The listeners are attached only when a row is inflated. They find the row they act
            // on through the button tags, which are rewritten on every call.
            viewHolder.cancelButton.setOnClickListener(this.cancelClickListener);
            viewHolder.restoreButton.setOnClickListener(this.restoreClickListener);
            convertView.setTag(viewHolder);
        } else
        {
            viewHolder = (ViewHolder)convertView.getTag();
            // Recycled row: cancel any pending image load on the thumbnail
            com.bumptech.glide.Glide.with(viewHolder.thumbnail.getContext()).clear(viewHolder.thumbnail);
        }
        // For a CursorAdapter, getItem(position) returns the shared cursor moved to that row.
        // Values must be read before anything else moves it.
        final Cursor cursor = (Cursor)this.getItem(position);
        final String fileType = cursor.getString(cursor.getColumnIndex("filetype"));
        String fileName = cursor.getString(cursor.getColumnIndex("filename"));
        final String contentLength = cursor.getString(cursor.getColumnIndex("contentlength"));
        String modifiedDate = cursor.getString(cursor.getColumnIndex("lastmodifieddate"));
        final String hasThumbnail = cursor.getString(cursor.getColumnIndex("hasthumbnail"));
        final String parentFolder = cursor.getString(cursor.getColumnIndex("referencefolder"));
        String deviceType = cursor.getString(cursor.getColumnIndex("devicetype"));
        // The field is overwritten here, so the thumbnail URLs below pick up this row's version.
        this.fileVersion = cursor.getString(cursor.getColumnIndex("version"));
        final String isDevice = cursor.getString(cursor.getColumnIndex("isdevice"));
        final String shareReferencePath = cursor.getString(cursor.getColumnIndex("refrencepathshare"));
        cursor.getColumnIndex("downloadfilestatus");
        final String serverDeviceId = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
        StringBuilder pathBuilder;
        // Joins the path with exactly one separator: parentFolder "/docs/" or "/docs" with
        // fileName "a.txt" both give "/docs/a.txt". This full path is the key for selection, for
        // the cancel tag and for the finished-download check.
        if (parentFolder.endsWith("/"))
        {
            pathBuilder = new StringBuilder();
            pathBuilder.append(parentFolder);
            pathBuilder.append(fileName);
        } else
        {
            pathBuilder = new StringBuilder();
            pathBuilder.append(parentFolder);
            pathBuilder.append("/");
            pathBuilder.append(fileName);
        }
        final String fullPath = pathBuilder.toString();
        String transferStatus;
        // The only difference between the two calls is the last key argument, chosen by
        // isSharedView. A null result means no status record exists, and the branches below treat
        // that case on its own.
        if (this.isSharedView)
        {
            transferStatus = AppUtils.getDbValueByKeys(this.context, parentFolder, fileName, shareReferencePath, "2");
        } else
        {
            transferStatus = AppUtils.getDbValueByKeys(this.context, parentFolder, fileName, shareReferencePath, "1");
        }
        // A null date becomes an empty string. Parsing it at the next step then fails, the
        // exception is caught, and the empty string is what the row shows.
        if (modifiedDate == null)
        {
            modifiedDate = "";
        }
        // The DateFormat preference falls back to "MM/DD/YYYY" when it has never been saved.
        final SharedPreferences sharedPreferences = this.context.getSharedPreferences(AppUtils.getPrefsName(this.context), 0);
        final Locale englishLocale = new Locale("en");
        final SimpleDateFormat dayFirstFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", englishLocale);
        final SimpleDateFormat storedFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", englishLocale);
        final String dateFormat = sharedPreferences.getString("DateFormat", "MM/DD/YYYY");
        SimpleDateFormat displayFormat;
        // The display pattern follows the preference, ignoring case. "MM/DD/YYYY" gives month
        // first and "YYYY/MM/DD" gives year first. "DD/MM/YYYY", a null value or any other string
        // all give day first. The time part is the same in every case.
        if (dateFormat != null && !dateFormat.equalsIgnoreCase("DD/MM/YYYY"))
        {
            if (dateFormat.equalsIgnoreCase("MM/DD/YYYY"))
            {
                displayFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", englishLocale);
            } else if (dateFormat.equalsIgnoreCase("YYYY/MM/DD"))
            {
                displayFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", englishLocale);
            } else
            {
                displayFormat = dayFirstFormat;
            }
        } else
        {
            displayFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", englishLocale);
        }
        // Only non-folder rows, where fileType is not "0", are reformatted. The stored value is
        // expected in year/month/day order, and if parsing fails the raw string is shown
        // unchanged.
        if (!fileType.equals("0"))
        {
            Date parsedDate = null;
            try
            {
                parsedDate = storedFormat.parse(modifiedDate);
            }
            catch (final Exception ex)
            {
                ex.printStackTrace();
            }
            if (parsedDate != null)
            {
                modifiedDate = displayFormat.format(parsedDate);
            }
        }
        // Null becomes an empty string so that the string comparisons on deviceType below cannot
        // throw.
        if (deviceType == null)
        {
            deviceType = "";
        }
        if (fileName.indexOf(this.sharedRoot) != -1)
        {
            fileName.indexOf(this.deviceModel);
        }
        convertView.setContentDescription(fullPath);
        // Rows are recycled, so every view that a branch below may show is reset first. The checkbox
        // and restore button are only settled at the end of the method.
        viewHolder.rowLayout.setBackgroundResource(R.color.white);
        viewHolder.strokeView.setVisibility(View.GONE);
        // The cancel tag holds the full path that cancelClickListener reads back. The restore tag
        // holds the position as text, which restoreClickListener parses.
        viewHolder.cancelButton.setTag(fullPath);
        viewHolder.restoreButton.setTag("" + position);
        viewHolder.favIcon.setVisibility(View.GONE);
        viewHolder.thumbnail.setVisibility(View.VISIBLE);
        viewHolder.sizeText.setVisibility(View.GONE);
        viewHolder.dateText.setVisibility(View.GONE);
        viewHolder.doneIcon.setVisibility(View.GONE);
        // Folder and device rows. The icon comes first from the row's kind and can then be
        // replaced by a category icon when the row is judged to be at the root.
        if (fileType.equalsIgnoreCase("0"))
        {
            // The backup row gets its own background. The stroke view is shown under it only when
            // the list has more than one row.
            if (fileName.equals("My Device Backup"))
            {
                viewHolder.thumbnail.setImageResource(R.drawable.android_ft);
                if (deviceType.equals("folder"))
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
                String deviceIdentifier = "";
                // For device rows, the identifier is kept for the Facebook import state lookup
                // below, and the shown name becomes the nickname found in the chosen device list.
                // For all other rows deviceIdentifier stays empty.
                if (isDevice.equals("1"))
                {
                    ArrayList<Hashtable<String, String>> devices;
                    // A dedup setting of "yes" chooses DeviceList.getDevices(context); any other
                    // value chooses DeviceList.getAltDevices().
                    if (AppUtils.getDedupSetting(this.context).equalsIgnoreCase("yes"))
                    {
                        // The identifier is looked up from the raw name before fileName is replaced
                        // by the nickname. Swapping these two steps would search with the display
                        // name.
                        final String identifier = AppUtils.findIdentifier(fileName, DeviceList.getDevices(this.context));
                        devices = DeviceList.getDevices(this.context);
                        deviceIdentifier = identifier;
                    } else
                    {
                        deviceIdentifier = AppUtils.findIdentifier(fileName, DeviceList.getAltDevices());
                        devices = DeviceList.getAltDevices();
                    }
                    fileName = AppUtils.findNicknameOrName(fileName, devices);
                }
                // All comparisons ignore case. "ipod touch" reuses the iphone icon, and the two
                // Photos types skip the inner chain and get the photos icon in the final else.
                if (deviceType.equalsIgnoreCase("android"))
                {
                    viewHolder.thumbnail.setImageResource(R.drawable.android_ft);
                } else if (deviceType.equalsIgnoreCase("iphone"))
                {
                    viewHolder.thumbnail.setImageResource(R.drawable.iphone_ft);
                } else if (deviceType.equalsIgnoreCase("ipad"))
                {
                    viewHolder.thumbnail.setImageResource(R.drawable.ipad_ft);
                } else if (deviceType.equalsIgnoreCase("ipod touch"))
                {
                    viewHolder.thumbnail.setImageResource(R.drawable.iphone_ft);
                } else if (deviceType.equalsIgnoreCase("WindowsPhone"))
                {
                    viewHolder.thumbnail.setImageResource(R.drawable.windows_ft);
                } else if (!deviceType.equalsIgnoreCase("Photos-android") && !deviceType.equalsIgnoreCase("Photos-IOS"))
                {
                    if (deviceType.equalsIgnoreCase("INSTAGRAM"))
                    {
                        viewHolder.thumbnail.setImageResource(R.drawable.instagram_ft);
                    } else if (deviceType.equalsIgnoreCase("FACEBOOK") || deviceType.contains("FACEBOOK"))
                    {
                        viewHolder.thumbnail.setImageResource(R.drawable.facebook_icon);
                        // The import state is read from a preference keyed by deviceIdentifier.
                        // For "started", a FacebookImportTask is built with every id currently in
                        // the "started" state, and this happens on each getView for such a row.
                        // Only "completed" shows the done icon.
                        if (AppUtils.getPreferenceString(this.context, deviceIdentifier).equalsIgnoreCase("started"))
                        {
                            final ArrayList<String> startedFacebookIds = AppUtils.findFacebookIdsByType(this.context, "started");
                            new FacebookImportTask(this.context, startedFacebookIds);
                        } else if (AppUtils.getPreferenceString(this.context, deviceIdentifier).equalsIgnoreCase("completed"))
                        {
                            viewHolder.doneIcon.setVisibility(View.VISIBLE);
                        } else if (AppUtils.getPreferenceString(this.context, deviceIdentifier).equalsIgnoreCase("incomplete"))
                        {
                            viewHolder.doneIcon.setVisibility(View.GONE);
                        } else
                        {
                            viewHolder.doneIcon.setVisibility(View.GONE);
                        }
                    } else if (!deviceType.equalsIgnoreCase("") && deviceType.equalsIgnoreCase("folder"))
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
                // This first value survives only when the row has a server device id and
                // DeviceList.getDevices returns null. Every other path below overwrites it.
                this.atRootFolder = AppUtils.hasStoredEntry(this.context, parentFolder);
                // Rows with no server device id are checked against the alternate device list, and
                // a parent of "/" is never treated as root for them.
                if (serverDeviceId == null || serverDeviceId.isEmpty())
                {
                    if (DeviceList.getAltDevices() != null)
                    {
                        if (parentFolder.equals("/"))
                        {
                            this.atRootFolder = false;
                        } else
                        {
                            // Drops the last character, expecting parentFolder to end in "/". For
                            // "/x/dev1/" the last segment checked is "dev1". An empty parentFolder
                            // would throw here, and "/" is handled just above.
                            final String folderWithoutSlash = parentFolder.substring(0, parentFolder.length() - 1);
                            // The row counts as root when that last folder segment contains the
                            // identifier that findIdentifier returns for the parent folder in the
                            // alternate list.
                            if (folderWithoutSlash.substring(folderWithoutSlash.lastIndexOf("/") + 1).contains(AppUtils.findIdentifier(parentFolder, DeviceList.getAltDevices())))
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
                    // For rows that have a server device id, the two views use opposite tests. The
                    // shared view treats any parent other than "/" as root, and the normal view
                    // treats only "/" as root.
                    if (this.isSharedView)
                    {
                        this.atRootFolder = !parentFolder.equals("/");
                    } else
                    {
                        this.atRootFolder = parentFolder.equals("/");
                    }
                }
                // At the root, known category names get their own icons. Any other name is
                // switched to the folder icon only when dedup is "yes", and otherwise keeps the
                // icon chosen above.
                if (this.atRootFolder)
                {
                    if (fileName.equals("Contacts"))
                    {
                        viewHolder.thumbnail.setImageResource(R.drawable.contacticon_ft);
                    } else if (fileName.equals("Photos"))
                    {
                        viewHolder.thumbnail.setImageResource(R.drawable.photosicon_ft);
                    } else if (fileName.equals("Videos"))
                    {
                        viewHolder.thumbnail.setImageResource(R.drawable.vedioicon_ft);
                    } else if (fileName.equals("Calendar"))
                    {
                        viewHolder.thumbnail.setImageResource(R.drawable.calendaricon_ft);
                    } else if (fileName.equals("Call Logs"))
                    {
                        viewHolder.thumbnail.setImageResource(R.drawable.calllogs_ft);
                    } else if (fileName.equals("SMS"))
                    {
                        viewHolder.thumbnail.setImageResource(R.drawable.sms_ft);
                    } else if (fileName.equals("Apps"))
                    {
                        viewHolder.thumbnail.setImageResource(R.drawable.app_ft);
                    } else if (fileName.equals("Other Files"))
                    {
                        viewHolder.thumbnail.setImageResource(R.drawable.sd_ft);
                    } else if (fileName.equals("Music"))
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
            // The extension is the text after the last dot. A name with no dot gives lastIndexOf
            // -1, so the whole name is used, as in "README" giving "README".
            final String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
            viewHolder.thumbnail.setImageResource(AppUtils.getFileIconResource(extension));
        }
        // For device rows this shows the nickname, because fileName was replaced earlier.
        viewHolder.title.setText(fileName);
        if (fileType.equals("0"))
        {
            viewHolder.favIcon.setVisibility(View.GONE);
            // The video badge is not reset at the top of the method, so both branches here must
            // set it.
            if (viewHolder.videoIcon.getVisibility() == View.VISIBLE)
            {
                viewHolder.videoIcon.setVisibility(View.GONE);
            }
        } else
        {
            // The badge appears only when fileType is exactly "1" and the name is recognised as a
            // video.
            if (AppUtils.isVideoFile(fileName) && fileType.equals("1"))
            {
                viewHolder.videoIcon.setVisibility(View.VISIBLE);
            } else
            {
                viewHolder.videoIcon.setVisibility(View.GONE);
            }
            viewHolder.sizeText.setVisibility(View.VISIBLE);
            viewHolder.dateText.setVisibility(View.VISIBLE);
            viewHolder.sizeText.setText(AppUtils.formatByteSize(contentLength));
            // A download that has finished takes priority over any stored status. After that, a
            // null status, then "finished" or "notinqueue", then "new" or "fileinqueue", then
            // "started", then any other value each set the date text and the buttons their own
            // way. The section at the end of the method can still override these buttons.
            if (AppUtils.isDownloadFinished(this.context, fullPath))
            {
                viewHolder.dateText.setTextColor(ContextCompat.getColor(this.context, R.color.filelisting_date_txt_color));
                viewHolder.dateText.setText(modifiedDate);
                viewHolder.cancelButton.setVisibility(View.GONE);
            } else if (transferStatus == null)
            {
                viewHolder.cancelButton.setVisibility(View.GONE);
                viewHolder.dateText.setTextColor(ContextCompat.getColor(this.context, R.color.filelisting_date_txt_color));
                viewHolder.dateText.setText(modifiedDate);
            } else if (!transferStatus.equals("finished") && !transferStatus.equals("notinqueue"))
            {
                if (!transferStatus.equals("new") && !transferStatus.equalsIgnoreCase("fileinqueue"))
                {
                    if (transferStatus.equals("started"))
                    {
                        viewHolder.restoreButton.setVisibility(View.GONE);
                        viewHolder.cancelButton.setVisibility(View.VISIBLE);
                        // Red marks an active download.
                        viewHolder.dateText.setTextColor(Color.RED);
                    } else
                    {
                        viewHolder.restoreButton.setVisibility(View.VISIBLE);
                        viewHolder.cancelButton.setVisibility(View.GONE);
                        viewHolder.dateText.setTextColor(ContextCompat.getColor(this.context, R.color.filelisting_date_txt_color));
                        viewHolder.dateText.setText(modifiedDate);
                    }
                } else
                {
                    viewHolder.cancelButton.setVisibility(View.VISIBLE);
                    viewHolder.restoreButton.setVisibility(View.GONE);
                    if (transferStatus.equals("started"))
                    {
                        viewHolder.dateText.setTextColor(Color.RED);
                    } else
                    {
                        viewHolder.dateText.setTextColor(Color.RED);
                        // Queued or new downloads show the downloading message in red in place of
                        // the date.
                        viewHolder.dateText.setText(R.string.MESG_FAV_DOWNLOADING);
                    }
                }
            } else
            {
                viewHolder.dateText.setTextColor(ContextCompat.getColor(this.context, R.color.filelisting_date_txt_color));
                viewHolder.dateText.setText(modifiedDate);
                viewHolder.cancelButton.setVisibility(View.GONE);
                viewHolder.restoreButton.setVisibility(View.VISIBLE);
            }
            final String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
            // The thumbnail is fetched only when the hasthumbnail column is "y", ignoring case.
            // Otherwise the row shows the same extension icon that the file branch would give.
            if (hasThumbnail.equalsIgnoreCase("y"))
            {
                final String dedupSetting = AppUtils.getDedupSetting(this.context);
                Md5Util.md5(parentFolder + fileName + modifiedDate);
                // Build the thumbnail URL; an empty URL is used when encoding fails
                String thumbnailUrl;
                try
                {
                    // There are four URL forms. In the shared view, the sync server's credentials
                    // are used when the share server equals the sync server. If not, the account
                    // credentials go to servername, and dedup "yes" sends the path suffix and any
                    // device id. The normal view sends no uid or pwd, only the path, the key and a
                    // non-empty device id. Each value is URL-encoded as UTF-8 except fileVersion,
                    // so "/a b/c.jpg" becomes "%2Fa+b%2Fc.jpg".
                    if (this.isSharedView)
                    {
                        final String serverName = this.prefs.getString("servername", "");
                        final String syncServer = this.prefs.getString("idrive_sync_server_address", "");
                        final String shareServer = this.prefs.getString("shareevsserver", "");
                        final String encPassword = this.prefs.getString("encpassword", "");
                        if (shareServer.equalsIgnoreCase(syncServer))
                        {
                            final String syncUsername = this.prefs.getString("idrivesync_username", "");
                            final String syncPassword = this.prefs.getString("idrivesync_password", "");
                            final StringBuilder sb = new StringBuilder();
                            sb.append("https://");
                            sb.append(shareServer);
                            sb.append("/sc/evs/getThumbnail");
                            sb.append("?uid=");
                            sb.append(URLEncoder.encode(syncUsername, "UTF-8"));
                            sb.append("&pwd=");
                            sb.append(URLEncoder.encode(syncPassword, "UTF-8"));
                            sb.append("&p=");
                            sb.append(URLEncoder.encode(fullPath, "UTF-8"));
                            sb.append("&thumbnail_type=T&version=");
                            sb.append(this.fileVersion);
                            sb.append("&pvtkey=");
                            sb.append(URLEncoder.encode(encPassword, "UTF-8"));
                            thumbnailUrl = sb.toString();
                        } else
                        {
                            final String username = this.prefs.getString("username", "");
                            final String password = this.prefs.getString("password", "");
                            if (dedupSetting.equalsIgnoreCase("yes"))
                            {
                                final String pathSuffix = AppUtils.getPathSuffix(fullPath);
                                // In the dedup form the device id comes from this row's own column
                                // and is added only when it is not null.
                                final String rowDeviceId = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
                                final StringBuilder sb = new StringBuilder();
                                sb.append("https://");
                                sb.append(serverName);
                                sb.append("/sc/evs/getThumbnail");
                                sb.append("?uid=");
                                sb.append(URLEncoder.encode(username, "UTF-8"));
                                sb.append("&pwd=");
                                sb.append(URLEncoder.encode(password, "UTF-8"));
                                sb.append("&p=");
                                sb.append(URLEncoder.encode(pathSuffix, "UTF-8"));
                                sb.append("&thumbnail_type=T&version=");
                                sb.append(this.fileVersion);
                                sb.append("&pvtkey=");
                                sb.append(URLEncoder.encode(encPassword, "UTF-8"));
                                if (rowDeviceId != null)
                                {
                                    sb.append("&device_id=");
                                    sb.append(URLEncoder.encode(rowDeviceId, "UTF-8"));
                                }
                                thumbnailUrl = sb.toString();
                            } else
                            {
                                final StringBuilder sb = new StringBuilder();
                                sb.append("https://");
                                sb.append(serverName);
                                sb.append("/sc/evs/getThumbnail");
                                sb.append("?uid=");
                                sb.append(URLEncoder.encode(username, "UTF-8"));
                                sb.append("&pwd=");
                                sb.append(URLEncoder.encode(password, "UTF-8"));
                                sb.append("&p=");
                                sb.append(URLEncoder.encode(fullPath, "UTF-8"));
                                sb.append("&thumbnail_type=T&version=");
                                sb.append(this.fileVersion);
                                sb.append("&pvtkey=");
                                sb.append(URLEncoder.encode(encPassword, "UTF-8"));
                                thumbnailUrl = sb.toString();
                            }
                        }
                    } else
                    {
                        final String shareServer = this.prefs.getString("shareevsserver", "");
                        final String encPassword = this.prefs.getString("encpassword", "");
                        final String rowDeviceId = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
                        // The device_id parameter is added only when the row's server device id is
                        // neither null nor empty.
                        if (rowDeviceId != null && !rowDeviceId.isEmpty())
                        {
                            AppUtils.getPathSuffix(fullPath);
                            final StringBuilder sb = new StringBuilder();
                            sb.append("https://");
                            sb.append(shareServer);
                            sb.append("/sc/evs/getThumbnail");
                            sb.append("?p=");
                            sb.append(URLEncoder.encode(fullPath, "UTF-8"));
                            sb.append("&thumbnail_type=T&version=");
                            sb.append(this.fileVersion);
                            sb.append("&pvtkey=");
                            sb.append(URLEncoder.encode(encPassword, "UTF-8"));
                            sb.append("&device_id=");
                            sb.append(URLEncoder.encode(rowDeviceId, "UTF-8"));
                            thumbnailUrl = sb.toString();
                        } else
                        {
                            final StringBuilder sb = new StringBuilder();
                            sb.append("https://");
                            sb.append(shareServer);
                            sb.append("/sc/evs/getThumbnail");
                            sb.append("?p=");
                            sb.append(URLEncoder.encode(fullPath, "UTF-8"));
                            sb.append("&thumbnail_type=T&version=");
                            sb.append(this.fileVersion);
                            sb.append("&pvtkey=");
                            sb.append(URLEncoder.encode(encPassword, "UTF-8"));
                            thumbnailUrl = sb.toString();
                        }
                    }
                }
                catch (UnsupportedEncodingException unsupportedEncodingException)
                {
                    unsupportedEncodingException.printStackTrace();
                    thumbnailUrl = "";
                }
                // The content length is passed along with the URL. An empty URL reaches this call
                // when encoding fails.
                AppUtils.loadThumbnailWithFallback(this.context, viewHolder.thumbnail, thumbnailUrl, contentLength);
            } else
            {
                viewHolder.thumbnail.setImageResource(AppUtils.getFileIconResource(extension));
            }
        }
        // The visibility set here is final and applies to folder rows too. In normal mode the
        // checkbox is always hidden. "new", "started" and "fileinqueue" show cancel, and other
        // unfinished statuses keep the buttons set above. A null, empty, "finished" or
        // "notinqueue" status shows restore and resets the date text.
        if (this.viewMode == UploadColumns.VIEW_MODE_NORMAL)
        {
            if (transferStatus != null && !transferStatus.equals("") && !transferStatus.equals("finished") && !transferStatus.equals("notinqueue") && !transferStatus.equals("notinqueue"))
            {
                if (!transferStatus.equals("new") && !transferStatus.equals("started") && !transferStatus.equalsIgnoreCase("fileinqueue"))
                {
                    viewHolder.checkBox.setVisibility(View.GONE);
                    return convertView;
                }
                viewHolder.checkBox.setVisibility(View.GONE);
                viewHolder.restoreButton.setVisibility(View.GONE);
                viewHolder.cancelButton.setVisibility(View.VISIBLE);
                return convertView;
            }
            viewHolder.checkBox.setVisibility(View.GONE);
            viewHolder.restoreButton.setVisibility(View.VISIBLE);
            viewHolder.cancelButton.setVisibility(View.GONE);
            // Folder rows also reach this line, but their date text stays hidden from the reset at
            // the top.
            viewHolder.dateText.setText(modifiedDate);
            return convertView;
        }
        // Any mode other than normal. Rows with an active or queued status hide the checkbox,
        // while rows with no status, or a finished or not-queued one, show it with both buttons
        // hidden. In every case the tick state mirrors whether the full path is in selection.
        boolean checked;
        if (transferStatus != null && !transferStatus.isEmpty() && !transferStatus.equals("finished") && !transferStatus.equals("notinqueue"))
        {
            if (!transferStatus.equals("new") && !transferStatus.equals("started") && !transferStatus.equalsIgnoreCase("fileinqueue"))
            {
                viewHolder.checkBox.setVisibility(View.GONE);
                viewHolder.checkBox.setChecked(this.selection.isSelected(fullPath));
                return convertView;
            }
            viewHolder.checkBox.setVisibility(View.GONE);
            viewHolder.restoreButton.setVisibility(View.GONE);
            viewHolder.cancelButton.setVisibility(View.VISIBLE);
            checked = (this.selection.isSelected(fullPath));
            viewHolder.checkBox.setChecked(checked);
            return convertView;
        } else
        {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.restoreButton.setVisibility(View.GONE);
            viewHolder.cancelButton.setVisibility(View.GONE);
            checked = (this.selection.isSelected(fullPath));
            viewHolder.checkBox.setChecked(checked);
            return convertView;
        }
    }


    /**
     * Only CursorAdapter's own getView calls newView, and that method is overridden here, so no
     * caller in the adapter uses this null.
     */
    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        return null;
    }


    /**
     * Caches one row's child views in the row's tag so that recycled rows skip the findViewById
     * lookups.
     */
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
     * The map is what counts: isSelected, size and getSelectedCount all read it. The count field
     * changes only through the updateCount flag, so it can drift from the map. Adding the same key
     * twice with the flag set leaves count at 2 but size at 1.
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
         * An existing key keeps its place in the map but has its details replaced.
         */
        public void add(final String key, final HashMap<String, String> details, final boolean updateCount)
        {
            this.items.put(key, details);
            if (updateCount)
            {
                ++this.count;
            }
        }

        public void clear()
        {
            this.items.clear();
            this.count = 0;
        }

        /**
         * Returns null when the key is not selected.
         */
        public HashMap<String, String> getEntry(final String key)
        {
            return this.items.get(key);
        }

        public boolean isSelected(final String key)
        {
            return this.items.containsKey(key);
        }

        /**
         * HashMap.keySet is a live view of the map. Removing entries through Selection while
         * iterating it throws ConcurrentModificationException.
         */
        public Set<String> keys()
        {
            return this.items.keySet();
        }

        /**
         * Removing a key that is not present still lowers count when updateCount is true.
         */
        public void remove(final String key, final boolean updateCount)
        {
            this.items.remove(key);
            if (updateCount)
            {
                --this.count;
            }
        }

        public int size()
        {
            return this.items.size();
        }

        // The same operations under the names ShareFileListFragment calls.
        public void addItem(final String key, final HashMap<String, String> details, final boolean updateCount)
        {
            add(key, details, updateCount);
        }

        public void removeItem(final String key, final boolean updateCount)
        {
            remove(key, updateCount);
        }

        public HashMap<String, String> getItem(final String key)
        {
            return getEntry(key);
        }

        public Set<String> getKeys()
        {
            return keys();
        }

        /**
         * Reports the map size, not the count field.
         */
        public int getSelectedCount()
        {
            return size();
        }
    }

    /**
     * Reads the full path that getView stored as the tag. The removal is forwarded only when the
     * context is a ShareListActivity, and otherwise nothing happens.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String uri = v.getTag().toString();
            if(context instanceof ShareListActivity) {
                ((ShareListActivity) context).removeFromDownloads(uri);
            }

        }
    };

    private View.OnClickListener restoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The position was stored as text when the row was bound. Calling getItem moves the
            // shared cursor, so the values come from whatever row now sits at that position in the
            // current cursor.
            int pos = Integer.parseInt(v.getTag().toString());

            Cursor c = (Cursor) getItem(pos);
            String fileName = c.getString(c.getColumnIndex("filename"));
            String deviceType = c.getString(c.getColumnIndex("devicetype"));
            if (context instanceof ShareListActivity) {
                // Without a network connection, only a short toast is shown and the activity is
                // not called. The atRootFolder passed along is the adapter field as the last
                // getView left it.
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
