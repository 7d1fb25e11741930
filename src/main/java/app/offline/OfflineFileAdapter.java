/*
 * Shows offline (downloaded) files in a list, reading each row from a database cursor and
 * combining it with a per-file download status fetched from OfflineStore. getView builds a path
 * token from the sync flag, folder and file name. It puts the token on the cancel icon, whose
 * shared click listener splits it back apart to cancel that download through the hosting
 * OfflineActivity. The row shows the size, a date formatted to the user's preferred layout, a
 * status text and colour, and a server-built or extension-based thumbnail. The view mode and
 * checkedItems decide whether a selection checkbox appears and whether it is ticked.
 */
package app.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.offline.OfflineActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.HttpDiskCache;
import app.util.UploadColumns;

public class OfflineFileAdapter extends CursorAdapter 
{
	/**
	 * Compared against VIEW_MODE_DEFAULT in getView; any other value shows the selection checkbox
	 * on each row.
	 */
	private int viewMode = UploadColumns.VIEW_MODE_DEFAULT;
	Context context = null;

	boolean selectMode = false;
	private int selectedPosition = -1;
	
	LayoutInflater inflater;
	OfflineActivity activity;
	SharedPreferences prefs;
	SharedPreferences settingsPrefs;	
	HttpDiskCache listener;
	
