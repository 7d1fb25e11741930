/*
 * Joins several row sources into one list in which each section starts with a header row. Row
 * positions map to sections by walking them in insertion order and subtracting each section's
 * count plus one. getView treats every section as a CursorAdapter and builds the rows itself.
 * Upload-queue rows get their progress state from the hosting context, which must implement
 * MyUploadQueue. Completed rows show a destination path. Thumbnails come from a memory cache or
 * from a background BitmapWorkerTask, and an AsyncDrawable placeholder ties each ImageView to its
 * pending task so that a recycled view cancels stale work.
 */
package com.dordero.android.idriveonline.upload;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.ImageCache;
import com.dordero.android.idriveonline.util.Utility;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

public class SeparatedListAdapter extends BaseAdapter {
	/**
	 * Created lazily by the first loadImage call and shared by every task; the disk part is
	 * initialised inside doInBackground, off the UI thread.
	 */
	private ImageCache mImageCache;
	/**
	 * Written by each upload-row bind; the completed-list branch declares a local of the same name
	 * instead.
	 */
	String str_filepath = "";
	/**
	 * Tasks block on this lock in doInBackground while mPauseWork is true; onCancelled calls
	 * notifyAll so a cancelled task stops waiting.
	 */
	private final Object mPauseWorkLock = new Object();
	protected boolean mPauseWork = false;
	/**
	 * When true, a task skips the disk-cache lookup and the first decode attempt.
	 */
	private boolean mExitTasksEarly = false;
	/**
	 * The constructor casts the context to this type, so any other context throws
	 * ClassCastException.
	 */
	MyUploadQueue uploadlist = null;
		
	/**
	 * These holder fields are reassigned on every getView call and only refer to the row currently
	 * being bound.
	 */
	UploadHolder uploadHolder = null;
	SeparatorHolder separatorHolder = null;
	FileHolder fileHolder = null;
	/**
	 * Absolute list position of the last getView call; upload rows pass it to loadImage as the
	 * task key.
	 */
	int npos = 0;
	String selectedImageMime = "" ;
	String strExt = "" ;
	
	/**
	 * Cached child views of an upload row, stored in the row's tag so recycled rows skip
	 * findViewById.
	 */
	private static class UploadHolder {
		public ImageView imageView;
		public TextView fileNameView;	
		public TextView waitingUploadView;
		public ProgressBar uploadProgress;
		public ImageView upload_cancel;
		public ImageView vdoBut;
	}
	
	private static class SeparatorHolder {
		public TextView separator;
	}
	
	private static class FileHolder {
		public ImageView imageView;
		public TextView fileNameView;
		public TextView filepath;
	}
	/**
	 * LinkedHashMap insertion order defines section order on screen; the key is the section name,
	 * which getView also compares against string resources.
	 */
	public final Map<String,Adapter> sections = new LinkedHashMap<String,Adapter>();
	public final ArrayAdapter<String> headers;
	/**
	 * Kept per section so removeSection can unregister exactly the observer that addSection
	 * registered.
	 */
	private final Map<String,DataSetObserver> mObservers = new LinkedHashMap<String,DataSetObserver>();
	Context con;
	private LayoutInflater mInflater;
	
	public SeparatedListAdapter(Context context) {
		con = context;
		headers = new ArrayAdapter<String>(context, R.layout.list_header);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The same context doubles as the upload queue that supplies progress state and handles
		// cancellation.
		uploadlist = (MyUploadQueue)context;
	}
	
	public void addSection(String section, Adapter adapter) {
		// The observer forwards the section's change events to this adapter, so the list refreshes
		// whenever a section's data changes.
		DataSetObserver observer = new MyDataSetObserver();
		adapter.registerDataSetObserver(observer);
		mObservers.put(section, observer);
		headers.add(section);
		// Re-adding an existing name replaces the map value but keeps the name's original place in
		// the order.
		sections.put(section, adapter);
	}
	
