package com.dordero.android.idriveonline.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;
import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;
import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.Task.InternetAvailableOrNotTask;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class Utility {
    
	/**
	 * Always renders into a 40x40 bitmap. With a null activity the metrics are never filled in, so
	 * the canvas density comes from an unpopulated DisplayMetrics.
	 */
	public static Drawable parseSVGFile(Activity activityInstance, Context context, int drawableId) {
		SVG mSvg = SVGParser.getSVGFromResource(context.getResources(),drawableId);
		DisplayMetrics displayMetrices = new DisplayMetrics();
		if (activityInstance != null) {
			activityInstance.getWindowManager().getDefaultDisplay().getMetrics(displayMetrices);
		}
		Bitmap mBitmap = Bitmap.createBitmap(40, 40,Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mBitmap);
		canvas.setDensity((int)displayMetrices.xdpi);
		
		canvas.drawPicture(mSvg.getPicture(), new Rect(0, 0, 40, 40));
		return new BitmapDrawable(context.getResources(), mBitmap);
	}

	public static Drawable parseSVGFileWithHeightAndWidth(Activity activityInstance, Context context, int drawableId,int height,int width) {
		SVG mSvg = SVGParser.getSVGFromResource(context.getResources(),drawableId);
		DisplayMetrics displayMetrices = new DisplayMetrics();
		if (activityInstance != null) {
			activityInstance.getWindowManager().getDefaultDisplay().getMetrics(displayMetrices);
		}
		Bitmap mBitmap = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mBitmap);
		canvas.setDensity((int)displayMetrices.xdpi);
		
		canvas.drawPicture(mSvg.getPicture(), new Rect(0, 0,height, height));
		return new BitmapDrawable(context.getResources(), mBitmap);
	}

	public static boolean getAddonLayoutVisibility(Context context){
		// When the preference has never been written, the add-on layout is treated as visible.
		SharedPreferences _settings_prferences = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		return _settings_prferences.getBoolean("isaddonlayouvisible", true);
	}
	/**
	 * The result is delivered only through callBack. A failure to start the task is printed and
	 * otherwise ignored.
	 */
	public static void checkInternetAvailableOrNot(Context context,View contextView,int request_code,InternetAvailableOrNotTask.InternetCallBack callBack,String noInternetMessage){

		try {
			InternetAvailableOrNotTask internetAvailable =
					new InternetAvailableOrNotTask(context, contextView, request_code, callBack, noInternetMessage);
			//Passing callback when the internet is available or not
			internetAvailable.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On Android 5.0 and later the window must draw system bar backgrounds before
	 * setStatusBarColor takes effect. Older versions are left unchanged.
	 */
	public static void setStatusBarColor(Window window,int color){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	         window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	         window.setStatusBarColor(color);
	     }
	}
	/**
	 * A GIF first shows as a still bitmap with the GIF icon over it. Tapping the icon loads the
	 * animated version into the same view. isGif is unboxed, so it must not be null.
	 */
	public static void loadImageOffline(final Activity context, final ImageView imageView, final Uri uri, Boolean isGif, final ImageView gifIcon, final ProgressBar progressBar) {
		if(context==null)
			return;
		if(isGif){
			gifIcon.setImageDrawable(parseSVGFile(context,context, R.raw.gif_icon));
					
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				gifIcon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		        
		    }
			
			Glide.with(context).load(uri).asBitmap().listener(new RequestListener<Uri, Bitmap>() {
				
				@Override
				public boolean onResourceReady(Bitmap resource, Uri model,
						Target<Bitmap> target, boolean isFromMemoryCache,
						boolean isFirstResource) {
					 // The icon appears only once the still frame is ready. Returning false lets
					 // Glide put the bitmap into the view.
					 gifIcon.setVisibility(View.VISIBLE);
					 
					return false;
				}
				
				@Override
				public boolean onException(Exception e, Uri model,
						Target<Bitmap> target, boolean isFirstResource) {
					return false;
				}
			}).placeholder(R.drawable.jpeg_ft).diskCacheStrategy(DiskCacheStrategy.NONE).crossFade().into(imageView);
		
			gifIcon.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					progressBar.setVisibility(View.VISIBLE);
					gifIcon.setVisibility(View.INVISIBLE);
					// Without asBitmap the GIF decodes as an animated drawable. The current still
					// frame is the placeholder, so the view does not flash back to the default
					// image.
					Glide.with(context).load(uri).listener(new RequestListener<Uri, GlideDrawable>(){

						@Override
						public boolean onException(Exception e, Uri model,
								Target<GlideDrawable> target, boolean isFirstResource) {return false;
						}

						@Override
						public boolean onResourceReady(GlideDrawable resource,
								Uri model, Target<GlideDrawable> target,
								boolean isFromMemoryCache,
								boolean isFirstResource) {
							progressBar.setVisibility(View.GONE);
							return false;
						}
						
						
					}).placeholder(imageView.getDrawable()).diskCacheStrategy(DiskCacheStrategy.NONE).crossFade().into(imageView);
				}
			});
		
		}else{
			// RESULT caches only the decoded and transformed bitmap, not the source file.
			Glide.with(context).load(uri).asBitmap().crossFade().placeholder(R.drawable.jpeg_ft).diskCacheStrategy(DiskCacheStrategy.RESULT).into(imageView);
		}
	}
	/**
	 * URLs without "&pwd" are sent with the stored share cookie, which is "" if none is saved.
	 * URLs with "&pwd" are loaded plain. A null url throws.
	 */
	public static void loadImage(final Context context, ImageView imageView, String url) {
		if(context==null)
			return;
		
		if(!url.contains("&pwd")){
			SharedPreferences mSharedPreferences = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
			String cookie=mSharedPreferences.getString("sharecookie", "");
			
			GlideUrl glideUrl = new GlideUrl(url, new LazyHeaders.Builder()
                    .addHeader("Cookie", cookie)
                    .build());

			Glide.with(context).load(glideUrl).placeholder(R.drawable.jpeg_ft).
			diskCacheStrategy(DiskCacheStrategy.ALL).crossFade().centerCrop().into(imageView);
		}else{			
		
		Glide.with(context).load(url).placeholder(R.drawable.jpeg_ft).
		diskCacheStrategy(DiskCacheStrategy.ALL).crossFade().centerCrop().into(imageView);
		}
	}
		
	/**
	 * A different signatureKey gives a new cache key, so a changed file is fetched again instead
	 * of being served from the SOURCE disk cache.
	 */
	public static void loadImage(final Context contextRef, final ImageView imageViewRef, String path,String signatureKey){
		if(contextRef==null)
			return;
	
		if(!path.contains("&pwd")){
			SharedPreferences mSharedPreferences = contextRef.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
			String cookie=mSharedPreferences.getString("sharecookie", "");
			
			GlideUrl glideUrl = new GlideUrl(path, new LazyHeaders.Builder()
                    .addHeader("Cookie", cookie)
                    .build());

			Glide.with(contextRef).load(glideUrl).
					diskCacheStrategy(DiskCacheStrategy.SOURCE).
					placeholder(R.drawable.jpeg_ft).
					signature(new StringSignature(signatureKey)).fitCenter().crossFade().into(imageViewRef);
		}else{
		Glide.with(contextRef).load(path).
				listener(new RequestListener<String, GlideDrawable>() {
		            @Override
		            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
		                // IMPORTANT: return false to allow normal behavior
		                return false;
		            }
		            @Override
		            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
		                return false;

		            }
		        }).
					diskCacheStrategy(DiskCacheStrategy.SOURCE).
					signature(new StringSignature(signatureKey)).
					placeholder(R.drawable.jpeg_ft).fitCenter().crossFade().into(imageViewRef);

		}
	}
	
	public static void loadImage(Context context, GlideDrawableImageViewTarget glideImageViewTarget, Uri uri,String defautImageName) {
		if(context==null)
			return;
		
		Glide.with(context).load(uri).diskCacheStrategy(DiskCacheStrategy.SOURCE).placeholder(getDrawableID(defautImageName)).fitCenter().crossFade().into(glideImageViewTarget);
	}
	
	// Copies the app database file to the root of external storage.
	public static void pullDatabase(Context mContext) {
		try {
			File sd = Environment.getExternalStorageDirectory();
			File data = Environment.getDataDirectory();

			if (sd.canWrite()) {
                String  currentDBPath = "/data/data/" + mContext.getPackageName() + "/databases/idrivedb.db";
				File currentDB = new File(currentDBPath);
				File backupDB = new File(sd, "idrive_db.db");
				if (currentDB.exists()) {
					FileChannel src = new FileInputStream(currentDB).getChannel();
					FileChannel dst = new FileOutputStream(backupDB).getChannel();
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();
				}
			}
		} catch (Exception e) {
		}
	}
				
	/**
	 * Expects a path shaped like "/<deviceFolder>/<rest>". For "/Pixel_7/DCIM/a.jpg" the device
	 * folder is "Pixel_7" and the path is "/DCIM/a.jpg". For "/Pixel_7" the path becomes "/". An
	 * empty string throws before the try block. Both map keys are always present, and "device_id"
	 * stays "" when nothing is found.
	 */
	public static HashMap<String,String> getDeviceUniqueIdforDedupUsers(Context context,String datasourcePath){
		HashMap<String,String> deviceIdPathMap = new HashMap<>();
		deviceIdPathMap.put("device_id","");
		deviceIdPathMap.put("path","");
		String path     = datasourcePath.substring(1,datasourcePath.length());

 	    String fileRef  = "";
 	    String deviceId = "";
 	    
 	    if(path.contains("/")){
 	    	fileRef = path.substring(path.indexOf("/"));
 	    	deviceId = path.substring(0,path.indexOf("/"));
 	    }else{
 	    	deviceId = path;
 	    }
 	    
		ContentResolver _contentresolver = context.getContentResolver();
		String selection = "referencefolder" + "="
				+ DatabaseUtils.sqlEscapeString("/")+ " AND "
				+"filename"+" = "+DatabaseUtils.sqlEscapeString(deviceId);
		String[] PROJECTION_FIELDS = new String[] {  "device_id_byserver"};
		Cursor mCursor = null;
		
		try{
			mCursor = _contentresolver.query(MyIDriveOnlineProvider.CONTENT_URI_FILE_INFO_TABLE,
					PROJECTION_FIELDS, selection, null, null);

			if (mCursor != null && mCursor.getCount() > 0 && mCursor.moveToFirst()) {
				deviceIdPathMap.put("device_id",mCursor.getString(mCursor.getColumnIndex("device_id_byserver")));
			} else {
				// With no row for this folder, the ID is resolved from the device list by name. A
				// folder name with no "_" throws there, the catch below runs, and "device_id" is
				// left as "".
				String device_id = getServerIdFromDeviceName(context,deviceId);
				deviceIdPathMap.put("device_id",device_id);
			}
			
		}catch(Exception e){
			// This closes the cursor early because the catch returns. The isClosed check in
			// finally keeps it from being closed twice.
			if(mCursor!=null && !mCursor.isClosed())
				mCursor.close();
			deviceIdPathMap.put("path",(!fileRef.equals(""))?fileRef:"/");
			return deviceIdPathMap;
		}finally{
			if(mCursor!=null && !mCursor.isClosed())
				mCursor.close();
		}
		deviceIdPathMap.put("path",(!fileRef.equals(""))?fileRef:"/");
		return deviceIdPathMap;
	}
	
	
	/**
	 * Same parsing as getDeviceUniqueIdforDedupUsers. "/Pixel_7/DCIM/a.jpg" gives "/DCIM/a.jpg",
	 * and "/Pixel_7" gives "/".
	 */
	public static String getFilePathforDedupUsers(String datasourcePath){

		String path     = datasourcePath.substring(1,datasourcePath.length());

 	    String filePath  = "";
 	    if(path.contains("/")){
 	    	filePath = path.substring(path.indexOf("/"));
 	    }
		return (!filePath.equals(""))?filePath:"/";
	}
	
	/**
	 * Returns the stored string, not a boolean, and "no" when unset.
	 */
	public static String isDedubServer(Context context){		
		 SharedPreferences pref = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		 return pref.getString("dedup", "no");
	}

	/**
	 * Reads the device folder the same way as getDeviceUniqueIdforDedupUsers and looks for its
	 * root-level row. Returns "" for null input, no row, or a query error. An empty string still
	 * throws, because the substring runs outside the try.
	 */
	public static String getDeviceServerIDFromFileInfoTable(Context context,String datasourcePath) {
		 
		 if(datasourcePath == null)
			 return "";
		 String path     = datasourcePath.substring(1,datasourcePath.length());
 	    String deviceId = "";
 	    
 	    if(path.contains("/")){
 	    	deviceId = path.substring(0,path.indexOf("/"));
 	    }else{
 	    	deviceId = path;
 	    }
		 String deviceServerID = "";
		 ContentResolver _contentresolver = context.getContentResolver();
			String selection = "referencefolder" + "="
					+ DatabaseUtils.sqlEscapeString("/")+ " AND "
					+"filename"+"="+DatabaseUtils.sqlEscapeString(deviceId);
			
			Uri uri = MyIDriveOnlineProvider.CONTENT_URI_FILE_INFO_TABLE;
			String[] PROJECTION_FIELDS = new String[] {  "device_id_byserver"};
			Cursor mCursor = null;
			try{
				mCursor = _contentresolver.query(uri, PROJECTION_FIELDS, selection, null, null);
				if (mCursor != null && mCursor.getCount() > 0) 
				{
					mCursor.moveToFirst();
					String deviceID = mCursor.getString(mCursor.getColumnIndex("device_id_byserver"));
					deviceServerID = deviceID;
				}			
			}catch(Exception e){
				e.printStackTrace();
			}
			finally{
				if(mCursor!=null)
					mCursor.close();
			}	
			return deviceServerID;
	}	
	
	/**
	 * The whole path must equal referencefolder exactly. Only the first matching row is read.
	 */
	public static String getDeviceServerIDFromSearchInfoTable(Context context,String datasourcePath) {
		 String deviceServerID = "";
		  
		 if(datasourcePath == null)
			 return deviceServerID;
		 String refFolder = datasourcePath;
		 
		 ContentResolver _contentresolver = context.getContentResolver();
			String selection = "referencefolder" + "="
					+ DatabaseUtils.sqlEscapeString(refFolder);
			
			Uri uri = MyIDriveOnlineProvider.CONTENT_URI_SEARCH_INFO_TABLE;
			String[] PROJECTION_FIELDS = new String[] {  "device_id_byserver"};
			Cursor mCursor = null;
			try{
				mCursor = _contentresolver.query(uri, PROJECTION_FIELDS, selection, null, null);
				if (mCursor != null && mCursor.getCount() > 0) 
				{
					mCursor.moveToFirst();
					String deviceID = mCursor.getString(mCursor.getColumnIndex("device_id_byserver"));
					deviceServerID = deviceID;
				}			
			}catch(Exception e){
				e.printStackTrace();
			}
			finally{
				if(mCursor!=null)
					mCursor.close();
			}	
			return deviceServerID;
	}	

	
	/**
	 * The first device whose non-empty DeviceUniqueId occurs anywhere in strPath wins and yields
	 * "Name_Identifier", for example "Pixel_7". With no match, strPath is returned unchanged.
	 */
	public static String getDeviceFolderName(String strPath,ArrayList<Hashtable<String,String>> listArray){		
		String _tempDeviceNameAndIdentifier = "";
		if(listArray!=null){
			for (int i = 0; i < listArray.size(); i++) {
				Hashtable<String, String> hashtable = listArray.get(i);
				String _tempDeviceUnique = hashtable.get("DeviceUniqueId");
					if(!_tempDeviceUnique.equals("")){
						if(strPath.contains(_tempDeviceUnique)){
							_tempDeviceNameAndIdentifier = hashtable.get("Name")+"_"+hashtable.get("Identifier");
							break;
						}
					}
			}
		}
		
		return (!_tempDeviceNameAndIdentifier.equals("") )?_tempDeviceNameAndIdentifier:strPath;	
	}

	/**
	 * If two devices share an Identifier, the later one's Name replaces the earlier.
	 */
	public static HashMap<String,String> getIdentifier_Name_Map(Context mContext){
		HashMap<String,String> list = new HashMap<String, String>();
		ArrayList<Hashtable<String,String>> deviceNameListArray = DeviceList.getDeviceList(mContext);
		if(deviceNameListArray!=null){
			for(int i=0;i<deviceNameListArray.size();i++){
				Hashtable<String, String> hashtable = deviceNameListArray.get(i);
				String identifier = hashtable.get("Identifier");
				String name = hashtable.get("Name");
				list.put(identifier,name);
			}
		}
		return list;
	}
	
	/**
	 * Any database error yields "".
	 */
	public static String getShareWithMe_deviceId(Context context, String shareUserId, String sharepath){
		String deviceId = "";
		ShareInfoDB db = new ShareInfoDB(context);
		try{
			deviceId = db.getDeviceIdByServer_share(shareUserId, sharepath);
			
		}catch(Exception e){
		}
		return deviceId;
	}
	
	/**
	 * Drops the leading "/" and the last segment, then looks for any device Identifier as a
	 * substring. "/Pixel_7/DCIM/a.jpg" is tested as "Pixel_7/DCIM". "/Pixel_7" is tested as
	 * "Pixel_7" because it has no further "/".
	 */
	public static boolean isPathStartWithDeviceFolder(Context context, String strpath) {
		if(strpath.equals("/")) {
			return false;
		} else {
			String path = strpath.substring(1);
	   	    if(path.contains("/"))
	   	    	path = path.substring(0, path.lastIndexOf("/"));
			ArrayList<Hashtable<String,String>> mlistArray = DeviceList.getDeviceList(context);
			
			if(mlistArray!=null){
				for(int i = 0 ; i < mlistArray.size(); i++) {
					Hashtable<String,String> hashTable = mlistArray.get(i);
					if(path.contains(hashTable.get("Identifier"))) {
						return true;
					}
				}
			}
			
		}
		return false;
	}
	
	/**
	 * This is a case-sensitive substring test anywhere in the path, so "/MyPhotosBackup/x" also
	 * counts.
	 */
	public static boolean isPathWithinPhotosAndVideos(Context context, String appFilePath){
		if(appFilePath.contains("Photos") || appFilePath.contains("Videos") || appFilePath.contains("Music")){
			return true;
		}
		return false;
	}
	
	/**
	 * Same lookup as the search table variant, but against the favourites table.
	 */
	public static String getServerIDFromFavouriteTable(Context context,String datasourcePath) {
		 String deviceServerID = "";
		  
		 if(datasourcePath == null)
			 return deviceServerID;
		 String refFolder = datasourcePath;
		 
		 ContentResolver _contentresolver = context.getContentResolver();
			String selection = "referencefolder" + "="
					+ DatabaseUtils.sqlEscapeString(refFolder);
			
			Uri uri = MyIDriveOnlineProvider.CONTENT_URI_FAV_INFO_TABLE;
			String[] PROJECTION_FIELDS = new String[] {  "device_id_byserver"};
			Cursor mCursor = null;
			try{
				mCursor = _contentresolver.query(uri, PROJECTION_FIELDS, selection, null, null);
				if (mCursor != null && mCursor.getCount() > 0) 
				{
					mCursor.moveToFirst();
					String deviceID = mCursor.getString(mCursor.getColumnIndex("device_id_byserver"));
					deviceServerID = deviceID;
				}			
			}catch(Exception e){
				e.printStackTrace();
			}
			finally{
				if(mCursor!=null)
					mCursor.close();
			}	
			return deviceServerID;
	}	
	
	/**
	 * Drops everything from the last "_" onward, so "Pixel_7" is matched against the device Name
	 * "Pixel" ignoring case. There is no break, so the last matching device wins. A name with no
	 * "_" makes lastIndexOf return -1, and the substring throws to the caller.
	 */
	public static String getServerIdFromDeviceName(Context context, String deviceName) {
		String identifer = "";
		int lastIndex = deviceName.lastIndexOf("_");
		identifer = deviceName.substring(0, lastIndex);
		String serverDeviceID = "";
		ArrayList<Hashtable<String, String>> deviceServerList = DeviceList.getDeviceList(context);
		if(deviceServerList!=null){
			for(int i=0; i<deviceServerList.size();i++){
				Hashtable<String, String> hashTable = deviceServerList.get(i);
				if(hashTable.get("Name").equalsIgnoreCase(identifer)){
					serverDeviceID = hashTable.get("DeviceUniqueId");
				}
			}
		}
		return serverDeviceID;
	}	
	
	/**
	 * A match needs a media path ending in "/<name>" and an exact byte size. Because the name sits
	 * inside LIKE, a "%" or "_" in it acts as a wildcard. Non-numeric sizes throw
	 * NumberFormatException, which is caught, and false is returned.
	 */
	public static boolean isPhotoExistInMedia(final Context context,String name,String originalsize,String echopreviewsize){
		Cursor _Cursor = null;
		try{
		
			String [] PROJECTION_FIELDS = new String []{BaseColumns._ID,MediaStore.Images.Media.DATA};
			Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // Audio.Media.SIZE is the shared MediaColumns "_size" column, so it is valid against
            // the images table too.
            String selection =   MediaStore.Images.Media.DATA +" LIKE " +DatabaseUtils.sqlEscapeString("%/"
					+name) +" AND "+ MediaStore.Audio.Media.SIZE+" = "+Long.parseLong(originalsize);

			// The preview size is accepted as a second size only for newly created accounts, and
			// only when it is neither "" nor "NA".
			if(Utility.isAccountCreatedNewely(context)){
				if(!echopreviewsize.equals("") && !echopreviewsize.equalsIgnoreCase("NA")){

					selection = MediaStore.Images.Media.DATA +" LIKE " +DatabaseUtils.sqlEscapeString("%/"
							+name) +" AND ("+ MediaStore.Audio.Media.SIZE+" = "+Long.parseLong(originalsize)
							+" OR "+ MediaStore.Audio.Media.SIZE+" = "+Long.parseLong(echopreviewsize) +")";
				}
			}
			
			_Cursor = context.getContentResolver().query(uri, PROJECTION_FIELDS, selection, null, null);
			if(_Cursor!=null && _Cursor.getCount()>0)
				return true;
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(_Cursor!=null && !_Cursor.isClosed())
				_Cursor.close();
		}
		
		return false;
	}	
	
	
	public static boolean isVideoExistInMedia(final Context context,String name,String originalsize){
		Cursor _Cursor = null;
		try{
			
			String [] PROJECTION_FIELDS = new String []{BaseColumns._ID,MediaStore.Video.Media.DATA};
			Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			String selection =   MediaStore.Video.Media.DATA +" LIKE " +DatabaseUtils.sqlEscapeString("%/"
					+name) +" AND "+ MediaStore.Video.Media.SIZE+" = "+Long.parseLong(originalsize);
			
			_Cursor = context.getContentResolver().query(uri, PROJECTION_FIELDS, selection, null, null);
			if(_Cursor!=null && _Cursor.getCount()>0)
				return true;
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(_Cursor!=null && !_Cursor.isClosed())
				_Cursor.close();
		}
		
		return false;		
	}
	
	public static boolean isMusicFileExistInMedia(final Context context,String name,String originalsize){
		Cursor _Cursor = null;
		try{
		
			String [] PROJECTION_FIELDS = new String []{BaseColumns._ID,MediaStore.Audio.Media.DATA};
			String selection =   MediaStore.Audio.Media.DATA +" LIKE " +DatabaseUtils.sqlEscapeString("%/"
					+name) +" AND "+ MediaStore.Audio.Media.SIZE+" = "+Long.parseLong(originalsize);
			Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			String order = "" ;
			_Cursor = context.getContentResolver().query(uri, PROJECTION_FIELDS, selection, null, order);
			
			if(_Cursor!=null && _Cursor.getCount()>0)
				return true;
			
		}catch (NumberFormatException e) {
			e.printStackTrace();
		}finally{
			if(_Cursor!=null && !_Cursor.isClosed())
				_Cursor.close();
		}
		
		return false;
		
	}
	
	public static String getStackTrace(Exception e){
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		return result.toString();
	}		
	
	/**
	 * Delivered through LocalBroadcastManager, so only receivers registered in this process for
	 * this action see it.
	 */
	public static void sendbroadcastToUpdateBackUpAllCount(Context context){
		Intent intent = new Intent();
		intent.setAction("com.dordero.android.idriveonline.activities.BackupallActivtiy_New.updateNewCaptureCount");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	/**
	 * Any database error is reported as "not present".
	 */
	public static boolean isSyncUploadFileExists(Context mContext,String fileName,String lastmodified,String fileSize,String targetrootpath){
		SyncUploadInfoTable table = new SyncUploadInfoTable(mContext);
		boolean isExists = false;
		try{
			isExists = table.isFilePresentinDb(fileName, fileSize, lastmodified, targetrootpath);
		}catch(Exception e){
		}
		
		return isExists;
	}
}
