/*
 * Builds the rows of a list of offline files, reading each row's columns straight from the cursor
 * in getView rather than through newView and bindView. For each row it works out the file path and
 * a key made of the sync flag and that path. It formats the last-modified date in the user's
 * chosen format and shows a download status from the stored offline status and the activity's
 * progress. It then loads a server thumbnail by URL or an icon chosen by file extension. The
 * cancel icon carries the key as its tag, so one shared listener can split it back apart and ask
 * the activity to drop the download.
 */
package com.dordero.android.idriveonline.offline;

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

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.ImageFetcher;
import com.dordero.android.idriveonline.util.Utility;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Offline files list adapter class. 
 */
public class OfflineListAdapter extends CursorAdapter {
	/**
	 * Taken from the context in the constructor and used to inflate every new row.
	 */
	LayoutInflater vi;
	/**
	 * Starts in non-edit mode, which hides every checkbox; a change through setMode shows up on
	 * rows as they are next drawn.
	 */
	private int mode = Constants.NON_EDIT_MODE;
	/**
	 * settings holds the server address and credentials for thumbnail URLs; settings_new is the
	 * per-user file that holds the DateFormat choice.
	 */
	SharedPreferences settings, settings_new;
	Context con = null;
	boolean isPhoneFolder = false;
	OfflineActivity activity;
	ImageFetcher mImageFetcher;
	
	/**
	 * The context must be an OfflineActivity, because the cast below throws ClassCastException for
	 * any other context.
	 */
	public OfflineListAdapter(Context con, Cursor cursor, ImageFetcher mImageFetcher) {
        super(con, cursor);  
        
        this.con = con; 
       checkBoxMap = new HashMap<String, String>();        
       vi = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       settings = con.getSharedPreferences("IDrivePrefFile", 0); 
       settings_new = con.getSharedPreferences(Utility.getPreferenceNameWithUsername(con), 0); 
       activity=(OfflineActivity)con;
       this.mImageFetcher = mImageFetcher;
		
	}
	private int lastPosition = -1;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		ViewHolder holder = null;
		// A fresh row caches its child views in a holder and gets the cancel listener once; a
		// recycled row reuses both.
		if (convertView == null) {
			v = vi.inflate(R.layout.offlinelistitem, null);
			holder = new ViewHolder();
		
			holder.TextView_filename = (TextView) v.findViewById(R.id.filefoldername);
			holder.TextView_filesize = (TextView) v.findViewById(R.id.filefoldersize);
			holder.TextView_filelmd = (TextView) v.findViewById(R.id.filefoldermoddate);
			holder.image = (ImageView) v.findViewById(R.id.id_ImageView_offline);
			holder.offline = (ImageView)v.findViewById(R.id.id_offline);			
			holder.cancel = (ImageView) v.findViewById(R.id.id_download_cancel_offline);
			holder.vdoBut=(ImageView) v.findViewById(R.id.vdoIcon);
			
			holder.cancel.setOnClickListener(stopdownload);
			holder.checkbox = (CheckBox) v.findViewById(R.id.id_checkBox);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// Clears any pending Glide load on a recycled image so an earlier row's thumbnail
			// can't land on this one.
			Glide.with(con).clear(holder.image);
			v=convertView;
		}
		
		float density = this.con.getResources().getDisplayMetrics().density;		
		// Adds right padding to the checkbox on one device model only.
		if (Build.MODEL.equalsIgnoreCase("Galaxy Nexus")) {
			holder.checkbox.setPadding(0, 0, (int)(10 * density), 0);	      	
			holder.cancel.setPadding(0, 0, (int)(0 * density), 0);
		}	
		// CursorAdapter.getItem moves the cursor to this position and returns it, so the reads
		// below come from this row.
		Cursor cur = (Cursor) getItem(position);	
		String title = cur.getString(cur.getColumnIndex("filename"));
		String contentlength = cur.getString(cur.getColumnIndex("contentlength"));
		String referencefolder = cur.getString(cur.getColumnIndex("referencefolder"));
		String lmd = cur.getString(cur.getColumnIndex("lastmodifieddate"));		
		String filetype = cur.getString(cur.getColumnIndex("filetype"));
		String hasthumbnail = cur.getString(cur.getColumnIndex("hasthumbnail"));
		cur.getString(cur.getColumnIndex("isoffline"));
		cur.getString(cur.getColumnIndex("version"));
		String isFromSync = cur.getString(cur.getColumnIndex("isfromsync"));		
			
