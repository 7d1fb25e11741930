/*
 * Binds the rows of a cursor of files, folders and devices to list items in a RecyclerView. For
 * each row it picks the icon or thumbnail, the date or progress text and the upload and download
 * controls, using the row's columns, app preferences and the download state that FileListActivity
 * reports. Taps on a row or its buttons go from the holder to private handlers. These re-read the
 * cursor at the tapped position and pass the row's values to the fragment callbacks or to the
 * activity. A nested SelectionState, keyed by full path, records which rows are checked, and
 * binding reads it to restore checkbox state. If the shared DeviceList is empty when the adapter
 * is built, it is filled from a device list stored as JSON in app preferences, and binding later
 * uses it to resolve device names and special folders.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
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
import com.bumptech.glide.RequestBuilder;
import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.FileListActivity;
import com.dordero.android.idriveonline.FileListFragment;
import com.dordero.android.idriveonline.R;

import app.cursor.CursorRecyclerAdapter;
import instagram.InstagramImportTask;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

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
import com.bumptech.glide.request.target.DrawableImageViewTarget;

/**
 * <p>Cursor backed list of files, folders and devices.</p>
 */
public class FileListAdapter2 extends CursorRecyclerAdapter<FileListAdapter2.FileViewHolder> {

		/**
		 * Binding casts this to FileListActivity without a check, so binding needs that activity
		 * as host; the click handlers check with instanceof first.
		 */
		Context context;
		LayoutInflater inflater; 
		
		/**
		 * Read once in the constructor, defaulting to "no". "yes" makes loadDevices parse the
		 * unified format and changes how the phone's own row is recognised and renamed. The
		 * selection-mode click guard applies only when it is "no".
		 */
		String dedupSetting = "";
		/**
		 * appPrefs comes from AppPrefs.getPrefs(). userPrefs is the per-user file named by
		 * AppUtils.getPrefsName and is read here only for the DateFormat choice.
		 */
		SharedPreferences appPrefs, userPrefs;
		
		boolean initialized = false;
		
		/**
		 * Compared against UploadColumns.DEFAULT_MODE and SELECTION_MODE during binding and
		 * clicks; changed through setModeAndAction.
		 */
		private int viewMode = UploadColumns.DEFAULT_MODE;
		/**
		 * Matched against file names to find the row for this phone. The constructor seeds it from
		 * AppUtils.getPhoneState, and every bind overwrites it, so clicks see the value left by
		 * the latest bind.
		 */
		String evsIdentifier = "";
		/**
		 * Build.MODEL of the running device, also matched against file names to recognise this
		 * phone's row when dedup is off.
		 */
		String deviceModel = "";
		/**
		 * Overwritten on each folder or device bind with whether the row's parent is a device's
		 * referencing folder, so it reflects the last such row bound.
		 */
		boolean isSpecialFolder = false;
		
		private HttpDiskCache listener = null;
		
		/**
		 * Set from AppUtils.lookupValue for each row that has a server thumbnail and sent as the
		 * version parameter; it holds the last such row's value.
		 */
		String thumbnailVersion ="";
		/**
		 * Read from preferences in the constructor and read again before each server thumbnail is
		 * built.
		 */
		public  String syncEnabled ="" ;
		
		private int selectedPosition = -1;
		/**
		 * When this is "copyOrMove", default mode hides the restore button on rows with no active
		 * download.
		 */
		private String pendingAction = "";
		
		/**
		 * Gets clicks, long clicks and upload cancels, and is asked for upload percentages and
		 * whether the list is at the root path. Binding and cancelUpload call it without a null
		 * check, so those paths need it set.
		 */
		private FileListFragment callbacks = null;
		
		/**
		 * Construct a new adapter over the given cursor
		 * @param c the {@link Context} to use to get {@link LayoutInflater}
		 * @param cursor the cursor holding the list rows
		 * @param l the {@link SelectionListener} of the caller
		 * @param callbacks the fragment notified of clicks, long clicks and upload cancels
		 */
		public FileListAdapter2(Context c, Cursor cursor, HttpDiskCache l, FileListFragment callbacks) {
			// The base adapter keeps the cursor; every handler below reads rows back through
			// getCursor().
			super(c, cursor);
			this.context = c;
			// Created before any bind, because selection-mode binding reads it for every row.
			selection = new SelectionState();
			
			appPrefs = AppPrefs.getPrefs();
			userPrefs = c.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE);
			dedupSetting = appPrefs.getString("dedup", "no");
			// The inflater is stored once and reused by onCreateViewHolder for each new row view.
			inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			evsIdentifier = AppUtils.getPhoneState(c);
			deviceModel = Build.MODEL;
			listener = l;
			syncEnabled = appPrefs.getString("syncEnabled", "");
			initialized = true;
			
			this.callbacks = callbacks;
			
