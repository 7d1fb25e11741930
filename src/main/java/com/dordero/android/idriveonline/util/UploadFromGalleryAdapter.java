/*
 * Binds rows of a file-listing cursor to list item views, choosing each row's icon, date text,
 * download controls and edit-mode checkbox. The constructor reads shared preferences and this
 * phone's ID and model. If the DeviceList holder is empty, it rebuilds it from the "devicelist"
 * JSON preference so that device folders can be renamed and matched during binding. bindView reads
 * the row's columns, normalises the date, and picks an icon by folder name, device type or file
 * extension. Thumbnail rows build a getThumbnail URL for Utility.loadImage. The mode set through
 * setMode and the paths held in checkBoxMap decide checkbox visibility and checked state.
 */
package com.dordero.android.idriveonline.util;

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
import com.dordero.android.idriveonline.FileListActivity;
import com.dordero.android.idriveonline.R;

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

public class UploadFromGalleryAdapter extends CursorAdapter {
	
	Context myCon;
	boolean isFromListing=false;
	/**
	 * Selected rows, keyed by the full file path that bindView builds from referencefolder and
	 * filename; bindView reads it only in edit mode.
	 */
	public EditModeHashmap checkBoxMap;
	
	/**
	 * Only Constants.NON_EDIT_MODE hides checkboxes; any other value is treated as edit mode.
	 */
	private int mode = Constants.NON_EDIT_MODE;
	/**
	 * The ID and model are used together to spot this phone's own folder under its default name.
	 */
	String strDeviceid="";
	String strDeviceName="";
	boolean isPhoneFolder = false;
	private ImageFetcher mImageFetcher=null;
	SharedPreferences settings;
	LayoutInflater layoutInflater;
	FileListActivity fileListActivity;
	/**
	 * Overwritten on every bind, first from the "version" column and, for thumbnail rows, from
	 * Utility.getFileVersion.
	 */
	String strVersion="";
	public String strSyncEnabled="";
	
	/**
	 * Row widgets are reassigned from the bound view at the start of each bindView call, so after
	 * a bind they refer to the most recent row only.
	 */
	ImageView imgbt;
	TextView filnameView;
	TextView filesizeView;
	TextView lmdView;
	ImageView fav1;
	CheckBox checkbox;
	ImageView restore;
	ImageView cancel;
	ImageView vdoBut;
	ImageView bottomStroke;
	ProgressBar progressbar;
	ImageView fb_Tick;
	ViewGroup topLayout;
	ImageView semitransparentImageView;
	View divider;
	
	
	public UploadFromGalleryAdapter(
			Context context, Cursor c, ImageFetcher imageFetcher) {
		super(context, c);
	
	this.myCon = context;
	checkBoxMap=new EditModeHashmap();
	// Mode 0 is Context.MODE_PRIVATE; the same preference file supplies credentials and the device
	// list.
	settings = context.getSharedPreferences("IDrivePrefFile", 0);
	layoutInflater = (LayoutInflater) context
.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	strDeviceid=Utility.getDeviceID(context);
	strDeviceName=Build.MODEL;
	mImageFetcher = imageFetcher;
	strSyncEnabled= settings.getString("syncEnabled", "");
	isFromListing= true;
	// The device list is parsed here only when it is missing or empty; an existing list is kept as
	// is.
	if(DeviceList.getDeviceList(myCon)==null||DeviceList.getDeviceList(myCon).size()<=0)
		setDeviceList();
}

