/*
 * Binds rows of a shortcut cursor to list item views, drawing each row itself in getView instead
 * of through newView and bindView. For each row it reads the file or folder columns, builds the
 * full path, and picks an icon from the device type, the sync category or a server thumbnail. It
 * then shows the size and date, or live download progress taken from ShortcutActivity. The full
 * path is stored as the tag of the cancel and shortcut buttons, so their click listeners can
 * cancel a download, or look up folder, device id and size in the favourites provider and pass
 * them to the ShortcutActionListener. When the shared device list is empty, the constructor
 * rebuilds it from a stored JSON preference so device folders can show nicknames and sync icons.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The ShortcutListAdapter class is the adapter for shortcuts list.
 * 
 */
public class ShortcutListAdapter extends CursorAdapter {
	
	/**
	 * Holds a row's child views after the first inflation so recycled rows skip findViewById; it
	 * is stored as the row view's tag.
	 */
	private static class ViewHolder {
		TextView nameView;
        TextView sizeView;
        TextView dateView;
        ImageView iconView;
        ImageView syncIcon;
        ImageView cancelButton;
        ImageView videoIcon;
        ImageView shortcutButton;
        CheckBox checkBox;
	}
    /**
     * NORMAL_MODE hides the row check boxes; any other value shows them, checked according to
     * selectedItems.
     */
    private int viewMode = UploadColumns.NORMAL_MODE;
    Context context = null;
    /**
     * Recomputed for each folder row in getView from the device list; it is shared across rows, so
     * it only holds the result for the last folder bound.
     */
    boolean isSyncFolder = false;
    LayoutInflater inflater;
    SharedPreferences prefs;
    ShortcutActivity activity;
    /**
     * Overwritten from the syncEnabled preference each time a row with a thumbnail is bound.
     */
    private String syncEnabled = "";
	
	HttpDiskCache helper;
	/**
	 * Keys are full paths, prefixed with "Sync" for rows from the sync source; getView only checks
	 * whether a key is present.
	 */
	public HashMap<String, String> selectedItems;
	
	/**
	 * The context must be a ShortcutActivity because it is cast at once; the listener receives the
	 * enqueue calls made by the shortcut buttons.
	 */
	public ShortcutListAdapter(Context context, Cursor c, HttpDiskCache helper, 
			ShortcutActionListener actionListener) {
		super(context, c);
		this.context = context;
		this.selectedItems = new HashMap<String, String>();
		// Kept in its own field as well as being handed to CursorAdapter; rows are read through
		// getItem, which uses the adapter's cursor.
		this.cursor = c;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.prefs = AppPrefs.getPreferences();
		activity = (ShortcutActivity) context;
		this.helper = helper;
		
		this.actionListener = actionListener;
        
        // Rebuilds the shared device list from preferences only when it is null or empty, so
        // folder names and sync detection in getView have data to match against.
        if(DeviceList.getDevices(this.context) == null || DeviceList.getDevices(this.context).size() <= 0) {
			loadDeviceList();
        }
	}
	
	
	public int getViewMode() {
		return viewMode;
	}