	/**
	 * Remove the section named <code>section</code>
	 * @param section Name of section to remove from list
	 * @param adapter Associated adapter
	 */
	public void removeSection(final String section, final Adapter adapter) {
		// Removal is keyed by the name alone.
		headers.remove(section);
		Adapter removed = sections.remove(section);
		DataSetObserver observer = mObservers.remove(section);
		if(removed != null && observer != null){
			removed.unregisterDataSetObserver(observer);
		}
	}
	
	@Override
	public Object getItem(int position) {
		for(Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;
			
			if(position == 0) return section;
			if(position < size) return adapter.getItem(position - 1);
			
			// otherwise jump into next section
			position -= size;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		// total together all sections, plus one for each section header
		int total = 0;
		for(Adapter adapter : sections.values())
			total += adapter.getCount() + 1;
		return total;
	}

	@Override
	public int getViewTypeCount() {
		int total = 1; // we count our header view as a view type
		for(Adapter adapter : sections.values()) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}
	@Override
	public int getItemViewType(int position) {
		int type = 1;
		for(Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;
			
			if(position == 0) return 0; // header
			if(position < size) return type + adapter.getItemViewType(position - 1);
			
			// otherwise jump into next section
			position -= size;
			type += adapter.getViewTypeCount();
		}
		return -1;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		npos = position;
		
		for(Object section : this.sections.keySet()) {
			CursorAdapter cs = (CursorAdapter) sections.get(section);
			Cursor c = cs.getCursor();
			int size = cs.getCount() + 1;

			if(position == 0) {
				// section header
				if(convertView == null){ 
					separatorHolder = new SeparatorHolder();
					convertView = mInflater.inflate(R.layout.list_header, null);
					separatorHolder.separator = (TextView)convertView.findViewById(R.id.list_header_label);
					convertView.setTag(separatorHolder);		
				}else{
					separatorHolder = (SeparatorHolder)convertView.getTag();	
				}  
				// Any section not named like the upload resource gets the complete-list label.
				if(section.equals(con.getResources().getString(R.string.adp_upload))){
					separatorHolder.separator.setText(R.string.adp_upload);
				}else{
					separatorHolder.separator.setText(R.string.adp_completelist);
				}
				return convertView;
			}
			if(position < size) {
				
				if(section.equals(con.getResources().getString(R.string.adp_upload))){
					
					// Row 0 of each section is its header, so cursor rows start at position 1.
					c.moveToPosition(position-1);
					          
					if(convertView == null){
						uploadHolder = new UploadHolder();
						convertView = mInflater.inflate(R.layout.uploadlist_row, null);
						uploadHolder.imageView = (ImageView)convertView.findViewById(R.id.upload_ImageView);
						uploadHolder.fileNameView = (TextView)convertView.findViewById(R.id.upload_FileName);
						uploadHolder.waitingUploadView = (TextView)convertView.findViewById(R.id.upload_WaitingText);
						uploadHolder.uploadProgress = (ProgressBar) convertView.findViewById(R.id.uploadProgressBar);
						uploadHolder.upload_cancel = (ImageView)convertView.findViewById(R.id.upload_cancel);
						uploadHolder.vdoBut =(ImageView) convertView.findViewById(R.id.vdoBut);
						// Hidden on creation; shown below only for files that get video
						// thumbnails.
						uploadHolder.vdoBut.setVisibility(View.GONE);
						// One shared listener serves all rows; it identifies the file from the tag
						// set further down.
						uploadHolder.upload_cancel.setOnClickListener(stopUpload);
						convertView.setTag(uploadHolder);		
					}else{
						uploadHolder = (UploadHolder)convertView.getTag();	
					}
					int nindex = c.getPosition();
		
					int n_column_filename = c.getColumnIndex("uploadfilename");
					int n_column_filepath = c.getColumnIndex("uploadfilepath");
					int n_column_status = c.getColumnIndex("uploadstatus");
					int n_column_ID = c.getColumnIndex("_id");
					
					String strID = c.getString(n_column_ID);
					String str_filename = c.getString(n_column_filename);
					str_filepath = c.getString(n_column_filepath);
					String str_status = c.getString(n_column_status);
		
					// The MIME type is guessed from the file name's extension.
					selectedImageMime = Utility.getMimeTypeFromExtension(str_filename);
					
					convertView.setContentDescription(str_filepath);				
					// Takes the text after the last dot: "photo.jpg" gives "jpg". A name with no
					// dot yields the whole name, because lastIndexOf returns -1.
					strExt = str_filename.substring(str_filename.lastIndexOf(".") + 1);
		
					// A generic icon for the extension is shown first; it stays when the file is
					// not media or when loadImage throws.
					uploadHolder.imageView.setImageResource(Utility.getDrawableID(strExt));
					uploadHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);	
				
					if(selectedImageMime.indexOf("image") != -1 || selectedImageMime.indexOf("video") != -1){
						try {		
							// The width and height are passed along, but the worker reads only the
							// key, path and MIME parameters and always decodes at 50×50.
							loadImage(npos, str_filepath, uploadHolder.imageView.getWidth(),uploadHolder.imageView.getHeight(),selectedImageMime, uploadHolder.imageView);	 								
						} catch (Exception e) {
							uploadHolder.imageView.setImageResource(Utility.getDrawableID(strExt));
						}								
					}else{				
						uploadHolder.imageView.setImageResource(Utility.getDrawableID(strExt));							
					}
		
					if(Utility.willThumbFormForVideo(str_filename)){
						uploadHolder.vdoBut.setVisibility(View.VISIBLE);
					}else{
						uploadHolder.vdoBut.setVisibility(View.GONE);
					}
		
					// Packs path and row ID, for example "/sdcard/a.jpg<!pos!>12", and stopUpload
					// splits them apart again.
					uploadHolder.upload_cancel.setTag(str_filepath+"<!pos!>"+strID);
		
					if(str_filename != null){	
		
						uploadHolder.fileNameView.setText(str_filename);	
					}
					String str_prog = uploadlist.getUploadProgress();
					// A null progress string means no upload is reporting, so every row shows the
					// waiting text.
					if(str_prog == null){
						uploadHolder.waitingUploadView.setVisibility(View.VISIBLE);
						uploadHolder.uploadProgress.setVisibility(View.GONE);
					}else{
						
						// Position is already relative to this section and 0 is handled above, so
						// only the first queued row can show a progress bar.
						if(position <= 1){
							if(uploadlist.getUploadingFilePath() != null && uploadlist.getUploadingFilePath().equals(str_filepath)){
								// The bar's tag records which file it shows; when a recycled bar
								// moves to another file it is reset to 0, so the forward-only rule
								// below does not carry over the old file's value.
								if(!str_filepath.equals(uploadHolder.uploadProgress.getTag())){
									uploadHolder.uploadProgress.setProgress(0);
									uploadHolder.uploadProgress.setTag(str_filepath);
								}
								if(uploadlist.getUploadStatus() != null && uploadlist.getUploadStatus().equalsIgnoreCase("started")){
									uploadHolder.waitingUploadView.setVisibility(View.GONE);
									uploadHolder.uploadProgress.setVisibility(View.VISIBLE);
									
									// A non-numeric progress string throws NumberFormatException
									// here, which is not caught.
									int progress = Integer.parseInt(str_prog);
									// Progress only moves forward, so a lower value reported for
									// the same file leaves the bar where it is.
									if(progress > uploadHolder.uploadProgress.getProgress()){
										uploadHolder.uploadProgress.setProgress(progress);							}
								} else if(uploadlist.getUploadingFilePath().equals(str_filepath) && uploadlist.getUploadStatus() != null && uploadlist.getUploadStatus().equalsIgnoreCase("finished")){
		
									uploadHolder.waitingUploadView.setVisibility(View.GONE);
									uploadHolder.uploadProgress.setVisibility(View.VISIBLE);
									int progress = Integer.parseInt(str_prog);
									if(progress > uploadHolder.uploadProgress.getProgress()){
										uploadHolder.uploadProgress.setProgress(progress);	
									} else{
										uploadHolder.uploadProgress.setProgress(uploadHolder.uploadProgress.getProgress());	
									}	
								} else{
									uploadHolder.waitingUploadView.setVisibility(View.VISIBLE);
									uploadHolder.uploadProgress.setVisibility(View.GONE);
								}
							}else{
								uploadHolder.waitingUploadView.setVisibility(View.VISIBLE);
								uploadHolder.uploadProgress.setVisibility(View.GONE);
							}
						}else{
							uploadHolder.waitingUploadView.setVisibility(View.VISIBLE);
							uploadHolder.uploadProgress.setVisibility(View.GONE);
						} 
					}
					
					return convertView;
				}else if (section.equals(con.getResources().getString(R.string.adp_completelist))){
					
					// Same header offset as the upload branch.
					c.moveToPosition(position-1);
					
					if(convertView == null){
						fileHolder = new FileHolder();
						convertView = mInflater.inflate(R.layout.q_view_file_row, null);
						fileHolder.imageView = (ImageView)convertView.findViewById(R.id.upload_ImageView);
						fileHolder.fileNameView = (TextView)convertView.findViewById(R.id.upload_FileName);	
						fileHolder.filepath = (TextView)convertView.findViewById(R.id.upload_FilePath);
						convertView.setTag(fileHolder);			
					}else{
						fileHolder = (FileHolder)convertView.getTag();	
					}
					
					int n_column_filename = c.getColumnIndex("uploadfilename");
					int n_column_filepath = c.getColumnIndex("uploadfilepath");
					int n_column_file_src_path = c.getColumnIndex("uploaddestpath");
					
					String str_filename = c.getString(n_column_filename);
					String str_filepath = c.getString(n_column_filepath);	
					String str_upload_src_path = c.getString(n_column_file_src_path);
					
					// When a device list exists, the raw destination path is rewritten through
					// Utility.replacePathWithName before display.
					if(DeviceList.getDeviceList() != null && DeviceList.getDeviceList().size() > 0){
						str_upload_src_path = Utility.replacePathWithName(con, str_upload_src_path, DeviceList.getDeviceList());
					}
					
					String selectedImageMime_new = Utility.getMimeTypeFromExtension(str_filename);
					String strExt_new = str_filename.substring(str_filename.lastIndexOf(".") + 1);
					
					if(selectedImageMime_new.indexOf("image") != -1 || selectedImageMime_new.indexOf("video") != -1){
						try {		
							// The key here is the section-relative position, while upload rows use
							// the absolute position.
							loadImage(position, str_filepath, fileHolder.imageView.getWidth(),fileHolder.imageView.getHeight(),selectedImageMime_new, fileHolder.imageView);	 								
						} catch (Exception e) {
						}								
					}else{				
						fileHolder.imageView.setImageResource(Utility.getDrawableID(strExt_new));								
					}

					if(str_filename != null){
						fileHolder.fileNameView.setText(str_filename);	
					}

					// A destination of exactly "/" is shown with the home label.
					if(str_upload_src_path.equals("/") && str_upload_src_path.length() == 1 ){
						fileHolder.filepath.setText(R.string.lbl_home);
					}else{
						fileHolder.filepath.setText(str_upload_src_path);
					}
					return convertView;
				}
			}

			// otherwise jump into next section
			position -= size;
		}
		
		// Reached only when the position lies beyond every section.
		return null;
	}
	