	/**
	 * Every widget is reset to a default before the type-specific branches run, because
	 * CursorAdapter reuses row views and stale state would otherwise carry over.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		//get all the file properties
		String filetype = cursor.getString(cursor.getColumnIndex("filetype"));
		String filename = cursor.getString(cursor.getColumnIndex("filename"));
		String contentlength = cursor.getString(cursor.getColumnIndex("contentlength"));
		String lastmodifieddate = cursor.getString(cursor.getColumnIndex("lastmodifieddate"));
		String hasthumbnail = cursor.getString(cursor.getColumnIndex("hasthumbnail"));
		String path = cursor.getString(cursor.getColumnIndex("referencefolder"));
		String devicetype = cursor.getString(cursor.getColumnIndex("devicetype"));
		strVersion = cursor.getString(cursor.getColumnIndex("version"));
		String isDevice = cursor.getString(cursor.getColumnIndex("isdevice"));
		String downloadFileStatus = cursor.getString(cursor.getColumnIndex("downloadfilestatus"));
		
		// A null date becomes empty, which fails to parse, and the catch leaves it empty.
		if (lastmodifieddate == null)
			lastmodifieddate = "";
		Locale loc=new Locale("en");
		SimpleDateFormat sdf1=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",loc);
		SimpleDateFormat sdf3=new SimpleDateFormat("dd/MM/yyyy HH:mm:ss",loc);
		// Folder rows (filetype "0") keep the raw date string, since their date view stays hidden.
		if(!filetype.equals("0")){
			
			Date lmdDate= null;
			try {
				// A year-first "yyyy/MM/dd HH:mm:ss" value is reordered into day-first form. Any
				// other non-empty value is taken to be epoch milliseconds and formatted the same
				// way.
				lmdDate = sdf1.parse(lastmodifieddate);
				//Irrespective of how it will come we shall convert it to dd/MM/yyyy HH:mm:ss
				
			} catch (ParseException e) {
				//we might get epoch time instead of formatted date
				if(!lastmodifieddate.equals(""))lastmodifieddate = ""+ sdf3.format(new Date(Long.parseLong(lastmodifieddate)));
			}
			if(lmdDate!=null){
				lastmodifieddate = ""+ sdf3.format(lmdDate);
			}
		}
		
		
		// Joins folder and name with exactly one slash: "/Photos" and "/Photos/" with "a.jpg" both
		// give "/Photos/a.jpg". This path is the checkBoxMap key, the cancel tag and the row's
		// content description.
		String filePath;
		if(path.endsWith("/"))
			filePath = path + filename;
		else
			filePath = path+ "/"+ filename;
		imgbt = (ImageView) view.findViewById(R.id.id_listimage);
		
		filnameView = (TextView) view.findViewById(R.id.listdata);
		filesizeView = (TextView) view.findViewById(R.id.size);
		lmdView = (TextView) view.findViewById(R.id.lmd);
		fav1 = (ImageView) view.findViewById(R.id.id_fav);
		
		checkbox = (CheckBox) view.findViewById(R.id.id_checkBox);
		restore = (ImageView) view.findViewById(R.id.id_restore);
		cancel = (ImageView) view.findViewById(R.id.id_download_cancel);
		bottomStroke = (ImageView) view.findViewById(R.id.id_cel_strock);
		topLayout = (ViewGroup) view.findViewById(R.id.topLayout);
		vdoBut = (ImageView)  view.findViewById(R.id.vdoIcon);
		progressbar = (ProgressBar) view.findViewById(R.id.progressBarFB);
		fb_Tick = (ImageView) view.findViewById(R.id.id_fb_done);
		divider = (View) view.findViewById(R.id.view_divider);
		semitransparentImageView = (ImageView) view.findViewById(R.id.id_semitransparentlayer);
		
		fav1.setVisibility(View.GONE);
		semitransparentImageView.setVisibility(View.GONE);
		if(devicetype==null)devicetype="";
		//for device folders we should not show device id if its default file name
		if(filename.indexOf(strDeviceid)!=-1 && filename.indexOf(strDeviceName)!=-1)
			filename= context.getResources().getString(R.string.DEFAULT_PHONE_NAME);
		view.setContentDescription(filePath);
		topLayout.setBackgroundResource(R.color.white);
		bottomStroke.setVisibility(View.GONE);
		divider.setVisibility(View.VISIBLE);
		cancel.setTag(filePath);
		// The restore button carries the row's cursor position but stays disabled here.
		restore.setTag(Integer.valueOf(cursor.getPosition()));
		restore.setEnabled(false);
		imgbt.setVisibility(View.VISIBLE);	 				
		filesizeView.setVisibility(View.GONE);
		lmdView.setVisibility(View.GONE);
		progressbar.setVisibility(View.INVISIBLE);
		fb_Tick.setVisibility(View.GONE);
		
		
		//set the icons based on the file type
		if(filetype.equalsIgnoreCase("0")){
			//folder
			if(filename.equals("My Device Backup")){
				//My Device Backup
				imgbt.setImageResource(R.drawable.android_ft);
				if(devicetype!=null &&devicetype.equals("folder"))
					imgbt.setImageResource(R.drawable.folder_ft);
				topLayout.setBackgroundResource(R.color.mydevice_backup_bg);
				
				if(getCount()>1){
					bottomStroke.setVisibility(View.VISIBLE);
					divider.setVisibility(View.GONE);
				}
				semitransparentImageView.setVisibility(View.VISIBLE);
			}
			//If this folder happens to be a device
			else{
				String deviceID ="";
				// For device rows the displayed name becomes the phone name from DeviceList.
				// deviceID feeds the Facebook status lookup and stays empty for other rows.
				if(isDevice.equals("1")){
					deviceID= Utility.getDeviceidentifier(filename,DeviceList.getDeviceList(myCon));
					filename= Utility.getPhoneName(filename,DeviceList.getDeviceList(myCon));
					
				}
					
					
				if (devicetype.equalsIgnoreCase("android"))
				{
					imgbt.setImageResource(R.drawable.android_ft);
					semitransparentImageView.setVisibility(View.VISIBLE);
				}
				else if (devicetype.equalsIgnoreCase("iphone"))
				{
					imgbt.setImageResource(R.drawable.iphone_ft);
					semitransparentImageView.setVisibility(View.VISIBLE);
				}
				else if (devicetype.equalsIgnoreCase("ipad"))
					imgbt.setImageResource(R.drawable.ipad_ft);
				else if (devicetype.equalsIgnoreCase("ipod touch"))
				{
					imgbt.setImageResource(R.drawable.iphone_ft);
					semitransparentImageView.setVisibility(View.VISIBLE);
				}
				else if (devicetype.equalsIgnoreCase("WindowsPhone"))
				{
					imgbt.setImageResource(R.drawable.windows_ft);
					semitransparentImageView.setVisibility(View.VISIBLE);
				}
				else if (devicetype.equalsIgnoreCase("INSTAGRAM")){
					imgbt.setImageResource(R.drawable.instagram_ft);
					semitransparentImageView.setVisibility(View.VISIBLE);
				}else if(devicetype.equalsIgnoreCase("FACEBOOK")||devicetype.contains("FACEBOOK")){
					imgbt.setImageResource(R.drawable.facebook_icon);
					semitransparentImageView.setVisibility(View.VISIBLE);
					// A per-device status of "started" shows the progress bar and starts a
					// TrackFacebookBackup over every ID still marked "started", unless one is
					// already in progress. "completed" shows the tick, and every other status
					// hides both.
					if(Utility.getFacebookBackupStatusPref(myCon,deviceID).equalsIgnoreCase("started")){
						progressbar.setVisibility(View.VISIBLE);
						ArrayList<String> list =Utility.getFb_idList_withstatus(myCon,"started");
						TrackFacebookBackup trackFacebookBackup=new TrackFacebookBackup (myCon,list);
						if(!trackFacebookBackup.isFBbackupinProgress){
							if (Build.VERSION.SDK_INT >= 14){
								trackFacebookBackup.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR);
							}else{
								try{
									trackFacebookBackup.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}else if(Utility.getFacebookBackupStatusPref(myCon,deviceID).equalsIgnoreCase("completed")){
						progressbar.setVisibility(View.INVISIBLE);
						fb_Tick.setVisibility(View.VISIBLE);
					}else if(Utility.getFacebookBackupStatusPref(myCon,deviceID).equalsIgnoreCase("incomplete")){
						progressbar.setVisibility(View.INVISIBLE);
						fb_Tick.setVisibility(View.GONE);
					}else{
						progressbar.setVisibility(View.INVISIBLE);
						fb_Tick.setVisibility(View.GONE);
					}
				}
				else if (devicetype.equals("")){
					imgbt.setImageResource(R.drawable.folder_ft);
					semitransparentImageView.setVisibility(View.GONE);
				}else if(devicetype.equalsIgnoreCase("folder")){
					imgbt.setImageResource(R.drawable.folder_ft);
					semitransparentImageView.setVisibility(View.GONE);
				}else {
					imgbt.setImageResource(R.drawable.folder_ft);
					semitransparentImageView.setVisibility(View.GONE);
				}
				
				
				// Category icons apply only when the parent path plus "/" matches a phone folder
				// in the device list. They override the device-type icon chosen above.
				isPhoneFolder = Utility.isPhoneFolder(path+"/",  DeviceList.getDeviceList(myCon));
				
				if(isPhoneFolder){
				if(filename.equals("Contacts")){
					imgbt.setImageResource(R.drawable.contacticon_ft);
					semitransparentImageView.setVisibility(View.VISIBLE);
				}
				else if(filename.equals("Photos")){
					imgbt.setImageResource(R.drawable.photosicon_ft);
					semitransparentImageView.setVisibility(View.VISIBLE);
				}
				else if(filename.equals("Videos")){
					imgbt.setImageResource(R.drawable.vedioicon_ft);
					semitransparentImageView.setVisibility(View.VISIBLE);
				}
				else if(filename.equals("Calendar")){
					imgbt.setImageResource(R.drawable.calendaricon_ft);
					semitransparentImageView.setVisibility(View.VISIBLE);
				}
				else if(filename.equals("Call Logs")){
					imgbt.setImageResource(R.drawable.calllogs_ft);
					semitransparentImageView.setVisibility(View.VISIBLE);
				}
				else if(filename.equals("SMS")){
					imgbt.setImageResource(R.drawable.sms_ft);
					semitransparentImageView.setVisibility(View.VISIBLE);
				}
				
				else if(filename.equals("Apps")){
					imgbt.setImageResource(R.drawable.app_ft);
					semitransparentImageView.setVisibility(View.VISIBLE);
				}
				
				else if(filename.equals("Other Files")){
					imgbt.setImageResource(R.drawable.sd_ft);
					semitransparentImageView.setVisibility(View.VISIBLE);
				}
				else if(filename.equals("Music")){
					imgbt.setImageResource(R.drawable.musicset_ft);
					semitransparentImageView.setVisibility(View.VISIBLE);
				}
				}



			}
			
			
		}else {
			  semitransparentImageView.setVisibility(View.VISIBLE);

			// The extension is the text after the last dot: "a.tar.gz" gives "gz", and a name with
			// no dot gives the whole name, because lastIndexOf returns -1.
			int tempPos = filename.lastIndexOf(".");
			String tempextName = filename.substring(tempPos+1);

			imgbt.setImageResource(Utility.getDrawableID(tempextName));
		}  
		
		//Now assign file name
		filnameView.setText(filename);	
		
		
		// Visibility 0 is View.VISIBLE.
		if(filetype.equals("0")){
			if(vdoBut.getVisibility()==0)vdoBut.setVisibility(View.GONE);
		}
		else
		{
			// The video overlay appears only for filetype "1" whose name passes
			// willThumbFormForVideo.
			if (Utility.willThumbFormForVideo(filename) && filetype.equals("1"))
				vdoBut.setVisibility(View.VISIBLE);
			else
				vdoBut.setVisibility(View.GONE);
			filesizeView.setVisibility(View.VISIBLE);
			lmdView.setVisibility(View.VISIBLE);
			filesizeView.setText(Utility.getFileSizeForSettings(contentlength));

			// A null, "finished" or "notinqueue" status shows the date in black. "new" shows the
			// cancel button, and "started" also replaces the date with the red "downloaded"
			// string.
			if (downloadFileStatus == null){
				cancel.setVisibility(View.GONE);
				lmdView.setTextColor(Color.BLACK);
				lmdView.setText(lastmodifieddate);
			}else{
				if (downloadFileStatus.equals("finished")|| downloadFileStatus.equals("notinqueue")) {
					lmdView.setTextColor(Color.BLACK);
					lmdView.setText(lastmodifieddate);
					cancel.setVisibility(View.GONE);
				}
				else if(downloadFileStatus.equals("new")){
					cancel.setVisibility(View.VISIBLE);
				}
				else if(downloadFileStatus.equals("started")){
					cancel.setVisibility(View.VISIBLE);
					lmdView.setTextColor(Color.RED);
					lmdView.setText(context.getResources().getString(R.string.downloaded));
				}
				else {
					cancel.setVisibility(View.GONE);
					lmdView.setTextColor(Color.BLACK);
					lmdView.setText(lastmodifieddate);
				}
			}
			int tempPos = filename.lastIndexOf(".");
			String tempextName = filename.substring(tempPos+1);
			// Thumbnails load only when hasthumbnail is "y" in either case. Credentials are
			// re-read from preferences on each such bind, and the stored private key is decrypted
			// only when non-empty.
			if(hasthumbnail.equalsIgnoreCase("y")){
				String servername  = settings.getString("servername","");
				String userid  = settings.getString("username","");
				String passwd = settings.getString("password","");
				String encpassword = settings.getString("encpassword","");
				strSyncEnabled= settings.getString("syncEnabled", "");
				if(encpassword==null)encpassword="";
				if(encpassword!=null && !encpassword.equalsIgnoreCase(""))
					encpassword = Utility.getDecryptedPvtKey(myCon.getApplicationContext(), encpassword);
				strVersion=Utility.getFileVersion(myCon, filename, path,false);
				MD5.md5(path+filename+lastmodifieddate);
				if(userid==null)userid = "";
				if (passwd==null) passwd ="";
				if (encpassword==null) encpassword="";
				// If encoding throws, the URL stays empty and loadImage is still called with it.
				String thumbUrlToLoad="";
				try {
					// Every query value is URL-encoded except the server name and the version.
					thumbUrlToLoad= "https://"+servername + "/sc/evs/getThumbnail"+"?uid="+URLEncoder.encode(userid,"UTF-8")+"&pwd="+URLEncoder.encode(passwd,"UTF-8")+"&p="+URLEncoder.encode(filePath,"UTF-8")+"&thumbnail_type=T&version="+strVersion+"&pvtkey="+URLEncoder.encode(encpassword,"UTF-8")+""; 
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				Utility.loadImage(context.getApplicationContext(), imgbt, thumbUrlToLoad);
			}else{
				// Rows without a thumbnail fall back to the icon for their extension.
				imgbt.setImageResource(Utility.getDrawableID(tempextName));
			}
		
		}
		
		
		
		// Non-edit mode always hides the checkbox; the cancel button shows only for queued ("new")
		// or running ("started") downloads.
		if(mode==Constants.NON_EDIT_MODE){
			if( downloadFileStatus == null ){
				checkbox.setVisibility(View.GONE);
				
				cancel.setVisibility(View.GONE);
				lmdView.setText(lastmodifieddate);
			}else{
				if (downloadFileStatus.equals("finished")|| downloadFileStatus.equals("notinqueue")) {
					checkbox.setVisibility(View.GONE);
					cancel.setVisibility(View.GONE);
					lmdView.setText(lastmodifieddate);
				}else if (downloadFileStatus.equals("new")||downloadFileStatus.equals("started") ){
					checkbox.setVisibility(View.GONE);
					
					cancel.setVisibility(View.VISIBLE);
					
				}
			}
		}else{
			// In edit mode the checked state mirrors checkBoxMap membership. Rows being downloaded
			// hide the checkbox but still get their checked state, and other statuses leave the
			// checkbox as previously bound.
			if( downloadFileStatus == null ){
				checkbox.setVisibility(View.VISIBLE);
				cancel.setVisibility(View.GONE);
				if(checkBoxMap.containsKey(filePath))
					checkbox.setChecked(true);
				else
					checkbox.setChecked(false);
			}else{
				if (downloadFileStatus.equals("finished")|| downloadFileStatus.equals("notinqueue")) {
					checkbox.setVisibility(View.VISIBLE);
					cancel.setVisibility(View.GONE);
					if(checkBoxMap.containsKey(filePath))
						checkbox.setChecked(true);
					else
						checkbox.setChecked(false);
				}else if (downloadFileStatus.equals("new")||downloadFileStatus.equals("started") ){
					checkbox.setVisibility(View.GONE);
					cancel.setVisibility(View.VISIBLE);
					if(checkBoxMap.containsKey(filePath))
						checkbox.setChecked(true);
					else
						checkbox.setChecked(false);
				}
			}
			
		}
		
		// Clickability follows the overlay: rows whose overlay was hidden, such as plain folders
		// outside the phone categories, become non-clickable.
		if(semitransparentImageView.getVisibility()==View.VISIBLE)
			view.setClickable(true);
		else
			view.setClickable(false);
		
		
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated without a parent; all content is filled in later by bindView.
		return layoutInflater.inflate(R.layout.uploadfromgallerylistitem, null);
	}

	private static class ViewHolder {
		TextView filnameView;
		TextView filesizeView;
		TextView lmdView;
		ImageView fav;
		ImageView imgbt;
		CheckBox checkbox;
		ImageView restore;
		ImageView cancel;
		ImageView vdoBut;
		ImageView bottomStroke;
		ProgressBar progressbar;
		ImageView fb_Tick;
		ViewGroup topLayout;
	}
	
	/**
	 * Parses the "devicelist" preference, where "devices" maps keys to objects with Name, Type,
	 * ReferencingFolder and Identifier. Facebook entries also get BackupTime and FBStatus, empty
	 * when absent. Any exception, such as an empty or malformed preference or a missing key, is
	 * swallowed, and DeviceList is left unchanged.
	 */
	@SuppressWarnings("unchecked")
	private void setDeviceList(){
		String str= myCon.getSharedPreferences("IDrivePrefFile", 0).getString("devicelist", "");
		
		try {	
			JSONObject jObj;
			jObj = new JSONObject(str); 
			
			
			ArrayList<Hashtable<String, String>> obj_list= new ArrayList<Hashtable<String,String>>();
			if(jObj.has("devices")){
				JSONObject jObjDevices=jObj.getJSONObject("devices");
				JSONArray objArray = jObjDevices.names();
				// An empty "devices" object makes names() return null, so the resulting exception
				// is caught and no list is set.
				for(int i=0;i<objArray.length();i++){
					
					
					Hashtable<String, String> deviceList= new Hashtable<String, String>(); 
					JSONObject obj=jObjDevices.getJSONObject(objArray.getString(i));
					
					String str_name= obj.getString("Name");
					String str_type=obj.getString("Type");
					String str_referencingFolder=obj.getString("ReferencingFolder");
					String str_identifier=obj.getString("Identifier");
					
					String str_BackupTime=(str_type.equalsIgnoreCase("FACEBOOK")&&obj.has("BackupTime"))?obj.getString("BackupTime"):"";
					String str_FBStatus=(str_type.equalsIgnoreCase("FACEBOOK")&&obj.has("FBStatus"))?obj.getString("FBStatus"):"";
					deviceList.put("Name", str_name);
					deviceList.put("Type", str_type);
					deviceList.put("ReferencingFolder", str_referencingFolder);
					deviceList.put("Identifier", str_identifier);
					if(str_type.equalsIgnoreCase("FACEBOOK")){
					deviceList.put("BackupTime", str_BackupTime);
					deviceList.put("FBStatus", str_FBStatus);
					}
					obj_list.add(deviceList);
				}
				// The list is published only after every entry has parsed, so one bad entry
				// discards the whole list.
				DeviceList.setDeviceList(obj_list);
				
			}
			
		
		
		}
	  
	    catch (Exception e) {
		}
	    
	    
	}
	
