/*
 * Binds a sectioned grid of file thumbnails from a database cursor, and inserts a date header
 * before each new capture day in gallery and sync lists. createHeadersForCursor caches the column
 * indexes and computes where the headers go. onBindViewHolder then either labels a header with
 * Today, Yesterday, Unknown or a formatted date, or loads a 100x100 thumbnail with Glide, from the
 * thumbnail service or from an offline copy on disk, and sets the video, favorite, pin, sync and
 * checkbox overlays. Taps and long presses re-read the row and build its path, then either report
 * it to the listener or, in edit mode, toggle it in checkBoxMap, which binding reads to draw
 * checkboxes.
 */
package com.dordero.android.idriveonline.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.Utility;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * this class is used as adapter for showing the thumbnail view
 */
public class ThumbsImageAdapter extends
		SectionedCursorAdapter<ThumbsImageAdapter.ViewHolder> {

	/**
	 * Click event listener interface
	 */
	public interface OnListItemClickListener {

		/**
		 * Reports a tap outside edit mode. The capture date argument carries the row's
		 * lastmodifieddate column, position is the cursor row rather than the adapter position,
		 * and isFromSync is "1" for the sync category, the issyncthumb value in search, and empty
		 * otherwise.
		 */
		public void onItemClick(String type, String filename, String filepath,
				String caputuredate, String deviceId, int position,
				String referenceFolder, String hasThumbnail, int rowId,String isFromSync);

		/**
		 * Reports a long press outside edit mode, with the cursor row and the full path, possibly
		 * in its device-rewritten form.
		 */
		public void onItemLongClick(int pos, String filepath,
				String referenceFolder);
		
		/**
		 * Called after every edit-mode selection toggle so the host can refresh whatever depends
		 * on checkBoxMap.
		 */
		public void invalidatemenu();

	}

	private LayoutInflater layoutInflater = null;
	private String category;
	private Context context = null;
	private SimpleDateFormat formatter = null;
	/**
	 * Day-level format chosen in the constructor from the user's DateFormat preference. It
	 * produces header text and, in createHeadersForCursor, truncates capture times to a day, so
	 * changing its pattern also changes how rows are grouped.
	 */
	private SimpleDateFormat descriptive_formatter = null;
	private SharedPreferences settings = null;
	private String enckey;
	/**
	 * Column indexes, filled in createHeadersForCursor and read during binding; a column absent
	 * from the cursor gives -1.
	 */
	int captureDateIndex;
	int lastModifiedDate; 
	int fileNameIndex;
	int referenceFolderIndex;
	int versionIndex;
	int deviceIDServIndex;
	int isFromSyncIndex;
	int isFromFavIndex;
	private OnListItemClickListener onListItemClickListener = null;
	/**
	 * EDIT_MODE shows checkboxes and turns taps into selection toggles; NON_EDIT_MODE forwards
	 * taps to the listener.
	 */
	private int MODE = Constants.NON_EDIT_MODE;

	/**
	 * Selected rows in edit mode, keyed by cursor row and valued by full file path; nothing in
	 * this adapter clears it when the cursor changes.
	 */
	public HashMap<Integer, String> checkBoxMap = null;
	/**
	 * Header labels for the current and previous day, computed once in the constructor and matched
	 * by string equality against header text formatted the same way.
	 */
	private String today = "";
	private String yesterday = "";
	/**
	 * In the share list, true selects the account-credential thumbnail URL and the device path
	 * rewrite; false selects the share server and cookie.
	 */
	private boolean isFromSharedbyme = false;

	public ThumbsImageAdapter(Context context,
			OnListItemClickListener onListItemClickListener, String category,
			Cursor cursor, boolean isFromSharedbyme) {

		super(context, cursor);

		this.context = context;
		this.onListItemClickListener = onListItemClickListener;
		this.category = category;
		layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		formatter = new SimpleDateFormat("MM/dd/yyyy");
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(
                Utility.getPreferenceNameWithUsername(context), 0);
		// Fallback pattern; a stored DateFormat that matches none of the three values checked
		// below keeps it.
		descriptive_formatter = new SimpleDateFormat("d MMMM yyyy");
		// With no stored preference the default MM/DD/YYYY selects MMMM d yyyy, so headers put the
		// month name first, then the day and the year.
		String dateFormat = sharedPreferences.getString("DateFormat",
				"MM/DD/YYYY");
		if (dateFormat == null
				|| dateFormat.equalsIgnoreCase("DD/MM/YYYY")) {
			descriptive_formatter = new SimpleDateFormat("d MMMM yyyy");

		} else if (dateFormat.equalsIgnoreCase("MM/DD/YYYY")) {
			descriptive_formatter = new SimpleDateFormat("MMMM d yyyy");

		} else if (dateFormat.equalsIgnoreCase("YYYY/MM/DD")) {
			descriptive_formatter = new SimpleDateFormat("yyyy MMMM d");
		}

		Date date = new Date();
		Date date1 = new Date(date.getTime());
		// 86400000 ms is 24 hours, so this formats the previous calendar day for the Yesterday
		// label.
		Date date2 = new Date(date.getTime() - 86400000L);
		today = descriptive_formatter.format(date1);
		yesterday = descriptive_formatter.format(date2);

		// Thumbnail credentials and the encryption key come from this fixed preference file, not
		// from the per-user file read above for DateFormat.
		settings = context.getSharedPreferences("IDrivePrefFile", 0);
		enckey = settings.getString("encpassword", "");
		// Only a stored, non-empty key is decrypted; an empty one goes out as an empty pvtkey
		// parameter.
		if (!enckey.equalsIgnoreCase("")) {
			enckey = Utility.getDecryptedPvtKey(context.getApplicationContext(), enckey);
		}
		checkBoxMap = new HashMap<Integer, String>();
		this.isFromSharedbyme = isFromSharedbyme;

	}

	/**
	 * Header rows and item rows share this method: both first read the same row fields and derive
	 * the path, then split on isHeader.
	 */
	@Override
	protected void onBindViewHolder(ViewHolder holder, Cursor cursor,
			int position, boolean isHeader) {
		// Cursor row for this adapter position, used as the checkBoxMap key so it matches what the
		// click handlers store.
		int cursorpos = getCursorPositionForPosition(position);

		String fileName = cursor.getString(fileNameIndex);
		String referenceFolder = cursor.getString(referenceFolderIndex);
		String version = cursor.getString(versionIndex);
		
		String isFromSync;
		try {
			// Any exception while reading this column is treated as a row that is not from sync.
			isFromSync = cursor.getString(cursor.getColumnIndex("isfromsync"));
		} catch (Exception e) {
			e.printStackTrace();
			isFromSync = "";
		}
		boolean isfromsync = false;
		if(isFromSync.equalsIgnoreCase("1")){
			isfromsync = true;
		}		
		
		// Joins folder and name with exactly one slash: folder "/Photos/" or "/Photos" with name
		// "a.jpg" both give "/Photos/a.jpg".
		String filePath = referenceFolder.endsWith("/") ? referenceFolder
				+ fileName : referenceFolder + "/" + fileName;
		
		
		// The category overrides the row flag: sync lists always count as sync, and search takes
		// issyncthumb through its cached index.
		if(category.equalsIgnoreCase("sync")){
			isfromsync = true;
		}else if(category.equalsIgnoreCase("search")){
			isFromSync = cursor.getString(isFromSyncIndex);
			 isfromsync = isFromSync.equalsIgnoreCase("1") ? true : false;
		}
		
		String deviceid = "";		
		// Sync rows skip the server device id, so they get neither the device parameter nor the
		// path rewrite below.
		if (!isfromsync) {
			deviceid = cursor.getString(deviceIDServIndex);
			
		} 
		// A device id selects the dedup path form everywhere except the share list, where the
		// rewrite applies only when isFromSharedbyme is true, whatever the device id.
		if(deviceid != null && !deviceid.isEmpty() && (!category.equalsIgnoreCase("sharelist")) ){
			filePath = Utility.getFilePathforDedupUsers(filePath);
		}else if(category.equalsIgnoreCase("sharelist") && isFromSharedbyme){
			filePath = Utility.getFilePathforDedupUsers(filePath);
		}

		if (isHeader) {

			// When the capture date column is 0, header rows fall back to lastmodifieddate, which
			// is stored as yyyy/MM/dd.
			long captureDate = cursor.getLong(captureDateIndex);
			String lastModifiIndex = cursor.getString(lastModifiedDate);
			Date datetmp = null;
			if (captureDate == 0 && lastModifiIndex != null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
				Date lastModified = null;
				try {
					lastModified = sdf.parse(lastModifiIndex);
					captureDate = lastModified.getTime();
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
			}
			String dateText = String.valueOf(captureDate);

			Locale locale = new Locale("en");
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd",
					locale);
			new SimpleDateFormat("d MMMM yyyy", locale);

			try {
				// An epoch-millisecond value contains no slashes, so this parse throws and the
				// catch formats the value as a date; only a value that does parse here reaches the
				// datetmp branch below.
				datetmp = formatter.parse(String.valueOf(captureDate));

			} catch (ParseException e) {
				// the capture date is stored as epoch milliseconds
				if (!String.valueOf(captureDate).equals("")) {

					Date date = new Date(Long.parseLong(String
							.valueOf(captureDate)));
					dateText = descriptive_formatter.format(date);
				}
			}

			if (datetmp != null)

				dateText = descriptive_formatter.format(datetmp);

			// If both capture and last-modified dates are missing, captureDate stays 0. That
			// formats as the epoch day, matches the third test and shows the unknown-date label.
			if((dateText.equalsIgnoreCase(today) )) {
				holder.dateonlyheader.setText(context.getResources().getString(
						R.string.today));
				}
				
				else if( dateText.equalsIgnoreCase(yesterday))
				{
							holder.dateonlyheader.setText(context.getResources().getString(
									R.string.yesterday));	
									}
											else if(dateText.equalsIgnoreCase(descriptive_formatter.format(new Date(0))) )
													{
											holder.dateonlyheader.setText(context.getResources().getString(
													R.string.date_unknown));
															}
															else{
							holder.dateonlyheader.setText(dateText);
			}
			holder.dateonlyheader.setVisibility(View.VISIBLE);

		} else {
			// Sync rows authenticate with the separate sync account and server; all other rows use
			// the main account.
			String uid = "";
			String pwd = "";
			String server = "";
			if(!isfromsync){
				uid = settings.getString("username", "");
				pwd = settings.getString("password", "");
				server  = settings.getString("servername", "");
			} else {
				uid = settings.getString("idrivesync_username","");
				pwd = settings.getString("idrivesync_password","");
				server = settings.getString("idrive_sync_server_address","");
			}
			try {
				String url = "";
				
				// When isFromSharedbyme is false, the thumbnail comes from the share server. The
				// share cookie is sent as a request header through GlideUrl instead of putting
				// account credentials in the query.
				if(category.equalsIgnoreCase("sharelist")){
					if (!isFromSharedbyme) {
					SharedPreferences	settings = context.getSharedPreferences("IDrivePrefFile", 0);
						String cookie = settings.getString("sharecookie", "");
						server  = settings.getString("shareevsserver", "");
						url = "https://" + server	+ "/sc/evs/getThumbnail?" +
								 "p=" + URLEncoder.encode(filePath, "UTF-8") +
								 "&thumbnail_type=S&version=" + version +"&pvtkey=" + URLEncoder.encode(enckey, "UTF-8");
								 
							
						if (deviceid != null && !deviceid.isEmpty()) {
							url += "&device_id=" + URLEncoder.encode(deviceid,"UTF-8");
						}
						
						GlideUrl glideurl = new GlideUrl(url, new LazyHeaders.Builder()
							    .addHeader("Cookie",cookie)
							    .build());
						
						// Each load asks for a 100x100 decode with no transformation, caches the
						// fetched data on disk and shows the placeholder until the image arrives;
						// the other remote loads below use the same options.
						Glide.with(this.context).load(glideurl)
						.transition(DrawableTransitionOptions.withCrossFade())
						.dontTransform()
						.override(100, 100)
						.diskCacheStrategy(DiskCacheStrategy.DATA)
						.placeholder(R.drawable.placeholder_bg)
						.into(holder.imageView);

					}else{
					 url = "https://" + server + "/sc/evs/getThumbnail" + "?uid="
							+ URLEncoder.encode(uid, "UTF-8") + "&pwd="
							+ URLEncoder.encode(pwd, "UTF-8") + "&p="
							+ URLEncoder.encode(filePath, "UTF-8") + "&thumbnail_type=S&version="
							+ version + "&pvtkey=" + URLEncoder.encode(enckey, "UTF-8");
					if (deviceid != null && !deviceid.isEmpty()) {
						url += "&device_id=" + URLEncoder.encode(deviceid,"UTF-8");
					}
					Glide.with(this.context).load(url)
							.transition(DrawableTransitionOptions.withCrossFade())
							.dontTransform()
							.override(100, 100)
							.diskCacheStrategy(DiskCacheStrategy.DATA)
							.placeholder(R.drawable.placeholder_bg)
							.into(holder.imageView);

				}	 
				} else {
				// Outside the share list, a detected connection means a server thumbnail for every
				// category; the on-disk offline copy is checked only when no connection is
				// detected.
				if (Utility.isOnline(context)) {
				     url = "https://" + server + "/sc/evs/getThumbnail" + "?uid="
							+ URLEncoder.encode(uid, "UTF-8") + "&pwd="
							+ URLEncoder.encode(pwd, "UTF-8") + "&p="
							+ URLEncoder.encode(filePath, "UTF-8") + "&thumbnail_type=S&version="
							+ version + "&pvtkey=" + URLEncoder.encode(enckey, "UTF-8");	
					if (deviceid != null && !deviceid.isEmpty()) {
						url += "&device_id=" + URLEncoder.encode(deviceid,"UTF-8");
					}
					Glide.with(this.context).load(url)
					.transition(DrawableTransitionOptions.withCrossFade())
					.dontTransform()
					.override(100, 100)
					.diskCacheStrategy(DiskCacheStrategy.DATA)
					.placeholder(R.drawable.placeholder_bg)
					.into(holder.imageView);
					
 				} else if (category.equalsIgnoreCase("offline")) {
 					
 					String filePathtmp = "";
 					File file = null;
 					
 					if (isfromsync) {
 						// Offline copies live under the app's folder on external storage, in
 						// separate trees for sync and main-account files. The file name is
 						// appended after the full path, so "/Photos/a.jpg" is looked up at
 						// temp/Photos/a.jpg/a.jpg.
 						filePathtmp = Environment.getExternalStorageDirectory()
 								.getAbsolutePath() + "/Android/data/"
 								+ context.getPackageName() + "/Offline/Sync/files/temp"
 								+ filePath + "/" + fileName;
 					} else {
 						filePathtmp = Environment.getExternalStorageDirectory()
 								.getAbsolutePath() + "/Android/data/"
 								+ context.getPackageName() + "/Offline/files/temp"
 								+ filePath + "/" + fileName;
 					}
 					file = new File(filePathtmp);
 					Uri uri = Uri.fromFile(file);
 					
 					try{
 						if (file.exists()) {
 							// A local file is decoded as a bitmap and its resized result is
 							// cached, since the source data is already on disk.
 							Glide.with(this.context).asBitmap().load(uri)
 									.transition(BitmapTransitionOptions.withCrossFade())
 	 								.dontTransform()
 								    .override(100, 100)
 									.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
 									.placeholder(R.drawable.placeholder_bg)
 									.into(holder.imageView);

 						} else {
 							// Without a local copy, it falls back to the same server URL the
 							// online branch builds.
 							String url1 = "https://"
 									+ server
 									+ "/sc/evs/getThumbnail"
 									+ "?uid="
 									+ URLEncoder.encode(uid, "UTF-8")
 									+ "&pwd="
 									+ URLEncoder.encode(pwd, "UTF-8")
 									+ "&p="
 									+ URLEncoder.encode(filePath, "UTF-8")
 									+ "&thumbnail_type=S&version="
 									+ version
 									+ "&pvtkey="
 									+ URLEncoder.encode(enckey, "UTF-8");
 							if (deviceid != null && !deviceid.isEmpty()) {
								url1 += "&device_id=" + URLEncoder.encode(deviceid,"UTF-8");
							}
 							Glide.with(this.context).load(url1)
 									.transition(DrawableTransitionOptions.withCrossFade())
 									.dontTransform()
 									.override(100, 100)
 									.diskCacheStrategy(DiskCacheStrategy.DATA)
 									.placeholder(R.drawable.placeholder_bg)
 									.into(holder.imageView);

 						}
 					} catch (Exception e) {
 						// thumbnail load failures are ignored here
 					}
					
				} else {
					// Other categories with no detected connection still request the server URL
					// and leave the outcome to Glide.
					String url1 = "https://" + server + "/sc/evs/getThumbnail?uid="
							+ URLEncoder.encode(uid, "UTF-8") + "&pwd="
							+ URLEncoder.encode(pwd, "UTF-8") + "&p="
							+ URLEncoder.encode(filePath, "UTF-8") + "&thumbnail_type=S&version="
							+ version + "&pvtkey="  + URLEncoder.encode(enckey, "UTF-8"); 
					if (deviceid != null && !deviceid.isEmpty()) {
						url1 += "&device_id=" + URLEncoder.encode(deviceid,"UTF-8");
					}
					Glide.with(this.context).load(url1).transition(DrawableTransitionOptions.withCrossFade())
							.dontTransform()
							.override(100, 100)
							.diskCacheStrategy(DiskCacheStrategy.DATA)
							.placeholder(R.drawable.placeholder_bg)
							.into(holder.imageView);

				}
				
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// Same URL with unencoded values, reached only if one of the encoding calls above
				// throws.
				String url = "https://" + server + "/sc/evs/getThumbnail" + "?uid="
						+ uid + "&pwd="
						+ pwd + "&p="
						+ filePath + "&thumbnail_type=S&version="
						+ version + "&pvtkey=" + enckey;	
				if (deviceid != null && !deviceid.isEmpty()) { 
					url += "&device_id=" + deviceid;
				} 
				Glide.with(this.context).load(url).transition(DrawableTransitionOptions.withCrossFade())
						.dontTransform()
						.override(100, 100)
						.diskCacheStrategy(DiskCacheStrategy.DATA)
						.placeholder(R.drawable.placeholder_bg)
						.into(holder.imageView);			}

			// The video badge depends only on the file name, checked through Utility.
			if (Utility.willThumbFormForVideo(fileName)) {
				holder.vdoIcon.setVisibility(View.VISIBLE);
			} else {
				holder.vdoIcon.setVisibility(View.GONE);
			}

			// Badge flags: search reads both from the cursor, gallery and sync fix the sync flag,
			// and other categories keep the value read at the start of binding.
			String isFromFav = "0";
			String isFromoffline = "0";
			if (category.equalsIgnoreCase("search")) {
				isFromSync = cursor.getString(isFromSyncIndex);
				isFromFav = cursor.getString(isFromFavIndex);

			} else if (category.equalsIgnoreCase("gallery")) {
				isFromFav = cursor.getString(isFromFavIndex);
				isFromSync = "0";
			} else if (category.equalsIgnoreCase("sync")) {
				isFromFav = cursor.getString(isFromFavIndex);
				isFromSync = "1";
			} 
			
			// The pin state is looked up by name, folder and sync flag, so every item bind queries
			// the offline table.
			isFromoffline = OfflineUtility.getOfflineValFromOfflineTable(context,
					fileName, referenceFolder, isFromSync);

			// Favorite wins over pinned; the two category checks below then replace either badge
			// with the sync badge or hide it.
			if (isFromFav.equalsIgnoreCase("1")) {
				holder.shortcut.setVisibility(View.VISIBLE);
				holder.shortcut.setImageResource(R.drawable.fav);
			} else if (isFromoffline.equals("1")) {
				holder.shortcut.setVisibility(View.VISIBLE);
				holder.shortcut.setImageResource(R.drawable.thumbnail_pin);
			} else {
				holder.shortcut.setVisibility(View.GONE);
			}

			if (category.equalsIgnoreCase("shortcut")) {
				if (isFromSync.equals("1")) {
					holder.shortcut.setImageResource(R.drawable.thumbnail_sync);
					holder.shortcut.setVisibility(View.VISIBLE);
				} else {
					holder.shortcut.setVisibility(View.GONE);
				}

			}

			// startsWith matches every category whose name begins with offline, not only the exact
			// value checked when choosing the thumbnail source.
			if (category.startsWith("offline")) {
				if (isFromSync.equals("1")) {
					holder.shortcut.setImageResource(R.drawable.thumbnail_sync);
					holder.shortcut.setVisibility(View.VISIBLE);
				} else {
					holder.shortcut.setVisibility(View.GONE);
				}
			}

			// Checkbox state is redrawn from checkBoxMap on every bind, so recycled views show the
			// correct selection after scrolling.
			if (getMODE() == Constants.EDIT_MODE) {

				holder.checkboxImage.setVisibility(View.VISIBLE);
				if (checkBoxMap.containsKey(cursorpos)) {
					holder.checkboxImage
							.setImageResource(R.drawable.checkbox_selected_bg);
				} else {
					holder.checkboxImage
							.setImageResource(R.drawable.checkbox_not_selected_bg);

				}

			} else {
				holder.checkboxImage.setVisibility(View.GONE);
			}

		}

	}

	/**
	 * Returned values are adapter positions: a header's index is its row index plus the number of
	 * headers before it. For days A, A, B this gives headers at 0 and 3, with the rows at 1, 2 and
	 * 4.
	 */
	@Override
	protected List<Integer> createHeadersForCursor(Cursor cursor) {
		List<Integer> positionInCursor = new ArrayList<Integer>();

		positionInCursor = new ArrayList<Integer>();
		List<Long> headerSizes = new ArrayList<Long>();
		// Binding reads these cached indexes, so this must run on a cursor before any of its rows
		// are bound.
		captureDateIndex = cursor.getColumnIndex("capturedate");
		lastModifiedDate = cursor.getColumnIndex("lastmodifieddate"); 
		fileNameIndex = cursor.getColumnIndex("filename");
		referenceFolderIndex = cursor.getColumnIndex("referencefolder"); 
		versionIndex = cursor.getColumnIndex("version");
		deviceIDServIndex = cursor.getColumnIndex("device_id_byserver");
		isFromSyncIndex = cursor.getColumnIndex("issyncthumb");
		isFromFavIndex  = cursor.getColumnIndex("isshortcut");
		// Only gallery and sync lists get headers; every other category returns an empty list.
		if (category.equalsIgnoreCase("gallery")
				|| category.equalsIgnoreCase("sync")) {

			int i = 0;
			// The do-while reads the current row before advancing, so the cursor must already be
			// on the first row, and it ends past the last one.
			do {
				try {

					String capturedate = "";
					if (!cursor.isNull(captureDateIndex)) {
						capturedate = cursor.getString(captureDateIndex);
					}
					Date date3 = null;
					long date = 0;

					// A value of 0, -1, empty or a dash means no capture time, and the row
					// switches to lastmodifieddate.
					if (!capturedate.equals("0") && !capturedate.equals("-1")
							&& !capturedate.equals("")
							&& !capturedate.equals("-")) {
					
						date = Long.parseLong(capturedate);
						
						// truncate the capture time to the displayed day
						String formattedTimeString = descriptive_formatter.format(new Date(
								date));
						 // Formatting then parsing drops the time of day and leaves midnight of
						 // the displayed day in the default time zone, so all captures on one day
						 // share the same key.
						 date3 = descriptive_formatter.parse(formattedTimeString);
						   date = date3.getTime();
					
					} else {

						String lastModifiIndex = cursor.getString(lastModifiedDate);
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
						date3 = sdf.parse(lastModifiIndex);
						   date = date3.getTime();
				
					}
					// headerSizes holds every day seen so far, so a day that reappears after a
					// different day gets no second header.
					if (!headerSizes.contains(date)) {
						int pos = headerSizes.size();
						positionInCursor.add(pos + i);
						headerSizes.add(date);
					}

				} catch (Exception ex) {
					// A row whose dates cannot be parsed adds no header but is still counted in i,
					// so later header positions stay aligned with their rows.
					ex.printStackTrace();
				}
				i++;
			} while (cursor.moveToNext());

		}
		return positionInCursor;
	}

	/**
	 * Serves both layouts; findViewById gives null for any view a layout lacks, and for headers
	 * binding touches only dateonlyheader.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener, View.OnLongClickListener {
		
		private ImageView imageView = null;
		private ImageView vdoIcon = null;
		private ImageView shortcut = null;
		private TextView dateonlyheader = null;
		private ImageView checkboxImage = null;

		public ViewHolder(View view) {
			super(view);
			imageView = (ImageView) view.findViewById(R.id.photo_imageView);
			vdoIcon = (ImageView) view.findViewById(R.id.vdoIcon);
			shortcut = (ImageView) view.findViewById(R.id.id_fav);
			dateonlyheader = (TextView) view.findViewById(R.id.date_only_text);
			checkboxImage = (ImageView) view
					.findViewById(R.id.id_checkbox_image);

			view.setOnClickListener(this);

			// for long click listener
			view.setOnLongClickListener(this);

		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onClick(View v) {
			// Taps on headers do nothing; a missing cursor or a row past its end also ends the tap
			// without action.
			int position = getAdapterPosition();
			try {
				if (!isHeaderPosition(position)) {
					Cursor cursor = getCursor();
					if (cursor == null) {
						return;
					}

					int cursorpos = getCursorPositionForPosition(position);

					// moveToPosition also places the cursor on the row that the reads below use.
					if (cursorpos >= cursor.getCount()
							|| !cursor.moveToPosition(cursorpos))
						return;
					String referenceFolder = cursor.getString(cursor
							.getColumnIndex("referencefolder"));
					String filename = cursor.getString(cursor
							.getColumnIndex("filename"));
					int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
					String caputuredate = cursor.getString(cursor
							.getColumnIndex("lastmodifieddate"));
					String hasthumbnail = cursor.getString(cursor
							.getColumnIndex("hasthumbnail"));

					String filePath = referenceFolder.endsWith("/") ? referenceFolder
							+ filename
							: referenceFolder + "/" + filename;
					String isFromSync = "";
					// Unlike binding, the sync flag here comes only from the category or, in
					// search, issyncthumb; a sync row skips the device id read.
					if (category.equalsIgnoreCase("sync")) {
						isFromSync = "1";
					} else if(category.equalsIgnoreCase("search")) {
						isFromSync = cursor.getString(cursor
								.getColumnIndex("issyncthumb"));					
					}
						
					
					
					String deviceid = "";
					if(!isFromSync.equalsIgnoreCase("1")){
						deviceid = cursor.getString(cursor
								.getColumnIndex("device_id_byserver")); 
					}
					
					 // Here the path rewrite depends only on the device id, with no share-list
					 // check.
					 if(deviceid != null && !deviceid.isEmpty()){
	                       filePath = Utility.getFilePathforDedupUsers(filePath);
					}
					
					if (MODE == Constants.NON_EDIT_MODE) {

						onListItemClickListener
								.onItemClick(category, filename, filePath,
										caputuredate, deviceid, cursorpos, referenceFolder,
										hasthumbnail, rowId,isFromSync);
					} else {

						// The toggle updates this holder's checkbox directly instead of rebinding,
						// and stores the full path under the cursor row.
						if (checkBoxMap.containsKey(cursorpos)) {
							checkBoxMap.remove(cursorpos);
							checkboxImage
									.setImageResource(R.drawable.checkbox_not_selected_bg);
						} else {
							checkBoxMap.put(cursorpos, filePath);
							checkboxImage
									.setImageResource(R.drawable.checkbox_selected_bg);
						}
						onListItemClickListener.invalidatemenu();
					}
				} else {
					// do nothing on header
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public boolean onLongClick(View v) {

			// Returns true, consuming the press, for headers and caught exceptions as well; it
			// returns false only when the cursor is missing or the row is out of range.
			int position = getAdapterPosition();
			try {
				if (!isHeaderPosition(position)) {
					Cursor cursor = getCursor();
					if (cursor == null) {
						return false;
					}

					int cursorpos = getCursorPositionForPosition(position);
					if (cursorpos >= cursor.getCount()
							|| !cursor.moveToPosition(cursorpos))
						return false;
					String referenceFolder = cursor.getString(cursor
							.getColumnIndex("referencefolder"));
					String filename = cursor.getString(cursor
							.getColumnIndex("filename"));
					
					String filePath = referenceFolder.endsWith("/") ? referenceFolder
							+ filename
							: referenceFolder + "/" + filename;
					
					String deviceid = "";
					// Only the sync category skips the device id here, so search rows that come
					// from sync still read it, unlike in onClick.
					if(!category.equalsIgnoreCase("sync")){
					
					
					deviceid = cursor.getString(cursor
							.getColumnIndex("device_id_byserver")); 
				    }
					
					  if(deviceid != null && !deviceid.isEmpty()){
		                   filePath = Utility.getFilePathforDedupUsers(filePath);
		            }
					  
					// In edit mode a long press toggles selection exactly as a tap does.
					if (getMODE() == Constants.EDIT_MODE) {
						if (checkBoxMap.containsKey(cursorpos)) {
							checkBoxMap.remove(cursorpos);
							checkboxImage
									.setImageResource(R.drawable.checkbox_not_selected_bg);
						} else {
							checkBoxMap.put(cursorpos, filePath);
							checkboxImage
									.setImageResource(R.drawable.checkbox_selected_bg);
						}
						onListItemClickListener.invalidatemenu();

					} else {
						onListItemClickListener.onItemLongClick(cursorpos, filePath,
								referenceFolder);
					}
					

				} else {
					// do nothing on header
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View v;

		// view type 0 is a date header
		if (viewType == 0) {
			v = layoutInflater.inflate(R.layout.thumbnail_fragment_header_item,
					parent, false);
		} else {
			v = layoutInflater.inflate(R.layout.thumbnail_fragment_item,
					parent, false);
		}
		
		ViewHolder holder = new ViewHolder(v);
		return holder;
	}

	/**
	 * Changing the mode does not rebind visible rows; their checkboxes appear or hide only on the
	 * next bind.
	 */
	public void setMode(int mODEvalue) {
		MODE = mODEvalue;
	}

	public int getMODE() {
		return MODE;
	}

}