	private View.OnClickListener stopUpload = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reverses the tag built in getView; the second part is the row's _id, passed on as
			// the position argument.
			String[] temp = v.getTag().toString().split("<!pos!>");
			String strPath = temp[0];
			int pos = Integer.parseInt(temp[1]);
			uploadlist.removeFileFromUploadList(strPath, pos);
		}	
	};

	/**
	 * A memory-cache hit is displayed at once. Otherwise, unless a task with the same key is
	 * already bound to the view, it shows a placeholder AsyncDrawable and starts a
	 * BitmapWorkerTask. resId is only a key for cancelPotentialWork and is not a resource ID.
	 */
	public void loadImage(int resId, String strImagePath, int imagewidth, int imageheight, String MimeType , ImageView imageview) {
		
			// These params are built on every call but take effect only when the cache is first
			// created.
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(con,"upld_thumbs");
			// The placeholder bitmap is decoded from resources on every call that reaches this
			// line.
			Bitmap mLoadingBitmap = BitmapFactory.decodeResource(con.getResources(), R.drawable.default_thumbnail);
			cacheParams.setMemCacheSizePercent(con, 0.25f);
			
			if(mImageCache == null){
				mImageCache = new ImageCache(cacheParams);
			}
			
			Bitmap bitmap = null;
			if(mImageCache!= null)
				bitmap = mImageCache.getBitmapFromMemCache(String.valueOf(strImagePath));
			
		
			if (bitmap != null) {			 
				imageview.setImageBitmap(bitmap); 
			} else {
			
			if (cancelPotentialWork(resId, imageview)) {
				
				final BitmapWorkerTask task = new BitmapWorkerTask(imageview);
				final AsyncDrawable asyncDrawable =
					new AsyncDrawable(con.getResources(), mLoadingBitmap, task);
				
				// The placeholder has to be set before the task starts, because the task checks
				// the view's drawable to decide whether it still owns the view.
				imageview.setImageDrawable(asyncDrawable);
			
				// SDK level 14 and above runs the task on the thread-pool executor; older levels
				// use plain execute.
				if (Build.VERSION.SDK_INT >= 14){
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resId + "", strImagePath, imagewidth + "", imageheight + ""  ,MimeType );
				}else{
					task.execute(resId + "", strImagePath, imagewidth + "", imageheight + "" ,MimeType );
				}
			}
		}	
	}

	/**
	 * Holds the ImageView through a weak reference, so a pending task does not keep a discarded
	 * view alive.
	 */
	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;  
		/**
		 * The key that cancelPotentialWork compares; it stays 0 until doInBackground parses
		 * params[0], so a new request with key 0 counts as the same work.
		 */
		private int data = 0;
		
		public BitmapWorkerTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			
			data = Integer.parseInt(params[0]);
			String strPath = params[1];		
			String strImageMime = params[4];
			
			synchronized (mPauseWorkLock) {
				// Loops rather than waiting once, so a wake-up while mPauseWork is still true
				// waits again.
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {}
				}
			}
			try {

				// The disk cache is consulted only while the view is still bound to this task.
				if (mImageCache != null && !isCancelled() && getAttachedImageView() != null && !mExitTasksEarly) {
					
					if (mImageCache != null) //avoid crash for nullPointerExcep
						mImageCache.initDiskCache();
					bitmap = mImageCache.getBitmapFromDiskCache(String.valueOf(strPath));
					
				}
				
				
				if (bitmap == null && !isCancelled() && getAttachedImageView() != null && !mExitTasksEarly){
					bitmap = (decodeSampledBitmapFromUri(strPath,  50, 
							50,strImageMime));
				}
			
				// Any decoded bitmap is stored under its path, so later loadImage calls find it in
				// memory.
				if (bitmap != null ) {
					if (mImageCache != null)
					mImageCache.addBitmapToCache(String.valueOf(strPath),bitmap);
				}
				// This second decode runs even when the task is cancelled or exiting early.
				if(bitmap == null){
					bitmap = (decodeSampledBitmapFromUri(strPath,  50, 
							50,strImageMime));
				}
			} catch (Exception e) {
				// Any failure leaves the placeholder in place, because onPostExecute ignores a
				// null bitmap.
				bitmap = null;	}	
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			
			// A cancelled task's result is dropped even if decoding finished.
			if (isCancelled()) {
				bitmap = null;
			}

			if (imageViewReference != null && bitmap != null) {
				final ImageView imageView = imageViewReference.get();
				final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
				// The bitmap is set only if the view's drawable still points to this task; a view
				// recycled for another row keeps that row's placeholder.
				if (this == bitmapWorkerTask && imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}

		@Override
		protected void onCancelled(Bitmap bitmap) {
			// Wakes tasks waiting on the pause lock so they can see they were cancelled.
			synchronized (mPauseWorkLock)
				
			{ mPauseWorkLock.notifyAll(); }
		}				
		
		/**
		 * Returns null once the view is collected or has been rebound to another task.
		 */
		private ImageView getAttachedImageView() {
			final ImageView imageView = imageViewReference.get();
			final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
			if (this == bitmapWorkerTask) {
				return imageView;
			}
			return null;
		}
		
		/**
		 * The bounds pass computes inSampleSize, but the returned bitmap is the MediaStore
		 * MINI_KIND thumbnail looked up by media ID; a missing or non-numeric ID throws in
		 * parseInt, which doInBackground catches.
		 */
		public Bitmap decodeSampledBitmapFromUri(String strpath,  int reqWidth, int reqHeight , String imageMime) {		
			
			BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inJustDecodeBounds = true;
		    BitmapFactory.decodeFile(strpath, options);   
		    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
			
			Bitmap bm = null;
			if (imageMime.indexOf("video") != -1){
				String videoID =  Utility.getVideoID(con, strpath);
				bm = MediaStore.Video.Thumbnails.getThumbnail(con.getContentResolver(), Integer.parseInt(videoID),
						MediaStore.Video.Thumbnails.MINI_KIND, null);
			}else{
				String imageID = Utility.getImageIDFromPath(con, strpath);
				bm = MediaStore.Images.Thumbnails.getThumbnail(con.getContentResolver(), Integer.parseInt(imageID),
						MediaStore.Images.Thumbnails.MINI_KIND, null);
			}
			return bm;
		}
		
		/**
		 * Divides the shorter side by its requested size. For 4000×3000 against 50×50, width is
		 * larger, so round(3000/50) = 60. For 75×60 it is round(1.2) = 1, and images within 50×50
		 * stay at 1.
		 */
		public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		  
			final int height = options.outHeight;
		    final int width = options.outWidth;
		    int inSampleSize = 1;
	
		    if (height > reqHeight || width > reqWidth) {
		        if (width > height) {
		            inSampleSize = Math.round((float)height / (float)reqHeight);
		        } else {
		            inSampleSize = Math.round((float)width / (float)reqWidth);
		        }
		    }
		    return inSampleSize;
		}
	}

	/**
	 * Returns false when the view's pending task already has this key, so loadImage starts
	 * nothing. A task with a different key is cancelled with interruption, and true is returned.
	 */
	public static boolean cancelPotentialWork(int data, ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			final int bitmapData = bitmapWorkerTask.data;
			if (bitmapData != data) {				
				bitmapWorkerTask.cancel(true);
			} else {
		    	// The same work is already in progress.
		    	return false;
			}
		}
		// No task associated with the ImageView, or an existing task was
		// cancelled
		return true;
	}

	/**
	 * Finds the task through the view's current drawable; any other drawable, or a null view,
	 * gives null.
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	/**
	 * A placeholder bitmap that also carries a weak reference to the task filling its view; the
	 * reference may be cleared, making getBitmapWorkerTask return null.
	 */
	static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap,
				BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(
					bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	/**
	 * Relays each section's change and invalidation events to this adapter's own observers.
	 */
	private class MyDataSetObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	}
}