	/**
	 * Keyed by a row's path (folder plus file name, the same string used as the row's content
	 * description); a row's checkbox is ticked when its path is a key here.
	 */
	public HashMap<String, String> checkedItems;
	public int getViewMode() {
		return viewMode;
	}
	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
	}

	/**
	 * One listener is shared by every row's cancel icon, so which file to cancel is carried in
	 * that icon's tag rather than in the listener.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			// the tag is the sync flag followed by the file path
			String filepath = v.getTag().toString();
			
			
			// Token layout is flag + folder + "/" + name. For "0/docs/a.txt": flag "0", filename
			// "a.txt", index 6, folder substring(1,5) = "/docs". For a root token "0/a.txt" the
			// index is 2 and the folder becomes the empty string.
			String isfromsync = filepath.substring(0, 1);
			String filename = filepath.substring(filepath
					.lastIndexOf("/") + 1);
			int index = filepath.lastIndexOf(filename);
			String referenceFolder = filepath.substring(1, index - 1);

			
			if (context instanceof OfflineActivity) { 
					try {
						((OfflineActivity) context).cancelDownload(context,filename, referenceFolder, isfromsync);
					} catch (IOException e) {
						e.printStackTrace();
					}

			}
			
		}
	};
	
	
	/**
	 * The context must be an OfflineActivity, because it is cast to one below and a different
	 * context type throws there.
	 */
	public OfflineFileAdapter(Context context, Cursor c,HttpDiskCache mainTabsController)
	{
		super(context, c);
		this.context = context;
		checkedItems = new HashMap<String, String>();
		
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		prefs = AppPrefs.getPreferences();
		settingsPrefs = context.getSharedPreferences(AppUtils.getPrefsName(context),
				Context.MODE_PRIVATE);
		
		activity = (OfflineActivity) context;
		
		listener = mainTabsController;
	}
	/**
	 * getView is overridden and builds and fills rows itself, so its own path does not call this
	 * method or newView.
	 */
	@Override
	public void bindView(View arg0, Context arg1, Cursor arg2) {
	}
	
	@Override
	public View newView(Context arg0, Cursor arg1, ViewGroup arg2) {
		return null;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		ViewHolder holder;

		// A fresh row inflates the layout once and caches its child views in a ViewHolder stored
		// as the view's tag. A recycled row reuses that holder instead.
		if (convertView == null) {
			view = inflater.inflate(R.layout.offlinelistitem, null);
			holder = new ViewHolder();
			holder.fileName = (TextView) view
					.findViewById(R.id.filefoldername);
			holder.fileSize = (TextView) view
					.findViewById(R.id.filefoldersize);
			holder.modifiedDate = (TextView) view
					.findViewById(R.id.filefoldermoddate);
			holder.thumbnail = (ImageView) view.findViewById(R.id.id_ImageView_offline);
			holder.syncIcon = (ImageView) view.findViewById(R.id.id_offline);
			holder.downloadCancel = (ImageView) view.findViewById(R.id.id_download_cancel_offline);
			holder.videoIcon = (ImageView) view.findViewById(R.id.vdoIcon);
			
			holder.downloadCancel.setOnClickListener(itemClickListener);
			
			holder.checkBox = (CheckBox) view
					.findViewById(R.id.id_checkBox);


			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		    // Glide's clear cancels any thumbnail load still pending for this recycled ImageView,
		    // so a slow earlier request cannot paint another file's image into this row.
		    com.bumptech.glide.Glide.with(holder.thumbnail.getContext()).clear(holder.thumbnail);
			
		}

		float scaleDimension =  context.getResources().getDisplayMetrics().density;
		// Padding adjustment applied only when the device model name matches one specific model.
		if(Build.MODEL.equalsIgnoreCase("Galaxy Nexus")){
			holder.checkBox.setPadding(0, 0, (int)(10*scaleDimension), 0);
			holder.downloadCancel.setPadding(0, 0, (int)(0*scaleDimension), 0);
		}
		// getItem moves the adapter's cursor to this position and returns it, so the column reads
		// below refer to this row.
		Cursor cur = (Cursor) this.getItem(position);
		String fileName = cur.getString(cur
				.getColumnIndex("filename"));
		String contentLength = cur.getString(cur
				.getColumnIndex("contentlength"));
		String referenceFolder = cur.getString(cur
				.getColumnIndex("referencefolder"));
		String modifiedDate = cur.getString(cur
				.getColumnIndex("lastmodifieddate"));
		String type = cur.getString(cur
				.getColumnIndex("filetype"));
		String hasThumbnail = cur.getString(cur
				.getColumnIndex("hasthumbnail"));
		String isoffline = cur
				.getString(cur.getColumnIndex("isoffline"));
		String version = cur.getString(cur
				.getColumnIndex("version"));
		
		String currentstatus = "";

		String isfromsync = cur.getString(cur
				.getColumnIndex("isfromsync"));
		
		// The live download status comes from OfflineStore rather than the cursor. A null result
		// is turned into an empty string so the equalsIgnoreCase checks below cannot fail on null.
		currentstatus = OfflineStore.getFieldByKey(context, fileName,
				referenceFolder,isfromsync);
        if(currentstatus == null)
        	currentstatus = "";

		String token = "";
		String linkUrl = "";
		String contentDescription = "";
		
		// A folder of a single space marks the root, giving a token such as "1/name". Otherwise a
		// "/" is inserted only when the folder lacks one, so "/a" and "/a/" both yield "1/a/name".
		if (referenceFolder.equals(" "))
			token = isfromsync + "/" + fileName;
		else {
			if (referenceFolder.endsWith("/"))
				token = isfromsync + referenceFolder + fileName;
			else
				token = isfromsync + referenceFolder + "/" + fileName;

		}

		holder.downloadCancel.setTag(token);
		// This path, without the sync flag, serves as the accessibility description, the progress
		// lookup key, the checkedItems key and the thumbnail path.
		if (referenceFolder.endsWith("/"))
			linkUrl = referenceFolder + fileName;
		else
			linkUrl = referenceFolder + "/" + fileName;
		contentDescription = linkUrl;
		view.setContentDescription(contentDescription);
		holder.downloadCancel.setTag(token);
		// Keeps the unmodified folder for the OfflineStore version lookup, because the root folder
		// "/" is renamed to "Home" just after.
		String storeFolder = referenceFolder;
		if (referenceFolder.equalsIgnoreCase("/"))
			referenceFolder = "Home";

		if (modifiedDate == null)
			modifiedDate = "";

		DateFormat readFormat = new SimpleDateFormat(
				"yyyy/MM/dd HH:mm:ss", new Locale("en"));
		DateFormat writeFormat = new SimpleDateFormat(
				"dd/MM/yyyy HH:mm:ss", new Locale("en"));

		// Output layout follows the DateFormat setting: "MM/DD/YYYY" (also the default) gives
		// month first, "YYYY/MM/DD" gives year first, and "DD/MM/YYYY" or any unrecognised value
		// keeps day first.
		String dateformat = settingsPrefs.getString("DateFormat",
				"MM/DD/YYYY");
		if (dateformat != null
				&& !dateformat.equalsIgnoreCase("DD/MM/YYYY"))
		{
		
			if(dateformat.equalsIgnoreCase("MM/DD/YYYY"))
				writeFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", new Locale("en"));
			else
				if(dateformat.equalsIgnoreCase("YYYY/MM/DD"))
					writeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", new Locale("en"));
		}
		else
			writeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", new Locale("en"));
		Date date = null;
		try {
			// The stored date is first read as "yyyy/MM/dd HH:mm:ss". When that fails and the text
			// is not empty, it is treated as epoch milliseconds and formatted directly.
			date = readFormat.parse(modifiedDate);
		} catch (Exception e) {
			if (!modifiedDate.equals("")) {
				modifiedDate = writeFormat.format(new Date(Long
						.parseLong(modifiedDate)));
			}
			e.printStackTrace();
		}
		String formattedDate = "";
		if (date != null) {
			formattedDate = writeFormat.format(date);
			modifiedDate = formattedDate;
		}

		// Only rows whose file type is "1" get their text, status, icons and thumbnail set here.
		// Rows of any other type are only updated for the checkbox further down.
		if (type.equals("1")) 
		{
			if(AppUtils.isVideoFile(fileName) && type.equals("1"))
				holder.videoIcon.setVisibility(View.VISIBLE);
			else
				holder.videoIcon.setVisibility(View.GONE);

			contentLength = AppUtils.formatByteSize(contentLength);
			holder.fileSize.setVisibility(View.VISIBLE);
			holder.modifiedDate.setVisibility(View.VISIBLE);

			if (prefs.getBoolean("showFullFileName", false)) {
				holder.fileName.setSingleLine(false);
				holder.fileName.setEllipsize(null);
			} else {
				holder.fileName.setSingleLine(true);
				holder.fileName.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			}

			holder.fileName.setText(fileName);
			holder.fileSize.setText(contentLength);
			
			String progress = null;
			if(context instanceof OfflineActivity){
				progress = ((OfflineActivity) context).getDownloadProgress(contentDescription);
			}
			
			if (isfromsync.equals("1")) {
				holder.syncIcon
						.setImageResource(R.drawable.idr_sync);
				holder.syncIcon.setVisibility(View.VISIBLE);
			} else
				holder.syncIcon.setVisibility(View.GONE);

			// Status mapping: "new" or "fileinqueue" shows the downloading message in red with
			// cancel visible. "finished" or exactly "notinqueue" shows the date in the normal
			// colour. "started" with a known progress shows either the date (at "100") or the red
			// percentage.
			if (currentstatus.equalsIgnoreCase("new")
					|| currentstatus
							.equalsIgnoreCase("fileinqueue")) {
				holder.downloadCancel.setVisibility(View.VISIBLE);
				holder.modifiedDate
						.setTextColor(Color.RED);
				holder.modifiedDate
						.setText(R.string.MESG_FAV_DOWNLOADING);
			} else if (currentstatus.equalsIgnoreCase("finished")
					|| currentstatus.equals("notinqueue")) 
			{
				holder.modifiedDate
						.setTextColor(androidx.core.content.ContextCompat
								.getColor(context, R.color.filelisting_date_txt_color));
				holder.modifiedDate.setText(modifiedDate);
				holder.downloadCancel.setVisibility(View.GONE);
			} else if (progress !=null && currentstatus.equalsIgnoreCase("started")) {
				if (progress.equalsIgnoreCase("100")) {
					holder.modifiedDate
							.setTextColor(androidx.core.content.ContextCompat
									.getColor(context, R.color.filelisting_date_txt_color));
					holder.modifiedDate.setText(modifiedDate);
					
					holder.downloadCancel.setVisibility(View.GONE);
					
				}
				else {
					holder.modifiedDate.setTextColor(Color.RED);
					holder.modifiedDate.setText(progress+ context.getResources().getString(R.string.downloaded));
					holder.downloadCancel.setVisibility(View.VISIBLE);
				}
			} else if (currentstatus.equalsIgnoreCase("failed")) {
				holder.modifiedDate.setTextColor(Color.RED);
				holder.downloadCancel.setVisibility(View.VISIBLE);
				holder.modifiedDate
						.setText(R.string.MESG_FAV_DOWNLOADING);
			} 
			else if(currentstatus.equalsIgnoreCase("invalid_device_id")){
				holder.modifiedDate
						.setTextColor(Color.RED);
				holder.modifiedDate
						.setText(R.string.FILE_NOT_AVAIL_MSG);
				
				holder.fileSize.setText("");
				holder.downloadCancel.setVisibility(View.GONE);
			}
			else {
				holder.modifiedDate
						.setTextColor(androidx.core.content.ContextCompat
								.getColor(context, R.color.filelisting_date_txt_color));
				holder.modifiedDate.setText(modifiedDate);
				holder.downloadCancel.setVisibility(View.GONE);
			}

			String fileExtension = fileName.substring(fileName
					.lastIndexOf(".") + 1);

			if (hasThumbnail.equalsIgnoreCase("y")) {

				String urlenc = "";
				String servername = prefs.getString("servername",
						"");
				String encpassword = prefs.getString(
						"encpassword", "");
				String username = prefs.getString("username", "");

				String password = prefs.getString("password", "");
				
			    // Sync rows use the sync server address and credentials instead of the main
			    // account ones. The encpassword value is read from the main account keys in both
			    // cases.
			    if (isfromsync.equals("1")) 
			    { // sync
					servername = prefs.getString("idrive_sync_server_address", "");
					username = prefs.getString("idrivesync_username", "");
					password = prefs.getString("idrivesync_password", "");	
			    }
					
				if(encpassword == null)
					encpassword = "";
				
				if(!(encpassword.equalsIgnoreCase("")))
				{
					encpassword = AppUtils.encryptPassword(context.getApplicationContext(),encpassword);
				}
				
				// The thumbnail version is reread from OfflineStore using the unmodified folder,
				// replacing the value read from the cursor.
				version = OfflineStore.getFieldValue(context, fileName,storeFolder, isfromsync);
				try
				{					
					// With the dedup setting on, non-sync files are addressed by the
					// server-assigned device id plus a path suffix derived from the full path.
					// Otherwise the full path goes in the p parameter.
					if(AppUtils.getDedupSetting(context).equalsIgnoreCase("yes") && !isfromsync.equals("1")){
					String pathSuffix = AppUtils.getPathSuffix(contentDescription);
					
					String deviceId =  cur.getString(cur
					.getColumnIndex("device_id_byserver"));
					
					urlenc = "https://" + servername + "/sc/evs/getThumbnail?" + "uid="
							+ URLEncoder.encode(username, "UTF-8") + "&pwd="
							+ URLEncoder.encode(password, "UTF-8") + "&device_id="
							+ URLEncoder.encode(deviceId, "UTF-8") +
							"&p=" + URLEncoder.encode(pathSuffix, "UTF-8")+
							"&thumbnail_type=T"+
							"&version="+version;
					
					}else{
						urlenc = "https://" + servername + "/sc/evs/getThumbnail?"
								+ "uid=" + URLEncoder.encode(username, "UTF-8")
								+ "&pwd=" + URLEncoder.encode(password, "UTF-8")
								+ "&p=" + URLEncoder.encode(contentDescription, "UTF-8")
								+ "&thumbnail_type=T"+
								"&version="+version;
					}
					
					// The pvtkey parameter is appended only when the stored encpassword was
					// non-empty, after it passes through AppUtils.encryptPassword.
					if(encpassword != null && !(encpassword.equals(""))){
					urlenc += ("&pvtkey=" + URLEncoder.encode(encpassword,"UTF-8"));
				    }
				  
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// If URL encoding throws, urlenc may still be empty or only partly built when it
				// is handed to the loader here.
				holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);						
				AppUtils.loadThumbnail(context.getApplicationContext(), holder.thumbnail, urlenc);
			} else
				holder.thumbnail.setImageResource(AppUtils
						.getFileIconResource(fileExtension));
		}

		// Runs for every row type, so the checkbox state always reflects the current view mode and
		// checkedItems.
		if (viewMode == UploadColumns.VIEW_MODE_DEFAULT) {
			holder.checkBox.setVisibility(View.GONE);
		} else {
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.checkBox
					.setChecked(checkedItems
							.containsKey(contentDescription));
		}

		return view;
	}

	private static class ViewHolder {
		TextView fileName;
		TextView fileSize;
		TextView modifiedDate;
		CheckBox checkBox;
		ImageView thumbnail;
		ImageView syncIcon;
		ImageView downloadCancel;
		ImageView videoIcon;
	}
}