		// A null status becomes empty so the equalsIgnoreCase checks below can't throw; an empty
		// status falls through to the last branch and shows the date.
		String offlineFileStatus = OfflineUtility.getOfflineFileDownloadstatus(this.con, title, referencefolder, isFromSync);	
		String progress ;
		if(offlineFileStatus == null)
		{
			offlineFileStatus = "";
		}


		// Joins folder and name with exactly one slash: "/docs" or "/docs/" with "a.txt" both give
		// "/docs/a.txt".
		String filePath;
		if (referencefolder.endsWith("/")) {
			filePath = referencefolder + title;
		} else {
			filePath = referencefolder + "/" + title;
		}
		// Tag format: sync flag (1 char) + reference folder + "/" + file name
		String key="";
		// Example: flag "1", folder "/docs", name "a.txt" gives key "1/docs/a.txt"; a folder of a
		// single space gives "1/a.txt".
		if(referencefolder.equals(" ")){
			key=isFromSync+"/"+title;
			holder.cancel.setTag(key);
		}
		else{
			if (referencefolder.endsWith("/"))
            {
                key = isFromSync + referencefolder + title;
    			 holder.cancel.setTag(key);
            }
            else
            {
				 key=isFromSync + referencefolder + "/" + title;
				 holder.cancel.setTag(key);
            }
		}
		v.setContentDescription(filePath);
		holder.cancel.setTag(key);
		// The root folder "/" is looked up as "Home" when fetching the file version below.
		String folderName = referencefolder;
		if(folderName.equalsIgnoreCase("/")) {
			folderName = "Home";
		}
		
		if(lmd == null){
			lmd = "";
		}		
		// sdf parses the stored form. If DateFormat is missing the default "MM/DD/YYYY" applies,
		// and an unrecognized value keeps the dd/MM pattern set first.
		Locale eng = new Locale("en");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", eng);
		
		SimpleDateFormat sdf_prefered = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", eng);
		String dateFormat = settings_new.getString("DateFormat", "MM/DD/YYYY");
		if(dateFormat != null) {
			if(dateFormat.equalsIgnoreCase("DD/MM/YYYY")) {
				sdf_prefered = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", eng);
			}else if(dateFormat.equalsIgnoreCase("MM/DD/YYYY")) {
				sdf_prefered = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", eng);
			}else if(dateFormat.equalsIgnoreCase("YYYY/MM/DD")) {
				sdf_prefered = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", eng);
			}
		}else {
			sdf_prefered = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", eng);
		}
		
		Date lmddate = null;
		// An empty date fails to parse and stays empty. A value that isn't in the stored form is
		// read as epoch milliseconds and formatted directly.
		try {
			lmddate = sdf.parse(lmd);
		} catch (Exception e) {			
			// Not a formatted date: treat it as epoch milliseconds
			if(!lmd.equals("")){
				lmd = sdf_prefered.format(new Date(Long.parseLong(lmd)));
			}
			e.printStackTrace();
		}
		if(lmddate != null){
			lmd = sdf_prefered.format(lmddate);		
		}	
		