	/**
	 * bindView reads the mode only while binding, so a change shows on a row only when that row is
	 * next bound.
	 */
	public void setMode(int mode){
		this.mode = mode;
	}
	public int getMode(){
		return mode;
	}
	/**
	 * Wraps a map from file path to a per-row attribute map and counts how many entries were added
	 * as device folders.
	 */
	public class EditModeHashmap{
		public HashMap<String, HashMap<String, String>> checkBoxMap1;
		int deviceFolderCount;
		public EditModeHashmap(){
			checkBoxMap1=new HashMap<String,HashMap<String, String>>();
			deviceFolderCount = 0;
		}
		public boolean containsKey(String key){
			return checkBoxMap1.containsKey(key);
		}
		public HashMap<String, String> get(String key){
			return checkBoxMap1.get(key);
		}
		public Set<String> keySet(){
			return checkBoxMap1.keySet();
		}
		public int size(){
			return checkBoxMap1.size();
		}
		public void clear(){
			checkBoxMap1.clear();
			deviceFolderCount = 0;
		}
		/**
		 * The counter moves on each call whose flag is true, even when the key is already present
		 * or absent. Callers must pass matching flags to put and remove, or repeat calls for one
		 * key, to keep the count in step.
		 */
		public void put(String key, HashMap<String, String> mapValue, boolean isDeviceFolder){
			checkBoxMap1.put(key, mapValue);
			if(isDeviceFolder){
				deviceFolderCount++;
			}
		}
		public void remove(String key, boolean isDeviceFolder){
			checkBoxMap1.remove(key);
			if(isDeviceFolder){
				deviceFolderCount--;
			}
		}
		/**
		 * True while the count of device-folder entries is above zero.
		 */
		public boolean doesContainDeviceFolder(){
			return deviceFolderCount>0;
		}
	}
}