	/**
	 * The new mode takes effect as rows are next bound in getView.
	 */
	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
	}

	/**
	 * Returns the list position rather than the cursor's row id, so an id follows the position,
	 * not the record.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private ShortcutActionListener actionListener;
	
	/**
	 * Called once per shortcut button click, with the clicked path as the only entry in uris.
	 */
	public interface ShortcutActionListener{
		public void enqueue(String[] uris, String filename, String
				contentLength, String referencefolder, String deviceId);
	}
	
	/**
	 * The button's tag is the row's full path, set in getView, and it is passed to
	 * ShortcutActivity.cancelDownload.
	 */
	private View.OnClickListener cancelClickListener = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			String position = v.getTag().toString();			
			if(context instanceof ShortcutActivity){
				((ShortcutActivity)context).cancelDownload(position);
			}
		}
	};
	
	private View.OnClickListener shortcutClickListener = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			String fileReferenceFolder = v.getTag().toString();
		    
			// Splits off the parent folder: "/Docs/a.jpg" gives "/Docs", while "/a.jpg" gives an
			// empty string, which becomes "/".
			fileReferenceFolder = fileReferenceFolder.substring(0,fileReferenceFolder.lastIndexOf("/"));
			if (fileReferenceFolder.isEmpty()) {
				fileReferenceFolder = "/";
			}
			// The name after the last slash, "a.jpg" in the example; the folder and device id
			// lookups below match on this name alone.
			String fileName = v.getTag().toString().substring(v.getTag().toString().lastIndexOf("/")+1);
			String referenceFolder = getReferenceFolder(context, fileName);
			String[] uris = new String[1];
			uris[0] = v.getTag().toString();
			String filename = fileName;
			String referencefolder = referenceFolder;
			// The stored size, keyed by name and parent folder, is passed through as the content
			// length.
			String contentLength = AppUtils.getStoredString(context, fileName, fileReferenceFolder);  
			String deviceId = getDeviceId(context,fileName);
			actionListener.enqueue(uris, filename, contentLength, referencefolder, deviceId);
		}
	};
	
	/**
	 * Returns device_id_byserver from the first favourites row whose filename matches, or "" when
	 * the query gives no cursor or no rows; any cursor it opens is closed before returning.
	 */
	private String getDeviceId(Context context, String fileName) {
		// sqlEscapeString quotes the name, so names containing apostrophes still form a valid
		// selection.
		String selection = "filename=" + DatabaseUtils.sqlEscapeString(fileName);
		String[] projection = { "device_id_byserver" };
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(MyIDriveOnlineProvider.favInfoUri, projection, selection, null, null);
		String device_id = "";
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			device_id = c.getString(c.getColumnIndex("device_id_byserver"));
		}
		if (c != null) {
			c.close();
		}
		return device_id;		
	}
	
	/**
	 * Same query pattern as getDeviceId, returning the referencefolder column, or "" when nothing
	 * matches.
	 */
	private String getReferenceFolder(Context context, String fileName) {
		String selection = "filename=" + DatabaseUtils.sqlEscapeString(fileName);
		String[] projection = { "referencefolder" };
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(MyIDriveOnlineProvider.favInfoUri, projection, selection, null, null);
		String referenceFolder = "";
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			referenceFolder = c.getString(c.getColumnIndex("referencefolder"));
		}
		if (c != null) {
			c.close();
		}
		return referenceFolder;		
	}
	
	/**
	 * Parses the "devicelist" preference into one Hashtable per device and publishes them through
	 * DeviceList.setDevices.
	 */
	private void loadDeviceList() {
		String deviceList = AppPrefs.getPreferences().getString("devicelist", "");
		try {
			JSONObject jsonResponse;
			// An empty or malformed preference throws here; the outer catch swallows it and no
			// list is set.
			jsonResponse = new JSONObject(deviceList);
			ArrayList<Hashtable<String,String>> devices = new ArrayList<Hashtable<String,String>>();
            // Without a "devices" key nothing is published.
            if(jsonResponse.has("devices")){
                JSONObject deviceObj = jsonResponse.getJSONObject("devices");
                // Device entries sit under arbitrary keys; only their values are read.
                JSONArray ja = deviceObj.names();
                for(int i=0;i<ja.length();i++){
	                Hashtable<String,String> device = new Hashtable<String,String>();
	                JSONObject deviceInfo = deviceObj.getJSONObject(ja.getString(i));
	                // Name, Type, ReferencingFolder and Identifier are required: a missing one
	                // throws and aborts the whole load, so no partial list is published.
	                String name = deviceInfo.getString("Name");
	                String type = deviceInfo.getString("Type");
	                String nickname = "";
	                // Nickname is optional; when it is missing it stays empty and the key is left
	                // out of the map.
	                try{
	                    nickname = deviceInfo.getString("Nickname");
	                }catch(Exception e) {
	                	e.printStackTrace();
	                }
	                String ReferencingFolder = deviceInfo.getString("ReferencingFolder");
	                String Identifier = deviceInfo.getString("Identifier");
	                String backupTime = "";
	                // BackupTime and FBStatus are only kept for FACEBOOK devices, and are stored
	                // as "" when absent.
	                if(type.equalsIgnoreCase("FACEBOOK")){
	                    if(deviceInfo .has("BackupTime"))
	                        backupTime = deviceInfo.getString("BackupTime");
	                }
	                String fbStatus = "";
	                if(type.equalsIgnoreCase("FACEBOOK") && deviceInfo.has("FBStatus")){
	                  fbStatus = deviceInfo.getString("FBStatus");
	                }
	                device.put("Name",name);
	                device.put("Type",type);
	                if(nickname != null && !nickname.equalsIgnoreCase("")){
	                    device.put("Nickname",nickname);
	                }
	                device.put("ReferencingFolder",ReferencingFolder);
	                device.put("Identifier",Identifier);
	                if(type.equalsIgnoreCase("FACEBOOK")){
	                    device.put("BackupTime",backupTime);
	                    device.put("FBStatus",fbStatus);
	                }
	                devices.add(device);
	            }
                // Reached only after every device entry has parsed.
                DeviceList.setDevices(devices);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates or reuses a row view and binds the cursor row at position, taking the place of
	 * CursorAdapter's newView and bindView path.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		// On first use the view is inflated, its children are cached in a ViewHolder, and the two
		// shared click listeners are attached once.
		if (view == null) {
			view = inflater.inflate(R.layout.shortcutlistitem, null);
			holder = new ViewHolder();
			holder.nameView = (TextView) view.findViewById(R.id.filefoldername);
			holder.sizeView = (TextView) view.findViewById(R.id.filefoldersize);
			holder.dateView = (TextView) view.findViewById(R.id.filefoldermoddate);
            holder.iconView = (ImageView) view.findViewById(R.id.id_ImageView_shortcut);  
            holder.syncIcon = (ImageView) view.findViewById(R.id.id_fav);
            holder.cancelButton = (ImageView) view.findViewById(R.id.id_download_cancel_shortcut);
            holder.videoIcon = (ImageView) view.findViewById(R.id.vdoIcon);
            holder.cancelButton.setOnClickListener(cancelClickListener);
            holder.shortcutButton = (ImageView) view.findViewById(R.id.id_shortcut_imageview);
            holder.shortcutButton.setImageDrawable(AppUtils.createDrawable(activity, context, R.raw.addtoshortcut_fill_pager_dedup));
            // Forces software rendering for the drawable on this button.
            holder.shortcutButton.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // The dedup setting is read only when a new row is inflated; recycled rows reuse the
            // value from the latest inflation.
            shortcutVisible = AppUtils.getDedupSetting(context);
            holder.shortcutButton.setOnClickListener(shortcutClickListener);
            holder.checkBox = (CheckBox) view.findViewById(R.id.id_checkBox);
			view.setTag(holder);
		} else {
			holder = (ViewHolder)view.getTag();
			// Cancels any pending Glide load into the recycled icon so an earlier row's thumbnail
			// cannot land on this row.
			Glide.with(holder.iconView.getContext()).clear(holder.iconView);
		}
		if(shortcutVisible.equalsIgnoreCase("yes")){
    		holder.shortcutButton.setVisibility(View.VISIBLE);
    	}else{
    		holder.shortcutButton.setVisibility(View.GONE);
    	}
		// getItem moves the adapter's cursor to position and returns it, so every column read
		// below comes from that row.
		Cursor thisCursor = (Cursor) getItem(position);
		String filename = thisCursor.getString(thisCursor.getColumnIndex("filename"));
		String fileLength = thisCursor.getString(thisCursor.getColumnIndex("contentlength"));
		String fileReferenceFolder = thisCursor.getString(thisCursor.getColumnIndex("referencefolder"));
		String fileModifiedDate = thisCursor.getString(thisCursor.getColumnIndex("lastmodifieddate"));
		String fileType = thisCursor.getString(thisCursor.getColumnIndex("filetype"));
		String hasthumbnail = thisCursor.getString(thisCursor.getColumnIndex("hasthumbnail"));
		String isshortcut = thisCursor.getString(thisCursor.getColumnIndex("isshortcut"));
		String devicetype = thisCursor.getString(thisCursor.getColumnIndex("devicetype"));
		String deviceVersion = thisCursor.getString(thisCursor.getColumnIndex("version"));
		String isdevice = thisCursor.getString(thisCursor.getColumnIndex("isdevice"));
		String downloadStatus = thisCursor.getString(thisCursor.getColumnIndex("downloadfilestatus"));
		String isSyncThumb = thisCursor.getString(thisCursor.getColumnIndex("issyncthumb"));
		// Hidden by default; only the download branches below show it again.
		holder.cancelButton.setVisibility(View.GONE);
		
		String fileFullPath;
		// Avoids a doubled slash: "/Docs/" or "/Docs" with "a.jpg" both give "/Docs/a.jpg", and
		// the root gives "/a.jpg".
		if(fileReferenceFolder.endsWith("/")){
			fileFullPath = fileReferenceFolder + filename;
		}else{
			fileFullPath = fileReferenceFolder + "/" + filename;
		}
		view.setContentDescription(fileFullPath);
		holder.cancelButton.setTag(fileFullPath);
		holder.shortcutButton.setTag(fileFullPath);
		if(isSyncThumb.equalsIgnoreCase("idrivesyncthumb")){
			holder.syncIcon.setImageResource(R.drawable.idr_sync);	
			holder.syncIcon.setVisibility(View.VISIBLE);
		}else{
			holder.syncIcon.setVisibility(View.GONE);
		}
		// Runs after the full path is built, so the path keeps "/" while the checks below see
		// "Home" for the root.
		if (fileReferenceFolder.equalsIgnoreCase("/")) {
			fileReferenceFolder = "Home";
		}
		if (fileModifiedDate == null) {
			fileModifiedDate = "";
		}  
		Locale locale;
		locale = new Locale ("en");
		DateFormat formatter ; 
		formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",locale);
		Date date = null;
		// Any type other than "0" is reparsed from year-first to day-first order; if parsing
		// fails, the raw string is shown unchanged.
		if(!fileType.equals("0")){//it is a file
			try {
				date = formatter.parse(fileModifiedDate);
			} catch (Exception e) { e.printStackTrace();	}
			Locale l = new Locale ("en");
			DateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss",l);
			if(date != null){
				fileModifiedDate = f.format(date);
			}
		}
		if(!fileReferenceFolder.equals("Home")){
			fileReferenceFolder.endsWith("/");
		}
		// the cursor's name is still shown for files; the phone name only replaces the display name
		String rawFilename = filename;
		// A name containing both the phone state string and the device model is shown as the
		// default phone name; this only changes folder labels, because file rows use rawFilename.
		if(filename.indexOf(AppUtils.getPhoneState(this.context)) != -1 && filename.indexOf(AppUtils.getDeviceModel()) != -1){
			filename = this.context.getResources().getString(R.string.DEFAULT_PHONE_NAME);  
        }
		// Types other than "0" (folder) and "1" (file) skip both branches, leaving the name, size
		// and icon as the recycled view had them.
		if(fileType.equals("0")){//it is a folder
			// The "My Device Backup" folder keeps the android icon unless its device type is
			// "folder".
			if(!filename.equals("My Device Backup")){
				// Device rows show the nickname or name found in the device list instead of the
				// stored name.
				if(isdevice.equals("1")){
					filename = AppUtils.findNicknameOrName(filename,DeviceList.getDevices(context));
				}
				// An empty type, "folder" and unknown types all fall back to the folder icon.
				if (devicetype.equalsIgnoreCase("android")) {
					holder.iconView.setImageResource(R.drawable.android);
				}else if(devicetype.equalsIgnoreCase("iphone")){
					holder.iconView.setImageResource(R.drawable.iphone);
				}else if(devicetype.equalsIgnoreCase("ipad")){
					holder.iconView.setImageResource(R.drawable.ipad);
				}else if(devicetype.equalsIgnoreCase("ipod touch")){
					holder.iconView.setImageResource(R.drawable.iphone);
				}else if(devicetype.equalsIgnoreCase("WindowsPhone")){
					holder.iconView.setImageResource(R.drawable.windows_ft);
				}else if(devicetype.equalsIgnoreCase("") || devicetype.equalsIgnoreCase("folder")){
					holder.iconView.setImageResource(R.drawable.folder_ft);
				}else if(devicetype.equalsIgnoreCase("INSTAGRAM")){
					holder.iconView.setImageResource(R.drawable.instagram_ft); 
				}else if(devicetype.equalsIgnoreCase("FACEBOOK")){
					holder.iconView.setImageResource(R.drawable.facebook_icon);
				}
				else{
					holder.iconView.setImageResource(R.drawable.folder_ft);
				}
			}else{
				holder.iconView.setImageResource(R.drawable.android);
				if(devicetype != null){
	                if(devicetype.equals("folder")){
	                	holder.iconView.setImageResource(R.drawable.folder_ft);
	                }
				}
			}
			// The category icons below replace the device icon only when the parent folder matches
			// a device in the list; for the root, "Home" is what is tested.
			isSyncFolder = AppUtils.containsDevice(fileReferenceFolder, DeviceList.getDevices(context)); 
			if(isSyncFolder){
				if(filename.equals("Contacts")){
					holder.iconView.setImageResource(R.drawable.contacticon);
				}else if(filename.equals("Photos")){
					holder.iconView.setImageResource(R.drawable.photosicon_ft);
				}else if(filename.equals("Videos")){
					holder.iconView.setImageResource(R.drawable.vedioicon_ft);
				}else if(filename.equals("Calendar")){
					holder.iconView.setImageResource(R.drawable.calendaricon);
				}else if(filename.equals("Call Logs")){
					holder.iconView.setImageResource(R.drawable.calllogs_ft);
				}else if(filename.equals("Music")){
					holder.iconView.setImageResource(R.drawable.musicset_ft);
				}else if(filename.equals("SMS")){
					holder.iconView.setImageResource(R.drawable.sms_ft);
				}else if(filename.equals("Apps")){
					holder.iconView.setImageResource(R.drawable.app_ft);
				}else if(filename.equals("Other Files")){
					holder.iconView.setImageResource(R.drawable.sd_ft);
				}
			}
			holder.nameView.setText(filename);
			holder.sizeView.setVisibility(View.GONE);
			holder.dateView.setVisibility(View.GONE);  
			holder.iconView.setVisibility(View.VISIBLE);
			// Clears a video badge left from a file row this view showed before.
			if(holder.videoIcon.getVisibility() == View.VISIBLE)
				holder.videoIcon.setVisibility(View.GONE);
		}else if (fileType.equals("1")) {//it is a file
			if (AppUtils.isVideoFile(rawFilename) && fileType.equals("1")) {
				holder.videoIcon.setVisibility(View.VISIBLE);
			}else{
				holder.videoIcon.setVisibility(View.GONE);
			}
			// formatByteSize turns the contentlength column into display text.
			String GsLength = AppUtils.formatByteSize(fileLength);
			holder.sizeView.setVisibility(View.VISIBLE);
			holder.dateView.setVisibility(View.VISIBLE);
			holder.nameView.setText(rawFilename);
			holder.sizeView.setText(GsLength);
			holder.dateView.setText(fileModifiedDate);
			
			String downloadContentSize = null;
			// The constructor's cast means context is a ShortcutActivity whenever this adapter
			// exists.
			if(context instanceof ShortcutActivity){
				downloadContentSize = ((ShortcutActivity)context).getDownloadProgress(fileFullPath);
			}
			// A progress of "100" shows the row as finished, whatever downloadfilestatus says.
			if(downloadContentSize.equalsIgnoreCase("100")){
				holder.dateView.setTextColor(Color.BLACK);
				holder.dateView.setText(fileModifiedDate);
				if(shortcutVisible.equalsIgnoreCase("yes")){
		    		holder.shortcutButton.setVisibility(View.VISIBLE);
		    	}
				holder.cancelButton.setVisibility(View.GONE);
			}else{
				// Otherwise downloadfilestatus decides: "finished" and "notinqueue" look normal,
				// "new" and "started" show the cancel button with red text, and other or null
				// values look normal.
				if(downloadStatus != null){
					if(downloadStatus.equals("finished")||downloadStatus.equals("notinqueue")){
						holder.dateView.setTextColor(Color.BLACK);
						holder.dateView.setText(fileModifiedDate);
						if(shortcutVisible.equalsIgnoreCase("yes")){
				    		holder.shortcutButton.setVisibility(View.VISIBLE);
				    	}
						holder.cancelButton.setVisibility(View.GONE);
					}else if(downloadStatus.equals("new")){
						// The shortcut button is hidden while a download is pending or running;
						// with dedup off it is already hidden.
						if(shortcutVisible.equalsIgnoreCase("yes")){
				    		holder.shortcutButton.setVisibility(View.GONE);
				    	}
						holder.cancelButton.setVisibility(View.GONE); 
						
						// For a "new" row, the activity's own status tells whether it has begun:
						// anything but "started" shows the queued message, "started" shows the
						// percentage.
						String position1 = "";
						if(context instanceof ShortcutActivity){
							position1 = ((ShortcutActivity)context).getDownloadStatus(fileFullPath);
						}

						if(!position1.equals("started")){
							holder.cancelButton.setVisibility(View.VISIBLE);
						    holder.dateView.setTextColor(Color.RED);
						    holder.dateView.setText(context.getResources().getString(R.string.MESG_FAV_DOWNLOADING));
						}else{
							holder.cancelButton.setVisibility(View.VISIBLE);
							holder.dateView.setTextColor(Color.RED);
						    holder.dateView.setText(downloadContentSize+context.getResources().getString(R.string.downloaded));
						}
					}else if(downloadStatus.equals("started")){
						if(shortcutVisible.equalsIgnoreCase("yes")){
				    		holder.shortcutButton.setVisibility(View.GONE);
				    	}
						holder.cancelButton.setVisibility(View.VISIBLE);
						holder.dateView.setTextColor(Color.RED);
						holder.dateView.setText(downloadContentSize+context.getResources().getString(R.string.downloaded));
					}else{
						if(shortcutVisible.equalsIgnoreCase("yes")){
				    		holder.shortcutButton.setVisibility(View.VISIBLE);
				    	}
						holder.cancelButton.setVisibility(View.GONE);
						holder.dateView.setTextColor(Color.BLACK);
						holder.dateView.setText(fileModifiedDate);
					}
				}else{//if null
					if(shortcutVisible.equalsIgnoreCase("yes")){
			    		holder.shortcutButton.setVisibility(View.VISIBLE);
			    	}
					holder.cancelButton.setVisibility(View.GONE);
					holder.dateView.setTextColor(Color.BLACK);
					holder.dateView.setText(fileModifiedDate);
				}
			}
			// The extension is the text after the last dot; a name without a dot yields the whole
			// name.
			String fileExtension = rawFilename.substring(rawFilename.lastIndexOf(".")+1);
			if(hasthumbnail.equalsIgnoreCase("y")){
				String serverId ;
				String userName ;
				String userPassword;
				String encryptionPassowrd;
				syncEnabled =prefs.getString("syncEnabled","");
				// Only when syncEnabled is "YES" do sync thumbnails use the sync account with no
				// encryption password; every other row uses the main account's server, credentials
				// and encryption password.
				if(syncEnabled.equals("YES") && isSyncThumb.equals("idrivesyncthumb")){
					userName = prefs.getString("idrivesync_username", "");
					serverId = prefs.getString("idrive_sync_server_address", "");
					userPassword = prefs.getString("idrivesync_password", "");
					encryptionPassowrd = "";
				}else{
					serverId = prefs.getString("servername", "");
					userName = prefs.getString("username", "");
					userPassword = prefs.getString("password", "");
					encryptionPassowrd = prefs.getString("encpassword", "");
				}
				// Drops a trailing slash, except for "/", before the version lookup keyed by name
				// and folder.
				if (fileReferenceFolder.length()>1 && fileReferenceFolder.endsWith("/")){
	                fileReferenceFolder = fileReferenceFolder.substring(0,fileReferenceFolder.length()-1);
	            }
				if (encryptionPassowrd == null){
	                encryptionPassowrd = "";
	            }
				// A non-empty encryption password goes through AppUtils.encryptPassword before
				// being sent as pvtkey.
				if (!encryptionPassowrd.equalsIgnoreCase("")){
	                encryptionPassowrd = AppUtils.encryptPassword(context.getApplicationContext(), encryptionPassowrd);
	            }
				String version;
				// The last argument selects the stored version for the sync ("1") or main ("0")
				// source.
				if(isSyncThumb.equals("idrivesyncthumb")){
                   version =AppUtils.getStringByKeys(context,rawFilename,fileReferenceFolder,"1");
                }else{
                   version =AppUtils.getStringByKeys(context,rawFilename,fileReferenceFolder,"0");
                }
                // Logic for dedup feature
				String pathStr = "";
				String deviceId;
				try {
					// With dedup on, non-sync thumbnails are requested by device id plus the path
					// suffix; otherwise they are requested by the full path. Every parameter
					// except version is URL-encoded as UTF-8.
					if(AppUtils.getDedupSetting(context).equalsIgnoreCase("yes") && !isSyncThumb.equalsIgnoreCase("idrivesyncthumb")){
                        deviceId = thisCursor.getString(thisCursor.getColumnIndex("device_id_byserver"));
                        pathStr = AppUtils.getPathSuffix(fileFullPath);
                        pathStr = "https://"+serverId+"/sc/evs/getThumbnail?uid="+URLEncoder.encode(userName,"UTF-8")+"&pwd="+URLEncoder.encode(userPassword,"UTF-8")+"&device_id="+URLEncoder.encode(deviceId,"UTF-8")+"&p="+URLEncoder.encode(pathStr,"UTF-8")+"&thumbnail_type=T&version="+version+"&pvtkey="+URLEncoder.encode(encryptionPassowrd,"UTF-8");
                	}else{
                		pathStr = "https://"+serverId+"/sc/evs/getThumbnail?uid="+URLEncoder.encode(userName,"UTF-8")+"&pwd="+URLEncoder.encode(userPassword,"UTF-8")+"&p="+URLEncoder.encode(fileFullPath,"UTF-8")+"&thumbnail_type=T&version="+version+"&pvtkey="+URLEncoder.encode(encryptionPassowrd,"UTF-8");
                	}
				}catch (UnsupportedEncodingException e) {
					// UTF-8 is a charset every Java platform must support, so this catch is not
					// expected to run.
					e.printStackTrace();
				}
				AppUtils.loadThumbnail(context.getApplicationContext(), holder.iconView, pathStr);  
		    }else{//no thumb 
		    	// Without a thumbnail, the icon is chosen from the file extension.
		    	holder.iconView.setImageResource(AppUtils.getFileIconResource(fileExtension));
	        }
		}
		if(viewMode == UploadColumns.NORMAL_MODE){
			holder.checkBox.setVisibility(View.GONE);
		}else{
			holder.checkBox.setVisibility(View.VISIBLE);
			// Sync rows are looked up under "Sync" plus the path, so they are tracked apart from a
			// main-account row with the same path.
			if(isSyncThumb.equalsIgnoreCase("idrivesyncthumb")){
				if(this.selectedItems.containsKey("Sync"+fileFullPath)){
					holder.checkBox.setChecked(true);
				}else {
					holder.checkBox.setChecked(false);
				}
			}
			else{
				if(this.selectedItems.containsKey(fileFullPath)){
				holder.checkBox.setChecked(true);
				}else {
					
					holder.checkBox.setChecked(false);
				}
			}
		}
		return view;
	}
	
	/**
	 * Set from the dedup setting when rows are inflated; "yes" shows the shortcut buttons.
	 */
	private String shortcutVisible = "";
	private Cursor cursor = null;
	@Override
	public int getItemViewType (int position) {
		return position;
	}
	@Override
	public int getViewTypeCount () {
		return 1;
	}

	/**
	 * getView here does not call bindView or newView, so rows are never bound through them.
	 */
	@Override
	public void bindView(View arg0, Context arg1, Cursor arg2) {
	}

	@Override
	public View newView(Context arg0, Cursor arg1, ViewGroup arg2) {
		return null;
	}
}