		// Name, size, status and image are set only when filetype is "1"; other rows only get the
		// checkbox handling further down.
		if(filetype.equals("1")){			
						
			if(Utility.willThumbFormForVideo(title)){
				if(filetype.equals("1")){
					holder.vdoBut.setVisibility(View.VISIBLE);
				}					
			}else
				{
					holder.vdoBut.setVisibility(View.GONE);
				}
			String filesize = Utility.getFileSizeForSettings(contentlength);	
			holder.TextView_filesize.setVisibility(View.VISIBLE);
			holder.TextView_filelmd.setVisibility(View.VISIBLE);
			holder.TextView_filename.setText(title);	
			holder.TextView_filesize.setText(filesize);
			// Progress comes from the activity, keyed by the full file path.
			if(this.con instanceof  OfflineActivity){
				OfflineActivity offlinaActivity=(OfflineActivity)this.con;
				progress = offlinaActivity.getProgressForOffline(filePath);	
			}else{
				progress = null;
			}		
			// Only rows with sync flag "1" show the sync badge.
			if(isFromSync.equals("1"))
			{
				holder.offline.setImageResource(R.drawable.idr_sync);
				holder.offline.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.offline.setVisibility(View.GONE);
			}
			
			// Queued states and failed both show the downloading message in red. Finished and
			// notinqueue show the date and hide cancel. A started download shows its percentage
			// with cancel visible until it reaches "100".
			if(offlineFileStatus.equalsIgnoreCase("new")
					|| offlineFileStatus.equalsIgnoreCase("fileinqueue"))
			{
				holder.TextView_filelmd.setTextColor(Color.RED);
				holder.TextView_filelmd.setText(R.string.MESG_FAV_DOWNLOADING);
				
			}else if(offlineFileStatus.equalsIgnoreCase("finished") || offlineFileStatus.equals("notinqueue"))
			{
				holder.TextView_filelmd.setTextColor(ContextCompat.getColor(this.con ,R.color.filelisting_date_txt_color));
				holder.TextView_filelmd.setText(lmd);
				holder.cancel.setVisibility(View.GONE);
			}else if(progress != null && offlineFileStatus.equalsIgnoreCase("started")){

				// At "100" the row shows the date and asks the list to redraw, so each row
				// re-reads its status.
				if(progress.equalsIgnoreCase("100")){
					holder.TextView_filelmd.setTextColor(ContextCompat.getColor(con,R.color.filelisting_date_txt_color));
					holder.TextView_filelmd.setText(lmd);	
					holder.cancel.setVisibility(View.GONE);
					notifyDataSetChanged();
				}else{
					holder.TextView_filelmd.setTextColor(Color.RED);
					holder.TextView_filelmd.setText(progress + this.con.getResources().getString(R.string.downloaded));
					holder.cancel.setVisibility(View.VISIBLE);
				}


			}
			else if(offlineFileStatus.equalsIgnoreCase("failed")){
				holder.TextView_filelmd.setTextColor(Color.RED);
				holder.TextView_filelmd.setText(R.string.MESG_FAV_DOWNLOADING);
			}
			else if(offlineFileStatus.equalsIgnoreCase("invalid_device_id")){
				holder.TextView_filelmd.setTextColor(Color.RED);
				holder.TextView_filelmd.setText(R.string.FILE_NOT_AVAIL_MSG);
				holder.TextView_filesize.setText("");
			}else {
				holder.TextView_filelmd.setTextColor(ContextCompat.getColor(this.con ,R.color.filelisting_date_txt_color));
				holder.TextView_filelmd.setText(lmd);
			}
			
			// With no dot, lastIndexOf returns -1, so the whole title is used as the extension.
			String extension = title.substring(title.lastIndexOf(".")+1);			
			String thumbnailUrl = "";			

			if(hasthumbnail.equalsIgnoreCase("y")) {
				
				String serveraddress = settings.getString("servername", "");
				String username = settings.getString("username", "");
				
				if(referencefolder.length() > 1 && referencefolder.endsWith("/")) {
					referencefolder = referencefolder.substring(0, referencefolder.length() - 1);
				} 
				String password = settings.getString("password", "");
				String encpassword = settings.getString("encpassword", "");
			
				// Sync rows take server, user and password from the sync keys, while the private
				// key still comes from encpassword.
				if(isFromSync.equals("1")) {
					serveraddress =settings.getString("idrive_sync_server_address", "");
					username =settings.getString("idrivesync_username", "");
					password =settings.getString("idrivesync_password", "");
				}			
				if(encpassword == null) {encpassword = "";}
				// A stored private key is decrypted before being put into the URL; an empty one is
				// sent as empty.
				if(encpassword != null && !encpassword.equalsIgnoreCase("")) {
					encpassword = Utility.getDecryptedPvtKey(con.getApplicationContext(), encpassword);
				}
				String version2 = OfflineUtility.getFileVersion(con, title, folderName, isFromSync);	
				try {
				   // Dedup servers (non-sync rows only) get a converted path plus the row's device
				   // id; otherwise the plain file path is sent. Every parameter except version is
				   // URL-encoded.
				   if(Utility.isDedubServer(con).equalsIgnoreCase("yes")&& !isFromSync.equals("1")){
					   
						  String filePathArray = Utility.getFilePathforDedupUsers(filePath);
					      String deviceid = cur.getString(cur.getColumnIndex("device_id_byserver"));
						  String device_id = URLEncoder.encode(deviceid,"UTF-8");
					      thumbnailUrl = "https://" + serveraddress + "/sc/evs/getThumbnail" 
								+ "?uid=" + URLEncoder.encode(username, "UTF-8")
								+ "&pwd=" + URLEncoder.encode(password, "UTF-8") 
								+ "&device_id=" + device_id
								+ "&p=" + URLEncoder.encode(filePathArray, "UTF-8")
								+ "&thumbnail_type=T"
								+ "&version=" + version2 
								+ "&pvtkey=" + URLEncoder.encode(encpassword, "UTF-8");
				   }else{
						thumbnailUrl = "https://" + serveraddress + "/sc/evs/getThumbnail" 
											+ "?uid=" + URLEncoder.encode(username, "UTF-8")
											+ "&pwd=" + URLEncoder.encode(password, "UTF-8") 
											+ "&p=" + URLEncoder.encode(filePath, "UTF-8")
											+ "&thumbnail_type=T"
											+ "&version=" + version2 
											+ "&pvtkey=" + URLEncoder.encode(encpassword, "UTF-8");
				   }
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					thumbnailUrl = "";
				}
				holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				Utility.loadImage(con.getApplicationContext(), holder.image, thumbnailUrl);
			}else {
				// Rows without a thumbnail show an icon chosen from the extension.
				int resid = Utility.getDrawableID(extension);		
				holder.image.setImageResource(resid);
			}		
		}				
		if(mode == Constants.NON_EDIT_MODE){
			holder.checkbox.setVisibility(View.GONE);
		}else{
			holder.checkbox.setVisibility(View.VISIBLE);			
			// A row is checked when its full file path is a key in checkBoxMap.
			if(checkBoxMap.containsKey(filePath)){
				holder.checkbox.setChecked(true);
			}else{
				holder.checkbox.setChecked(false);
			}
		}