			// Runs after appPrefs and dedupSetting are set, because loadDevices reads both. A null
			// or empty shared list triggers parsing of the stored JSON; a non-empty list is left
			// as it is.
			if( DeviceList.getDevices(context) == null || DeviceList.getDevices(context).size() <= 0){
				loadDevices();
			}
		}
		
		/**
		 * set the viewMode for this adapter
		 * @param viewMode the viewMode to use
		 * @param pendingAction the action in progress, e.g. "copyOrMove"
		 */
		public void setModeAndAction(int viewMode, String pendingAction) {
			// Rows already on screen keep their look until they are rebound; binding reads both
			// values for every row.
			this.viewMode = viewMode;
			this.pendingAction = pendingAction;
		}
		
		public int getViewMode() {
			return this.viewMode;
		}
		
		/**
		 * Reads the tapped row's columns and forwards them to callbacks.onItemClicked together
		 * with that row's checkbox, so the fragment can toggle selection or open the item.
		 */
		private void handleItemClick(int index,CheckBox checkBox) {
			Cursor cursor  = getCursor();
			
			// A null cursor, a position past the end, or a closed cursor ends the click quietly.
			// This can happen when the cursor was swapped or closed after the row was laid out.
			if(cursor == null)
				return;
			
			if(index >= cursor.getCount())
				return;
			
			if(cursor.isClosed())
				return;
			
			// Moves the adapter's shared cursor; the column reads below depend on this position.
			cursor.moveToPosition(index);
			
			int ftIndex = cursor.getColumnIndex("filetype");
			String fileType = cursor.getString(ftIndex);
			
			int fnIndex = cursor.getColumnIndex("filename");
			String fileName = cursor.getString(fnIndex);
			
			int lmIndex = cursor.getColumnIndex("lastmodifieddate");
			String date = cursor.getString(lmIndex);
			
			int hasThumbnailIndex = cursor.getColumnIndex("hasthumbnail");
			String hasthumbnail = cursor.getString(hasThumbnailIndex);
			
			int versionIndex = cursor.getColumnIndex("version");
			String version = cursor.getString(versionIndex);
			
			int devIndex = cursor.getColumnIndex("devicetype");
			String devicetype = cursor.getString(devIndex);
			
			String device_id_byserver = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
			
			String uploadStatus = cursor.getString(cursor.getColumnIndex("uploadstatus"));
			
			// In selection mode with dedup off, tapping this phone's own android row does nothing.
			// Example: with identifier "abc" and model "Pixel", a row named "Pixel_abc" of type
			// android is ignored. Binding hides that row's checkbox under the same test.
			if(viewMode == UploadColumns.SELECTION_MODE.intValue() && fileName.contains(evsIdentifier) && dedupSetting.equalsIgnoreCase("no") && devicetype.equalsIgnoreCase("android") && fileName.contains(deviceModel)){
				
				return;
			}
			// With no callbacks, the click is dropped.
			if(callbacks != null)
				callbacks.onItemClicked(fileName,fileType, date, hasthumbnail,version,device_id_byserver,checkBox,uploadStatus);
		}
		
		/**
		 * Uses the same guards and column reads as handleItemClick and also passes devicetype. It
		 * has no selection-mode guard, so long presses reach the fragment for every row, this
		 * phone's included.
		 */
		private void handleItemLongClick(int index,CheckBox checkBox) {
			Cursor cursor  = getCursor();
			
			if(cursor == null)
				return;
			
			if(index >= cursor.getCount())
				return;
			
			if(cursor.isClosed())
				return;
			
			cursor.moveToPosition(index);
			
			int ftIndex = cursor.getColumnIndex("filetype");
			String fileType = cursor.getString(ftIndex);
			
			int fnIndex = cursor.getColumnIndex("filename");
			String fileName = cursor.getString(fnIndex);
			
			int lmIndex = cursor.getColumnIndex("lastmodifieddate");
			String date = cursor.getString(lmIndex);
			
			int hasThumbnailIndex = cursor.getColumnIndex("hasthumbnail");
			String hasthumbnail = cursor.getString(hasThumbnailIndex);
			
			int versionIndex = cursor.getColumnIndex("version");
			String version = cursor.getString(versionIndex);
			
			String device_id_byserver = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
			
			int devIndex = cursor.getColumnIndex("devicetype");
			String devicetype = cursor.getString(devIndex);
			
			String uploadStatus = cursor.getString(cursor.getColumnIndex("uploadstatus"));
			
			
			
			if( callbacks != null)
				callbacks.onItemLongClicked(fileName,fileType, date, hasthumbnail,version,device_id_byserver,checkBox,devicetype,uploadStatus);
		}
		
		/**
		 * Passes the row's index, file name and device type to FileListActivity.onFileSelected,
		 * but only while a network is connected and the context is that activity.
		 */
		private void openItem(int index){
			/**
			 * open the item when the network is available,
			 * otherwise show a toast
			 */	
			Cursor cursor  = getCursor();
			if(cursor == null)
				return;
			if(index>= cursor.getCount())
				return;
			if(getCursor() != null && !getCursor().isClosed()){
				getCursor().moveToPosition(index);
				int fnIndex = getCursor().getColumnIndex("filename");
				String fileName = getCursor().getString(fnIndex);
				
				int devIndex = getCursor().getColumnIndex("devicetype");
				String devicetype = getCursor().getString(devIndex);
				// The network is checked before the activity is called; without a connection the
				// user sees a short toast and the activity is not told.
				if(AppUtils.isNetworkConnected(context)){		
					// Index and cursor are checked again because the activity call takes the raw
					// index as well as the values read.
					if(context instanceof FileListActivity && getCursor() != null && index < getCursor().getCount()){
							((FileListActivity)context).onFileSelected(index,fileName,devicetype);
					}		
				} else {
					Toast.makeText(context, AppUtils.getNoInternetMessage(context), Toast.LENGTH_SHORT).show();
				}
			}
		
		}
		
		
		/**
		 * View holder for one row of the list.
		 */
		public class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener {
			
			
			/**
			 * View references are looked up once per holder and reused each time the holder is
			 * rebound to another row.
			 */
			View rootView;
			ImageView icon;
			TextView nameText;
			TextView sizeText;
			TextView dateText; 
			ImageView favIcon;
			CheckBox checkBox;
			ImageView restoreButton;
			ImageView cancelDownloadButton;
			View strokeView;
			ViewGroup topLayout; 
			ImageView videoIcon;
			ProgressBar fbProgress;
			ImageView fbDoneIcon;
			
			//upload progress views
			ProgressBar uploadProgress;
			TextView waitingText;
			ImageView uploadCancelButton;
			View divider;
			
			/**
			 * Finds every child view in R.layout.listitem and wires the listeners. The three
			 * buttons share this holder's onClick, which tells them apart by view id.
			 */
			public FileViewHolder(View view) {
				super(view);
				
				rootView = view;
				icon = (ImageView)view.findViewById(R.id.id_listimage);
				nameText = (TextView)view.findViewById(R.id.listdata);
				sizeText = (TextView)view.findViewById(R.id.size);
				dateText = (TextView)view.findViewById(R.id.lmd);
				favIcon = (ImageView)view.findViewById(R.id.id_fav);
				checkBox = (CheckBox)view.findViewById(R.id.id_checkBox);
				restoreButton = (ImageView) view.findViewById(R.id.id_restore);
				cancelDownloadButton = (ImageView)view.findViewById(R.id.id_download_cancel);
				strokeView = view.findViewById(R.id.id_cel_strock);
				topLayout = (ViewGroup)view.findViewById(R.id.topLayout);
				videoIcon = (ImageView)view.findViewById(R.id.vdoIcon);
				fbProgress = (ProgressBar)view.findViewById(R.id.progressBarFB);
				fbDoneIcon = (ImageView)view.findViewById(R.id.id_fb_done);
				
				//find views for upload progress
				uploadProgress  = (ProgressBar)view.findViewById(R.id.upload_progress);
				waitingText = (TextView)view.findViewById(R.id.waitingUpload);
				uploadCancelButton = (ImageView) view.findViewById(R.id.id_upload_cancel);
				divider = view.findViewById(R.id.view_divider);
				
				// Tapping the import spinner runs syncClickListener, which restarts a FACEBOOK
				// import rather than acting on this row.
				fbProgress.setOnClickListener(syncClickListener);
				cancelDownloadButton.setOnClickListener(this);
				uploadCancelButton.setOnClickListener(this);
				restoreButton.setOnClickListener(this);
				
				getLayoutPosition();
				// The root view's click and long click go to handleItemClick and
				// handleItemLongClick.
				rootView.setOnClickListener(this);
				rootView.setOnLongClickListener(this);
				
			}


			@Override
			public void onClick(View view) {
				// Each case passes getLayoutPosition() read at click time, so the handlers use the
				// row's current place in the layout. The download-cancel button goes to
				// openFileDetails, restore goes to openItem, upload cancel goes to cancelUpload,
				// and any other view, in practice the row root, is a plain item click.
				int id = view.getId();
				switch (id) {
				case R.id.id_download_cancel:
					openFileDetails(getLayoutPosition());
					break;
				case R.id.id_restore:
					openItem(getLayoutPosition());
					break;
				case R.id.id_upload_cancel:
					cancelUpload(getLayoutPosition());
					break;
				default:
					handleItemClick(getLayoutPosition(),checkBox);
					break;
				}
			}


			@Override
			public boolean onLongClick(View view) {
				handleItemLongClick(getLayoutPosition(),checkBox);
				// Returning false leaves the long press unconsumed, so the platform can still
				// deliver a click to the row when the finger lifts.
				return false;
			}
			
			
		}
		
		/**
		 * Rebuilds the row's full path and asks FileListActivity to cancel its download, passing
		 * whether AppUtils records that download as coming from sync.
		 */
		private void openFileDetails(int index){
			// Only IllegalStateException is caught and logged; any other exception from the cursor
			// reads propagates.
			try {
				if(getCursor() == null)
					return;
				getCursor().moveToPosition(index);

				int fnIndex = getCursor().getColumnIndex("filename");
				String fileName = getCursor().getString(fnIndex);
				int refIndex = getCursor().getColumnIndex("referencefolder");
				String refFolder = getCursor().getString(refIndex);

				String path;
				// Joins folder and name with exactly one slash: "/Dev_1" or "/Dev_1/" with "a.jpg"
				// both give "/Dev_1/a.jpg".
				if(refFolder.endsWith("/")){
					path = refFolder+fileName;
				} else {
					path = refFolder+"/"+fileName;
				}
				String isSyncDownload = AppUtils.getDownloadIsFromSync(context, path);
				if(context instanceof FileListActivity ){
					((FileListActivity)context).cancelDownloadAndSet(path,isSyncDownload);
				}

			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		
		/*
		 * This method will find the path of the file and pass it to the cancelUpload method.
		 */
		private void cancelUpload(int index){
			// moveToPosition returns false for an out-of-range index, and then nothing is
			// cancelled.
			if(getCursor()!=null && getCursor().moveToPosition(index)){
				if(getCursor().isClosed())
					return ;
				int fnIndex = getCursor().getColumnIndex("filename");
				String fileName = getCursor().getString(fnIndex);
				int refIndex = getCursor().getColumnIndex("referencefolder");
				String refFolder = getCursor().getString(refIndex);

				String fileToUpload;
				if(refFolder.endsWith("/")){
					fileToUpload = refFolder+fileName;
				} else {
					fileToUpload = refFolder+"/"+fileName;
				}
				// The fragment gets the joined path, built as in openFileDetails, plus the bare
				// name and folder.
				callbacks.stopUpload(fileToUpload,fileName,refFolder);
			}
		}
		
		/**
		 * parse the stored device list and hand it to {@link DeviceList}
		 */
		private void loadDevices(){
			// Parses the stored device list and replaces the shared DeviceList. An empty default
			// string makes the JSONObject constructor throw, and the catch at the end then leaves
			// DeviceList as it was.
			String tempString = appPrefs.getString("devicelist", "");
			// With dedup on, devices come from the array dedupDevices.contents. Otherwise they
			// come from the object "devices", whose keys are device ids and whose values hold the
			// fields.
			boolean isUnified = dedupSetting.equalsIgnoreCase("yes");
			try {
				if( isUnified){
					
					JSONObject devices = new JSONObject(tempString);
					// Built fresh; DeviceList.setDevices runs only when the expected keys exist,
					// so a missing key keeps the previous list.
					ArrayList<Hashtable<String, String>> devicelist = new ArrayList<Hashtable<String, String>>();;
					JSONArray jsonContentStuff;
					
					if (devices.has("dedupDevices")) {
						JSONObject jsonContentInfo = devices.getJSONObject("dedupDevices");
						if(jsonContentInfo.has("contents")){
							jsonContentStuff = jsonContentInfo.getJSONArray("contents");

							for (int i = 0; jsonContentStuff != null && i < jsonContentStuff.length(); i++) {
								Hashtable<String, String> map = new Hashtable<String, String>();
								JSONObject deviceInfo = jsonContentStuff.getJSONObject(i);
								// getString throws JSONException when one of these six keys is
								// missing, and the outer catch then ends the whole parse before
								// setDevices, so none of the devices are stored.
								String device_name = deviceInfo.getString("nick_name");
								String os = deviceInfo.getString("os");
								String uniqueId = deviceInfo.getString("uniqueId");
								String deviceId = deviceInfo.getString("device_id");
								String serverRoot = deviceInfo.getString("server_root");
								String bucketCreationTime =  deviceInfo.getString("bucket_ctime");
								
								// Example: nick_name "Tab" and uniqueId "U1" give the referencing
								// folder "/Tab_U1/".
								String referencedFolder = "/"+device_name+"_"+uniqueId+"/";
								String backupTime = "";
								String fbStatus = "";
								// BackupTime is read for INSTAGRAM and FACEBOOK entries. Only
								// FACEBOOK entries put BackupTime and FBStatus into the map,
								// further down.
								if( os.equalsIgnoreCase("INSTAGRAM") && deviceInfo.has("BackupTime")){
									backupTime = deviceInfo.getString("BackupTime");
								}
								if( os.equalsIgnoreCase("FACEBOOK") && deviceInfo.has("BackupTime")){
									backupTime =  deviceInfo.getString("BackupTime");
								}
								
								if( os.equalsIgnoreCase("FACEBOOK") && deviceInfo.has("FBStatus")){
									fbStatus =  deviceInfo.getString("FBStatus");
								}
								
								// In the unified format, Name and Nickname both take nick_name.
								map.put("Name",device_name);
								map.put("Type",os);
								map.put("Nickname",device_name);
								map.put("ReferencingFolder", referencedFolder );
								map.put("Identifier",uniqueId);
								map.put("DeviceUniqueId",deviceId);
								map.put("ServerRootId", serverRoot);
								map.put("BucketCreationTime", bucketCreationTime);
								if( os.equalsIgnoreCase("FACEBOOK")){
									map.put("BackupTime", backupTime);
									map.put("FBStatus", fbStatus);
								}
	
								devicelist.add(map);
							}
							
							DeviceList.setDevices(devicelist);
						}
					}
				} else {
					JSONObject devices = new JSONObject(tempString);
					ArrayList<Hashtable<String, String>> devicelist = new ArrayList<Hashtable<String, String>>();;
					JSONObject jsonContentStuff;
					String name = "";
					String type = "";
					if (devices.has("devices")) {
						jsonContentStuff = devices.getJSONObject("devices");
						
						JSONArray keys = jsonContentStuff.names();
						for (int i = 0; i< keys.length(); i++) {
							Hashtable<String, String> map = new Hashtable<String, String>();
							JSONObject deviceInfo = jsonContentStuff.getJSONObject(keys.getString(i));
							name = deviceInfo.getString("Name");
							type = deviceInfo.getString("Type");
							String nickanme = "" ;
							// Nickname has its own try, so a failure there leaves it empty instead
							// of aborting the parse.
							try {
								if(deviceInfo.has("Nickname"))
									nickanme =deviceInfo.getString("Nickname");
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							String referencedFolder =  deviceInfo.getString("ReferencingFolder");
							// Takes the text between the leading character and the last
							// underscore: "/Laptop_ABC" gives "Laptop". A folder without an
							// underscore makes substring throw, which ends the parse at the outer
							// catch.
							String refName = referencedFolder.substring(1, referencedFolder.lastIndexOf("_"));
							String finalName  = name;
							// The folder-derived name wins when it differs from Name ignoring
							// case. Name "laptop" with "/Laptop_ABC" keeps "laptop", and Name
							// "Old" gives "Laptop".
							if(!name.equalsIgnoreCase(refName)){
								finalName  = refName;
							}
							String identifier = deviceInfo.getString("Identifier");
							String backupTime = "";
							String fbStatus = "";
							if( type.equalsIgnoreCase("FACEBOOK") && deviceInfo.has("BackupTime")){
								backupTime = deviceInfo.getString("BackupTime");
							}
							if( type.equalsIgnoreCase("FACEBOOK") && deviceInfo.has("FBStatus")){
								fbStatus =  deviceInfo.getString("FBStatus");
							}

							map.put("Name",finalName);
							map.put("Type",type);
							// The Nickname key is added only when the value is non-empty, so
							// lookups in DeviceList must allow it to be absent.
							if(nickanme != null && !nickanme.equalsIgnoreCase(""))
								map.put("Nickname",nickanme);
							map.put("ReferencingFolder", referencedFolder );
							map.put("Identifier",identifier);
							
							if( type.equalsIgnoreCase("FACEBOOK")){
								map.put("BackupTime", backupTime);
								map.put("FBStatus", fbStatus);
							}
							devicelist.add(map);
						}
						
						DeviceList.setDevices(devicelist);
						
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void bindViewHolder(FileViewHolder holder, Cursor cursor, final int position) {
			String filetype_s = "";
			String filename = "";
			String filesize = "";
			String date = "";
			String referencedFolder = "";
			String deviceType = "";
			String fullPath ="";
			String hasthumbnail ="";
			String devicename ="";
			String isDevice="";
			String uploadStatus = "";
			String fileSrcPath = "";
			String device_id_byserver = "";
			
			// Each value comes from the current cursor row; the base adapter supplies the cursor
			// already positioned for this holder.
			filetype_s = cursor.getString(cursor.getColumnIndex("filetype"));
			filename = cursor.getString(cursor.getColumnIndex("filename"));
			filesize = cursor.getString(cursor.getColumnIndex("contentlength"));
			date = cursor.getString(cursor.getColumnIndex("lastmodifieddate"));
			hasthumbnail = cursor.getString(cursor.getColumnIndex("hasthumbnail"));
			referencedFolder = cursor.getString(cursor.getColumnIndex("referencefolder"));
			deviceType = cursor.getString(cursor.getColumnIndex("devicetype"));
			cursor.getString(cursor.getColumnIndex("version"));
			isDevice = cursor.getString(cursor.getColumnIndex("isdevice"));
			uploadStatus = cursor.getString(cursor.getColumnIndex("uploadstatus"));
			fileSrcPath = cursor.getString(cursor.getColumnIndex("filesrcpath"));
			device_id_byserver = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
			
			if(date==null)date="";//an empty date is okay; a null date isn't 
			Locale locale = new Locale("en");
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss",locale);
			// The user's choice defaults to "MM/DD/YYYY". "DD/MM/YYYY" selects dd/MM/yyyy and
			// "YYYY/MM/DD" selects yyyy/MM/dd; any other value keeps the dd/MM/yyyy set above.
			// Each adds HH:mm:ss and uses the English locale.
			String tempDate = userPrefs.getString("DateFormat", "MM/DD/YYYY");
			
			if( tempDate != null && !tempDate.equalsIgnoreCase("DD/MM/YYYY") ){
				if( tempDate.equalsIgnoreCase("MM/DD/YYYY"))
					sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss",locale);
				else if( tempDate.equalsIgnoreCase("YYYY/MM/DD"))
					sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",locale);
			} else {
				sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss",locale);
			}
			// The pattern server dates are expected in; a successful parse is reformatted into the
			// user's pattern.
			SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",locale);
			Date newDate = null;
			// Dates are reformatted only for rows whose filetype is not "0", the rows that get
			// file icons below.
			if(!filetype_s.equals("0")){
				try {
					// A value in yyyy/MM/dd HH:mm:ss form parses directly. A value that fails is
					// treated as epoch milliseconds, and a non-numeric one then throws
					// NumberFormatException out of the catch.
					newDate = df.parse(date);
				} catch (ParseException e) { //Unified Dates
					
					if(!date.equals("")){
						date = sdf.format( new Date( Long.parseLong(date)));
					}
				}
				if(newDate != null ){
					date = sdf.format(newDate);
				}
			}
			// Joins with one slash. The result keys download status, selection, the content
			// description and the thumbnail path.
			if(referencedFolder.endsWith("/")){
				fullPath = referencedFolder+filename;
			} else {
				fullPath = referencedFolder+"/"+filename;
			}
			
			// A null status means there is no download record; the branches below treat null as
			// its own case.
			String downloadStatus = AppUtils.getDownloadStatus(context, fullPath);
			// "1" marks an offline favourite, checked later before the offline icon is shown.
			String isOfflineFav = ((FileListActivity) context).buildPathFromFragment(context, filename,referencedFolder,"0");
			
			if(deviceType == null)
				deviceType = "";

			//rewrite filename using the device identifier, if applicable
			if(dedupSetting.equalsIgnoreCase("yes"))
				evsIdentifier = AppUtils.getPhoneState(context.getApplicationContext());
			else
				evsIdentifier = appPrefs.getString("evsidentifier", "");
			
			// evsIdentifier was just reset: to the phone state under dedup, otherwise to the
			// stored "evsidentifier" preference.
			boolean containsDeviceIdentifier = filename.contains(evsIdentifier);
			
			if(containsDeviceIdentifier){
				// Under dedup, the row is renamed only when its name equals the "current_device"
				// preference ignoring case. Without dedup, the name must contain the device model,
				// and the checkbox is hidden as well.
				if(dedupSetting.equalsIgnoreCase("yes")){
					String curDevice = appPrefs.getString("current_device", "");
					if(deviceType.equalsIgnoreCase("android") && filename.equalsIgnoreCase(curDevice)) //for dedup if  current_device name and file name is equal than rewrite filename to my phone 
						filename = context.getResources().getString(R.string.DEFAULT_PHONE_NAME);
				} else {
					if(deviceType.equalsIgnoreCase("android") && filename.contains(deviceModel)){
						holder.checkBox.setVisibility(View.GONE);
						filename = context.getResources().getString(R.string.DEFAULT_PHONE_NAME);
					}
				}
			}
			
			holder.rootView.setContentDescription(fullPath);
			
			// set icon and background for type
			
			// type images
			holder.topLayout.setBackgroundResource(R.color.white);
			holder.strokeView.setVisibility(View.GONE);
			holder.divider.setVisibility(View.VISIBLE);
			// The download-cancel button is tagged with the full path and the restore button with
			// the cursor position.
			holder.cancelDownloadButton.setTag(fullPath);
			holder.restoreButton.setTag(cursor.getPosition());
			holder.favIcon.setVisibility(View.GONE);
			holder.icon.setVisibility(View.VISIBLE);
			
			holder.sizeText.setVisibility(View.GONE);
			
			holder.dateText.setVisibility(View.GONE);
			
			/********** Facebook / Instagram progress and done icon *************/
			
			holder.fbProgress.setVisibility(View.INVISIBLE);
			holder.fbDoneIcon.setVisibility(View.GONE);
			
			// Rows with filetype "0" get device or folder icons; all others get an icon from their
			// extension and, further down, file state.
			if(filetype_s.equalsIgnoreCase("0")){
				// This phone's renamed row uses the android icon, or the folder icon if devicetype
				// is "folder", on a highlighted background. With more than one item, a stroke
				// replaces its divider.
				if(filename.equals(context.getResources().getString(R.string.DEFAULT_PHONE_NAME))){
					holder.icon.setImageResource(R.drawable.android_ft);
					if(deviceType.equals("folder")){
						holder.icon.setImageResource(R.drawable.folder_ft);
					}
					
					holder.topLayout.setBackgroundResource(R.color.mydevice_backup_bg);
					if(getItemCount() >1){
						holder.strokeView.setVisibility(View.VISIBLE);
						holder.divider.setVisibility(View.GONE);
					}
				} else {
					// Device rows look up their identifier and display name in DeviceList.
					// devicename then keys the FACEBOOK status preference below; it stays empty
					// for non-device rows.
					if(isDevice.equals("1")){
						devicename = AppUtils.findIdentifier(filename,DeviceList.getDevices(context));
						filename = AppUtils.findNicknameOrName(filename,DeviceList.getDevices(context));
					} else {
						devicename = "";
					}
					// The first matching device type wins. "ipod touch" reuses the iphone icon,
					// and the Mac, Microsoft and Windows tests use case-sensitive contains.
					if(deviceType.equalsIgnoreCase("android")){
						holder.icon.setImageResource(R.drawable.android_ft);
					} 
					else if(deviceType.equalsIgnoreCase("iphone")){
						holder.icon.setImageResource(R.drawable.iphone_ft);
					}
					else if(deviceType.equalsIgnoreCase("ipad")){
						holder.icon.setImageResource(R.drawable.ipad_ft);
					}
					else if(deviceType.equalsIgnoreCase("ipod touch")){
						holder.icon.setImageResource(R.drawable.iphone_ft);
					}
					else if(deviceType.contains("Mac")){
						holder.icon.setImageResource(R.drawable.mac);
					}
					else if(deviceType.contains("Microsoft") || deviceType.contains("Windows")|| deviceType.equalsIgnoreCase("WindowsPhone") ){
						holder.icon.setImageResource(R.drawable.windows_ft);
					}
					else if(deviceType.equalsIgnoreCase("Photos-android") || deviceType.equalsIgnoreCase("Photos-IOS") ){
						holder.icon.setImageResource(R.drawable.idrive_photos_ft);
					}//facebook and instagram
					else if(deviceType.equalsIgnoreCase("INSTAGRAM")){
						holder.icon.setImageResource(R.drawable.instagram_ft);
						SharedPreferences prefs = AppPrefs.getPrefs();
						// While a backup is started, the spinner shows and a new
						// InstagramImportTask is created on this bind and started on the thread
						// pool unless its importSuccess flag is set. Otherwise the "completed"
						// preference alone decides whether the done icon appears.
						if( AppUtils.isInstagramBackupStarted(context)){
							holder.fbProgress.setVisibility(View.VISIBLE);
							InstagramImportTask tasker =  new InstagramImportTask(context);
							if( !tasker.importSuccess)
								tasker.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
						} else {
							if( prefs.getBoolean("completed", false)){
								holder.fbProgress.setVisibility(View.INVISIBLE);
								holder.fbDoneIcon.setVisibility(View.VISIBLE);
							} else if( prefs.getBoolean("incomplete", false)){
								holder.fbProgress.setVisibility(View.INVISIBLE);
								holder.fbDoneIcon.setVisibility(View.GONE);
								
							} else {
								holder.fbProgress.setVisibility(View.INVISIBLE);
								holder.fbDoneIcon.setVisibility(View.GONE);
							}
						}
					}
					else if(deviceType.equalsIgnoreCase("FACEBOOK") || deviceType.contains("FACEBOOK")){
						holder.icon.setImageResource(R.drawable.facebook_icon);
						// The status preference keyed by devicename picks the state. "started"
						// shows the spinner and starts a FacebookImportTask for the started ids
						// unless it is importing, and "completed" shows the done icon.
						// "incomplete" and any other value show neither.
						if( AppUtils.getPreferenceString(context, devicename ).equalsIgnoreCase("started")){
							holder.fbProgress.setVisibility(View.VISIBLE);
							ArrayList<String> ids = AppUtils.findFacebookIdsByType(context, "started");
							FacebookImportTask tasker =  new FacebookImportTask(context,ids);
							if( !tasker.importing)
								tasker.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
						} else if( AppUtils.getPreferenceString(context, devicename ).equalsIgnoreCase("completed")){
							holder.fbProgress.setVisibility(View.INVISIBLE);
							holder.fbDoneIcon.setVisibility(View.VISIBLE);
						} else if( AppUtils.getPreferenceString(context, devicename ).equalsIgnoreCase("incomplete")){
							holder.fbProgress.setVisibility(View.INVISIBLE);
							holder.fbDoneIcon.setVisibility(View.GONE);
						} else {
							holder.fbProgress.setVisibility(View.INVISIBLE);
							holder.fbDoneIcon.setVisibility(View.GONE);
						}
					}  
					else if( !deviceType.equalsIgnoreCase("") && deviceType.equalsIgnoreCase("folder")){
						holder.icon.setImageResource(R.drawable.folder_ft);
					} else {
						holder.icon.setImageResource(R.drawable.folder_ft);
					}
					// The field is set as a side effect. When the parent path plus "/" is a
					// device's referencing folder, the exact, case-sensitive names below get their
					// own category icons.
					if(isSpecialFolder = AppUtils.isReferencedFolder(referencedFolder+"/",DeviceList.getDevices(context))){
						if(filename.equals("Contacts")){
							holder.icon.setImageResource(R.drawable.contacticon_ft);
						}
						else if(filename.equals("Photos")){
							holder.icon.setImageResource(R.drawable.photosicon_ft);
						}
						else if(filename.equals("Videos")){
							holder.icon.setImageResource(R.drawable.vedioicon_ft);
						}
						else if(filename.equals("Calendar")){
							holder.icon.setImageResource(R.drawable.calendaricon_ft);
						}
						else if(filename.equals("Call Logs")){
							holder.icon.setImageResource(R.drawable.calllogs_ft);
						}
						else if(filename.equals("SMS")){
							holder.icon.setImageResource(R.drawable.sms_ft);
						}
						else if(filename.equals("Apps")){
							holder.icon.setImageResource(R.drawable.app_ft);
						}
						else if(filename.equals("Other Files")){
							holder.icon.setImageResource(R.drawable.sd_ft);
						}
						else if(filename.equals("Music")){
							holder.icon.setImageResource(R.drawable.musicset_ft);
						}
					}				
				}
				
			} else {
				//Get Image File Icon Resource
				String fileExtention = filename.substring(filename.lastIndexOf(".")+1);
				// Uses the text after the last dot; a name without a dot uses the whole name as
				// its extension.
				holder.icon.setImageResource(AppUtils.getFileIconResource(fileExtention));
			}

			// The showFullFileName preference picks wrapping over a single line truncated in the
			// middle.
			if(appPrefs.getBoolean("showFullFileName", false)){
				holder.nameText.setSingleLine(false);
				holder.nameText.setEllipsize(null);
			} else {
				holder.nameText.setSingleLine(true);
				holder.nameText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			}
			holder.nameText.setText(filename);
			//---------------------------
			int progress = 0;
			// Progress stays 0 unless the host is FileListActivity, which reports it for the full
			// path.
			if(context instanceof FileListActivity )
				progress = ((FileListActivity)context).getDownloadProgressFor(fullPath);
			// The video badge is hidden on folder and device rows because a recycled holder may
			// still show it.
			if(filetype_s.equals("0")){
				if(holder.videoIcon.getVisibility() == View.VISIBLE){
					holder.videoIcon.setVisibility(View.GONE);
				}

			} else {
				// Only rows with filetype "1" and a name AppUtils treats as video get the badge.
				if(AppUtils.isVideoFile(filename) && filetype_s.equals("1")){
					holder.videoIcon.setVisibility(View.VISIBLE);
				}else{
					holder.videoIcon.setVisibility(View.GONE);
				}
				
				//check for upload status and set layout items accordingly
				if(uploadStatus.equalsIgnoreCase("new")){

					// A queued upload shows the waiting text and a cancel button in place of size,
					// date and download buttons. Its icon comes from the local source file when
					// one is recorded.
					holder.sizeText.setVisibility(View.GONE);
					holder.dateText.setVisibility(View.GONE);
					
					holder.restoreButton.setVisibility(View.GONE);
					holder.cancelDownloadButton.setVisibility(View.GONE);
					
					
					holder.waitingText.setVisibility(View.VISIBLE);
					 holder.uploadProgress.setVisibility(View.GONE);
					holder.uploadCancelButton.setVisibility(View.VISIBLE);
					 
					if( !fileSrcPath.equals("")){
						String fileExtention = filename.substring(filename.lastIndexOf(".")+1);
						AppUtils.loadThumbnail(context, new DrawableImageViewTarget(holder.icon),
								Uri.fromFile(new File(fileSrcPath)), fileExtention);
					}
				} else if(uploadStatus.equalsIgnoreCase("started")){

					// An active upload shows a progress bar. The fragment reports its percent
					// keyed by source path, and 0 is used when none is known.
					holder.sizeText.setVisibility(View.GONE);
					holder.dateText.setVisibility(View.GONE);
					
					holder.restoreButton.setVisibility(View.GONE);
					holder.cancelDownloadButton.setVisibility(View.GONE);

					
					holder.waitingText.setVisibility(View.GONE);
					holder.uploadProgress.setVisibility(View.VISIBLE);
					holder.uploadCancelButton.setVisibility(View.VISIBLE);
					
					Integer uploadPercent = callbacks.getUploadPercent(fileSrcPath);
					if( uploadPercent != null)
						holder.uploadProgress.setProgress(uploadPercent);
					else{
						holder.uploadProgress.setProgress(0);

					}

					if( !fileSrcPath.equals("")){
						String fileExtention = filename.substring(filename.lastIndexOf(".")+1);
						AppUtils.loadThumbnail(context, new DrawableImageViewTarget(holder.icon),
								Uri.fromFile(new File(fileSrcPath)), fileExtention);
					}
				} else {
					// A row that is not uploading shows size and date. The download status then
					// decides the date text and which of restore or cancel-download appears.
					if( !fileSrcPath.equals("")){
						String fileExtention = filename.substring(filename.lastIndexOf(".")+1);
						AppUtils.loadThumbnail(context, new DrawableImageViewTarget(holder.icon),
								Uri.fromFile(new File(fileSrcPath)), fileExtention);
					}
					holder.waitingText.setVisibility(View.GONE);
					holder.uploadProgress.setVisibility(View.GONE);
					holder.uploadCancelButton.setVisibility(View.GONE);
					
					//if file doesn't have download status, then assume it to be file from server.
					holder.sizeText.setVisibility(View.VISIBLE);
					holder.dateText.setVisibility(View.VISIBLE);
					holder.sizeText.setText(AppUtils.formatByteSize(filesize));
					
					// A finished download checked through AppUtils comes first, before the status
					// string is examined.
					if(AppUtils.isDownloadFinished(context, fullPath)){
						holder.dateText.setTextColor(ContextCompat.getColor(context, R.color.filelisting_date_txt_color));
						holder.dateText.setText(date);
						holder.cancelDownloadButton.setVisibility(View.GONE);
					} else if( downloadStatus == null){
						holder.cancelDownloadButton.setVisibility(View.GONE);
						holder.dateText.setTextColor(ContextCompat.getColor(context, R.color.filelisting_date_txt_color));
						holder.dateText.setText(date);
					}
					else if((downloadStatus.equals("finished") || downloadStatus.equals("notinqueue"))){
						holder.dateText.setTextColor(ContextCompat.getColor(context, R.color.filelisting_date_txt_color));
						holder.dateText.setText(date);
						holder.cancelDownloadButton.setVisibility(View.GONE);
						holder.restoreButton.setVisibility(View.VISIBLE);
					} else if( downloadStatus.equals("new") || downloadStatus.equalsIgnoreCase("fileinqueue")){
						holder.cancelDownloadButton.setVisibility(View.VISIBLE);
						holder.restoreButton.setVisibility(View.GONE);
						if( !AppUtils.isDownloadStarted(context, fullPath)){
							holder.dateText.setTextColor(Color.RED);
							holder.dateText.setText(R.string.MESG_FAV_DOWNLOADING);
						} else {
							// A progress above 100 is shown as done: 101 displays the date, while
							// 40 displays "40" followed by the downloaded string.
							if(progress > 100){
								holder.dateText.setTextColor(ContextCompat.getColor(context, R.color.filelisting_date_txt_color));
								holder.dateText.setText(date);
							} else {
								holder.dateText.setTextColor(Color.RED);
								holder.dateText.setText(progress+context.getResources().getString(R.string.downloaded));
							}
						}

					}
					else if(downloadStatus.equals("started")){
						if(progress > 100){
							holder.dateText.setTextColor(ContextCompat.getColor(context, R.color.filelisting_date_txt_color));
							holder.dateText.setText(date);
						}
						else {
							holder.restoreButton.setVisibility(View.GONE);
							holder.cancelDownloadButton.setVisibility(View.VISIBLE);
							holder.dateText.setTextColor(Color.RED);
							holder.dateText.setText(progress+context.getResources().getString(R.string.downloaded));
						}
					}else{
						holder.restoreButton.setVisibility(View.VISIBLE);
						holder.cancelDownloadButton.setVisibility(View.GONE);
						holder.dateText.setTextColor(ContextCompat.getColor(context, R.color.filelisting_date_txt_color));
						holder.dateText.setText(date);
					}
				}

				// Offline favourites get the offline icon unless their offline status is "FAILED".
				if(isOfflineFav.equalsIgnoreCase("1")){
					if(!((FileListActivity)context).getOfflineFileStatus(context, filename, referencedFolder, "0").equalsIgnoreCase("FAILED")){
						holder.favIcon.setVisibility(View.VISIBLE);
						holder.favIcon.setImageResource(R.drawable.offline_only);
					}
				}
				//Get Image File Icon Resource
				String fileExtention = filename.substring(filename.lastIndexOf(".")+1);				
				// Rows flagged "y" get a thumbnail, either from the local source file or from the
				// server URL built below; other rows keep the extension icon.
				if(hasthumbnail.equalsIgnoreCase("y")){
					// get thumbnail from server and set it for file icon.
					String user_Name = appPrefs.getString("servername", "");
					String userName = appPrefs.getString("username", "");
					String password =  appPrefs.getString("password", "");
					String enc_password = appPrefs.getString("encpassword", "");
					
					
					syncEnabled = appPrefs.getString("syncEnabled", "");
					
					if(enc_password == null)
						enc_password = "";
					// A non-empty encrypted password is passed through AppUtils.encryptPassword
					// before it is sent as pvtkey.
					if( !enc_password.equalsIgnoreCase("") ){
						enc_password = AppUtils.encryptPassword(context.getApplicationContext(), enc_password);
					}
					thumbnailVersion = AppUtils.lookupValue(context, filename, referencedFolder,false);
					
					if(userName == null )
						userName = "";
					if( password == null )
						password = "";
					if( enc_password == null)
						enc_password = "";
					
					//getting thumbnail end point and changing parameters in case of DEDUP.
					String dedup_old = AppPrefs.getPrefs().getString("dedup", "no");
					String final_thumbnailurl ="";

					try {
						// Both URLs send uid, pwd, p, thumbnail_type and version, with values
						// URL-encoded as UTF-8. The dedup URL sends the suffix from
						// AppUtils.getPathSuffix and adds device_id; the other sends the full
						// path. pvtkey is appended only when an encrypted password exists.
						if (dedup_old.equalsIgnoreCase("yes") ){
							String encodedPath = AppUtils.getPathSuffix(fullPath);
							final_thumbnailurl = "https://"+user_Name+"/sc/evs/getThumbnail"+"?uid="
									+URLEncoder.encode(userName,"UTF-8")+"&pwd="
									+URLEncoder.encode(password,"UTF-8")
									+"&p="+URLEncoder.encode(encodedPath,"UTF-8")
									+"&thumbnail_type="+"T"
									+"&version="+thumbnailVersion+"&device_id="+URLEncoder.encode(device_id_byserver,"UTF-8");
							if(!enc_password.equals(""))
								final_thumbnailurl = final_thumbnailurl+"&pvtkey="+URLEncoder.encode(enc_password,"UTF-8");
						} else {
							final_thumbnailurl = "https://"+user_Name+"/sc/evs/getThumbnail"+"?uid="
									+URLEncoder.encode(userName,"UTF-8")+"&pwd="
									+URLEncoder.encode(password,"UTF-8")
									+"&p="+URLEncoder.encode(fullPath,"UTF-8")
									+"&thumbnail_type="+"T"
									+"&version="+thumbnailVersion;
							if(!enc_password.equals(""))
								final_thumbnailurl = final_thumbnailurl+"&pvtkey="+URLEncoder.encode(enc_password,"UTF-8");
						}
					}  catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
					// A local source file is loaded through Glide with the extension icon as
					// placeholder and a cross-fade. Without one, the server URL goes to
					// AppUtils.loadThumbnailWithFallback along with the file size.
					if( !fileSrcPath.equals("")){
						RequestBuilder<Drawable> req = Glide.with(context).load(Uri.fromFile(new File(fileSrcPath))).placeholder(AppUtils.getFileIconResource(fileExtention)).centerCrop();

						req.transition(DrawableTransitionOptions.withCrossFade()).into(holder.icon);
					}else{

						AppUtils.loadThumbnailWithFallback(context, holder.icon, final_thumbnailurl, filesize);
					}
				} else {
					holder.icon.setImageResource(AppUtils.getFileIconResource(fileExtention));
				}
			}

			// This pass runs for every row, folders and devices included. In default mode the
			// checkbox is hidden, and download rows show restore or cancel according to status,
			// with restore also hidden during copyOrMove.
			if(viewMode == UploadColumns.DEFAULT_MODE.intValue()){
				holder.checkBox.setVisibility(View.GONE);
				if(uploadStatus.equalsIgnoreCase("new")){
					holder.uploadProgress.setVisibility(View.GONE);
					holder.uploadCancelButton.setVisibility(View.VISIBLE);
					holder.waitingText.setVisibility(View.VISIBLE);
					holder.restoreButton.setVisibility(View.GONE);
					holder.cancelDownloadButton.setVisibility(View.GONE);

				} else if(uploadStatus.equalsIgnoreCase("started")){
					holder.uploadProgress.setVisibility(View.VISIBLE);
					holder.uploadCancelButton.setVisibility(View.VISIBLE);
					holder.waitingText.setVisibility(View.GONE);
					holder.restoreButton.setVisibility(View.GONE);
					holder.cancelDownloadButton.setVisibility(View.GONE);
				} else {
					holder.uploadProgress.setVisibility(View.GONE);
					holder.uploadCancelButton.setVisibility(View.GONE);
					holder.waitingText.setVisibility(View.GONE);
					
					if(downloadStatus ==  null || downloadStatus.equals("finished") || downloadStatus.equals("notinqueue")){
						if( pendingAction.equalsIgnoreCase("copyOrMove")){
							holder.restoreButton.setVisibility(View.GONE);
						}else{
						holder.restoreButton.setVisibility(View.VISIBLE);
						}
						holder.cancelDownloadButton.setVisibility(View.GONE);
						holder.dateText.setText(date);
					} 
					else if( downloadStatus.equals("new") ||downloadStatus.equals("started") || downloadStatus.equalsIgnoreCase("fileinqueue")){
						holder.restoreButton.setVisibility(View.GONE);
						holder.cancelDownloadButton.setVisibility(View.VISIBLE);
					} 

				}
			} else {
				if(uploadStatus.equalsIgnoreCase("new")){
					holder.uploadProgress.setVisibility(View.GONE);
					holder.uploadCancelButton.setVisibility(View.VISIBLE);
					holder.waitingText.setVisibility(View.VISIBLE);
					holder.checkBox.setVisibility(View.GONE);
					holder.restoreButton.setVisibility(View.GONE);
					holder.cancelDownloadButton.setVisibility(View.GONE);
					if(!selection.isSelected(fullPath)){
						holder.checkBox.setChecked(false);
					} else {
						holder.checkBox.setChecked(true);
					}
				} else if(uploadStatus.equalsIgnoreCase("started")){
					holder.uploadProgress.setVisibility(View.VISIBLE);
					holder.uploadCancelButton.setVisibility(View.VISIBLE);
					holder.waitingText.setVisibility(View.GONE);
					holder.restoreButton.setVisibility(View.GONE);
					holder.cancelDownloadButton.setVisibility(View.GONE);
					holder.checkBox.setVisibility(View.GONE);
					if(selection.isSelected(fullPath)){
						holder.checkBox.setChecked(true);
					} else {
						holder.checkBox.setChecked(false);
					}
				} else {
					holder.uploadProgress.setVisibility(View.GONE);
					holder.uploadCancelButton.setVisibility(View.GONE);
					holder.waitingText.setVisibility(View.GONE);
					
					if(downloadStatus ==  null){
						if(filename.equalsIgnoreCase(context.getResources().getString(R.string.DEFAULT_PHONE_NAME))){
							holder.checkBox.setVisibility(View.GONE);
						} else {
							holder.checkBox.setVisibility(View.VISIBLE);
						}
						holder.restoreButton.setVisibility(View.GONE);
						holder.cancelDownloadButton.setVisibility(View.GONE);
						if(!selection.isSelected(fullPath)){
							holder.checkBox.setChecked(false);
						} else {
							holder.checkBox.setChecked(true);
						}
					}
					else if(downloadStatus.equals("finished") || downloadStatus.equals("notinqueue")){
						if(filename.equalsIgnoreCase(context.getResources().getString(R.string.DEFAULT_PHONE_NAME))){
							holder.checkBox.setVisibility(View.GONE);
						} else {
							holder.checkBox.setVisibility(View.VISIBLE);
						}
						holder.restoreButton.setVisibility(View.GONE);
						holder.cancelDownloadButton.setVisibility(View.GONE);
						if(!selection.isSelected(fullPath)){
							holder.checkBox.setChecked(false);
						} else {
							holder.checkBox.setChecked(true);
						}
					} 
					else if( downloadStatus.equals("new") ||downloadStatus.equals("started") || downloadStatus.equalsIgnoreCase("fileinqueue")){
						holder.checkBox.setVisibility(View.GONE);
						holder.restoreButton.setVisibility(View.GONE);
						holder.cancelDownloadButton.setVisibility(View.VISIBLE);
						if(selection.isSelected(fullPath)){
							holder.checkBox.setChecked(true);
						} else {
							holder.checkBox.setChecked(false);
						}
					} 
				}
			}
			
			// Each bound row is made long-clickable so handleItemLongClick can reach the fragment.
			holder.rootView.setLongClickable(true);
			
			// At the root, a row named "Smart Docs" gets its own icon, applied last so it
			// overrides any icon chosen above.
			if(callbacks.isRootPath() && filename.equalsIgnoreCase("Smart Docs")){
				holder.icon.setImageResource(R.drawable.smartdoc);
			}
	
		} 
		
		

		@Override
		public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			
			// Inflated against the parent for layout parameters but not attached, because
			// RecyclerView attaches the view itself.
			View view = inflater.inflate(R.layout.listitem, parent, false);
			return new FileViewHolder(view);
		}


		@Override
		public void onViewRecycled(FileViewHolder holder) {
			super.onViewRecycled(holder);
			
			// Clears Glide's pending load for the icon, so a thumbnail still arriving for the old
			// row does not land in the reused holder.
			Glide.with(holder.icon.getContext()).clear(holder.icon);
		}
		
		/*
		 * click listener for import process ....
		 */
		private View.OnClickListener syncClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Acts only when hosted by FileListActivity. It restarts the import for every
				// FACEBOOK entry marked "started", on the serial executor, unless the new task
				// reports it is already importing.
				if( context instanceof FileListActivity){
					ArrayList<String> ids = AppUtils.findFacebookIdsByType(context,"started");
					FacebookImportTask	tasker =  new FacebookImportTask(context,ids);
					if( !tasker.importing)
						tasker.executeOnExecutor(BackgroundTask.SERIAL_EXECUTOR);
				}
			}
		};
		
		/**
		 * Maps full paths to detail maps and keeps a separate counter. The counter changes only
		 * when the add or remove flag is true, so count() (map size) and getSelectedCount() can
		 * differ. Example: adding two paths, one flagged, gives count() 2, getSelectedCount() 1
		 * and hasSelection() true.
		 */
		public class SelectionState {
			/**
			 * Public, so code that edits the map directly changes what isSelected reports without
			 * touching selectedCount.
			 */
			public HashMap<String, HashMap<String, String>> selectedItems = new HashMap<String, HashMap<String, String>>();
			
			int selectedCount = 0;
			
			//clear selection state
			public void clear() {
				selectedItems.clear();
				selectedCount = 0;
			} 
			
			public boolean isSelected(String path){
				return selectedItems.containsKey(path);
			}
			
			/**
			 * check if there are items currently selected
			 * @return true if the selected count is greater than 0 otherwise false
			 */
			public boolean hasSelection() {
				return selectedCount > 0;
			}
			
			public HashMap<String, String> getDetails(String path){
				return selectedItems.get(path);
			}
			
			public Set<String> getSelectedKeys() {
				// HashMap.keySet() is a live view of the map, so it reflects later adds and
				// removals, and removing through it removes entries.
				return selectedItems.keySet();
			}
			
			public void addItem(String path, HashMap<String, String> details,
                    boolean selectedItem) {
				// Adding a path already present replaces its details but still increments the
				// counter when flagged. Adding one path twice with true gives count() 1 and
				// getSelectedCount() 2.
				selectedItems.put(path, details);
				if(selectedItem)
					selectedCount++;
			} 
			
			public void removeItem(String path, boolean removedItem){
				// The counter drops whenever the flag is true, even if the path was absent. Below
				// zero, hasSelection() returns false.
				selectedItems.remove(path);
				if(removedItem)
					selectedCount--;
			}
			
			/**
			 * check how many total items are currently stored
			 * @return the total stored items
			 */
			public int count() {
				return selectedItems.size();
			}

			// Names the fragment's pieces use for the members above.
			public Set<String> getKeys() { return getSelectedKeys(); }
			/**
			 * getKeys and getItems both return the same key view as getSelectedKeys.
			 */
			public Set<String> getItems() { return getSelectedKeys(); }
			public HashMap<String, String> getItem(String path) { return getDetails(path); }
			/**
			 * The Boolean flags are unboxed, so passing null throws NullPointerException.
			 */
			public void add(String path, HashMap<String, String> details, Boolean selectedItem) { addItem(path, details, selectedItem); }
			public void remove(String path, Boolean removedItem) { removeItem(path, removedItem); }
			public int getSelectedCount() { return selectedCount; }
			public boolean hasItems() { return hasSelection(); }
			public int getCount() { return count(); }
			public void clearAll() { clear(); }
		}		
		
		//the public instance variable used to store selections state. 
		public SelectionState selection;
}