		return v;
	}
    /**
     * Reverses the cancel tag built in getView. For "1/docs/a.txt" it yields sync "1", filename
     * "a.txt" and refFld "/docs"; for "1/a.txt" refFld is empty.
     */
    private View.OnClickListener stopdownload = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            String ref_file_path=v.getTag().toString();
            String sync = ref_file_path.substring(0,1);
            String filename = ref_file_path.substring(ref_file_path.lastIndexOf("/")+1);
            String refFld = ref_file_path.substring(1,ref_file_path.lastIndexOf(filename)-1);
            // Removal happens only when the context is an OfflineActivity, and an IOException is
            // only printed.
            if( con instanceof OfflineActivity ){
                try {
                    ((OfflineActivity)con).removeFileFromDownloadList(con,filename,refFld,sync ) ;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };

	/**
	 * Keys are full file paths, filled by callers to mark selected rows; only the keys are read
	 * here.
	 */
	public HashMap<String,String> checkBoxMap;
	/**
	 * Caches a row's child views so a recycled row skips the findViewById lookups.
	 */
	private static class ViewHolder {
		TextView TextView_filename, TextView_filesize, TextView_filelmd;
		CheckBox checkbox;
		ImageView image, offline, cancel, vdoBut;
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}
	public int getMode() {
		return this.mode;
	}

	/**
	 * getView above builds and binds rows itself, so it never calls this method or the empty
	 * bindView.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	
	}

	
	}
