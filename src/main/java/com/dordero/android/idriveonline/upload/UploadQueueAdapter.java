package com.dordero.android.idriveonline.upload;

import android.content.ContentResolver;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.ImageCache;
import com.dordero.android.idriveonline.util.Utility;

import java.lang.ref.WeakReference;

/**
 * Lists upload queue rows. For each row it binds the file name, a thumbnail or a type icon, and
 * either a progress bar or a waiting label. The cancel button hands the row's path and _id to
 * UploadInProgressFragment.
 */
public class UploadQueueAdapter extends CursorAdapter {
	
	private static final String IMAGE_CACHE_DIR = "upld_thumbs";
	private LayoutInflater mInflater;
	Context con;
	/**
	 * These view fields are overwritten on every bindView call. They always point at the views of
	 * the row bound most recently, not at any particular row.
	 */
	public ImageView imageView;
	public TextView fileNameView;
	public ImageView vdoBut;
	public TextView waitingUploadView;
	public ProgressBar uploadProgress;
	public ImageView upload_cancel;
	/**
	 * Row count of the current cursor, or 0 for a null cursor. It is refreshed in changeCursor.
	 */
	int nUploadCount = 0;
	String str_filepath = "";
	private Fragment oFragment;
	private ImageCache mImageCache;
	/**
	 * Guards mPauseWork. Background tasks wait on this lock while work is paused.
	 * setPauseWork(false) and onCancelled wake them.
	 */
	private final Object mPauseWorkLock = new Object();
    protected  boolean mPauseWork = false;
    private boolean mExitTasksEarly = false;	
	
	/**
	 * Public Constructor
	 */
	public UploadQueueAdapter(Context context, Cursor cursor, int flags) {
		// This constructor leaves mInflater and oFragment unset. newView inflates with mInflater,
		// and the cancel and progress paths cast oFragment to UploadInProgressFragment, so rows
		// need the Fragment constructor.
		super(context, cursor, flags);
		con = context;
	}

	/**
	 * Public Constructor
	 */
	public UploadQueueAdapter(Context context, Cursor cursor, boolean autoRequery) {
		super(context, cursor, autoRequery);
		con = context;
	}
	

	/**
	 * Public Constructor
	 */
	public UploadQueueAdapter(Context context, Cursor cursor) {
		super(context, cursor);
		nUploadCount = (cursor != null) ? cursor.getCount() : 0;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		con = context;
	}
	

	/**
	 * Public Constructor
	 */
	public UploadQueueAdapter(Context context, Cursor cursor, Fragment fragment) {
		super(context, cursor);
		nUploadCount = (cursor != null) ? cursor.getCount() : 0;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		oFragment = fragment;
		con = context;
	}
	
	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		
		nUploadCount = (cursor != null) ? cursor.getCount() : 0;
	}

	/**
	 * Method to bind the data with the view list.
	 * 
	 * @param view
	 * @param context
	 * @param cursor
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		imageView = (ImageView) view.findViewById(R.id.id_upload_list_image);
		fileNameView = (TextView) view.findViewById(R.id.id_upload_image_filename);
		waitingUploadView = (TextView) view.findViewById(R.id.id_upload_wait);
		uploadProgress = (ProgressBar) view.findViewById(R.id.id_upload_progress);
		upload_cancel = (ImageView) view.findViewById(R.id.id_upload_cancel);
		vdoBut = (ImageView) view.findViewById(R.id.vdoIcon);
		// Hidden before the type check so a recycled row does not keep the video icon from its
		// previous file.
		vdoBut.setVisibility(View.GONE);

		upload_cancel.setOnClickListener(stopUpload);
		int position = cursor.getPosition();		
		int fileNameindex = cursor.getColumnIndex("uploadfilename");
		int uploadfilepathindex = cursor.getColumnIndex("uploadfilepath");
		int uploadstatusindex = cursor.getColumnIndex("uploadstatus");
		
		String unique_id		= cursor.getString(cursor.getColumnIndex("_id"));
		String fileName 		= cursor.getString(fileNameindex);
		String fileUploadPath 	= cursor.getString(uploadfilepathindex);
		String uploadStatus		= cursor.getString(uploadstatusindex);
		String strFileMime		= Utility.getMimeTypeFromExtension(fileName);
		
		view.setContentDescription(fileUploadPath);
		
		// Text after the last dot, e.g. "IMG_1.jpg" gives "jpg". With no dot, lastIndexOf returns
		// -1, so the whole name is used.
		String strImageExt = fileName.substring(fileName.lastIndexOf(".") + 1);

		// The type icon is shown first and stays as the placeholder until Glide delivers a bitmap,
		// or for good if loading fails.
		imageView.setImageResource(Utility.getDrawableID(strImageExt));
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

		if ((strFileMime.indexOf("image") != -1) || (strFileMime.indexOf("video") != -1)) {
			final ImageView rowImageView = imageView;
			try {
				Glide.with(con)
				.load(fileUploadPath)
				.listener(new RequestListener<Drawable>() {
					@Override
					public boolean onResourceReady(Drawable resource, Object model,
							Target<Drawable> target, DataSource dataSource,
							boolean isFirstResource) {
						rowImageView.setImageDrawable(resource);
						return false;
					}
				
					@Override
					public boolean onLoadFailed(GlideException e, Object model,
							Target<Drawable> target, boolean isFirstResource) {
						return false;
					}
				}).centerCrop()
				.transition(DrawableTransitionOptions.withCrossFade())
				.into(imageView);
			}
			catch(Exception ex) {
			}
		}
		else {
			imageView.setImageResource(Utility.getDrawableID(strImageExt));
		}
		
		if(Utility.willThumbFormForVideo(fileName)){
			vdoBut.setVisibility(View.VISIBLE);
		}
		else {
			vdoBut.setVisibility(View.GONE);
		}
		
			// Tag format is "<path><!pos!><_id>". stopUpload splits on the same marker and parses
			// the second part as an int.
			upload_cancel.setTag(fileUploadPath+"<!pos!>"+unique_id);

			if (fileName != null) {
				fileNameView.setText(fileName);
			}

			// Only the first few in-progress rows show a progress bar
			if (uploadStatus.equals("2") && position < 4) {
				String progress_msg = ((UploadInProgressFragment)oFragment).getServiceStatus(fileUploadPath);
				waitingUploadView.setVisibility(View.GONE);
				uploadProgress.setVisibility(View.VISIBLE);
				if(!fileUploadPath.equals(uploadProgress.getTag())) {
					uploadProgress.setProgress(0);
					uploadProgress.setTag(fileUploadPath);
				}
				
				if(progress_msg != null) { 
					int int_progress_msg = Integer.parseInt(progress_msg);
					// Progress is only ever raised, so rebinding the same row cannot move the bar
					// backwards.
					if(int_progress_msg > uploadProgress.getProgress()) {
						uploadProgress.setProgress(int_progress_msg);
					}
				}

			} else {
				waitingUploadView.setVisibility(View.VISIBLE);
				uploadProgress.setVisibility(View.GONE);
			}

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(R.layout.uploadqueueitem, parent, false);

	}
	
	/**
	 * Shows a bitmap from the memory cache (keyed by filename) if present. Otherwise it shows a
	 * placeholder and starts a BitmapWorkerTask. The task reads the fifth argument (imageKey) as
	 * the MIME type.
	 */
	public void loadImage(int data, String filename, int width, int height, String imageKey, ImageView imageView){

		
		// Initialize Parameters for the Caches
		/*
		 * Memory Cache: The memory cache stores bitmap objects in memory for
		 * quick access.
		 */
		/*
		 * Disk Cache: The disk cache is useful for reducing the number of times
		 * you need to download images. It also makes your UI more responsive
		 * and resilient by allowing your users to see images while offline.
		 */
       
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				con, IMAGE_CACHE_DIR);
		
        // Placeholder bitmap wrapped in the AsyncDrawable while the task runs.
        Bitmap bitmap = BitmapFactory.decodeResource(con.getResources(), R.drawable.jpeg);
   
		cacheParams.setMemCacheSizePercent(con, 0.25f); // Set memory cache to 25% of mem class

		// The cache is created once per adapter, on the first call.
		if (mImageCache == null)
			mImageCache = new ImageCache(cacheParams);

		Bitmap bitmapFile = null;

		if (mImageCache != null) {
			bitmapFile = mImageCache.getBitmapFromMemCache(String.valueOf(filename));
		}

		if(bitmapFile != null) {
			imageView.setImageBitmap(bitmapFile);
		}
		else {
			if (cancelPotentialWork(data, imageView)) {
				final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
				final AsyncDrawable asyncDrwbl = new AsyncDrawable(con.getResources(),
						bitmap, task);
				imageView.setImageDrawable(asyncDrwbl);

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "" + data, filename, "" + width, ""+height, imageKey);
				}
				else task.execute("" + data, filename, "" + width, ""+height, imageKey);
			}
		}
	}
	
	/**
	 * Returns true when no task is bound to the view, or when the bound task was for other data;
	 * that task is cancelled. Returns false if the same data is already loading, so the caller
	 * skips a duplicate. A task's data is set only once doInBackground starts, so a queued task
	 * reports 0.
	 */
	public static boolean cancelPotentialWork(int data, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final int bitmapData = bitmapWorkerTask.data;
            if (bitmapData != data) {
                bitmapWorkerTask.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }
		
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
	 * Placeholder that links an ImageView to its loading task. The reference is weak so the
	 * drawable does not keep a finished task alive.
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
	
	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private int data = 0;

		public BitmapWorkerTask(ImageView imageView) {
			// Use a WeakReference to ensure the ImageView can be garbage
			// collected
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		// Decode image in background.
		@Override
		protected Bitmap doInBackground(String... params) {

			data = Integer.parseInt(params[0]);
			String strkey = params[1];
			String filmime = params[4];

			Bitmap bitmap = null;

			// Wait here if work is paused and the task is not cancelled
			synchronized (mPauseWorkLock) {
				// Rechecked after every wake-up. An interrupt is swallowed and the task keeps
				// waiting while paused and not cancelled.
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}

			try {

				// If the image cache is available and this task has not been
				// cancelled by another
				// thread and the ImageView that was originally bound to this
				// task
				// is still bound back to this task and our "exit early" flag is
				// not
				// set, then try and fetch the bitmap from the cache

				if (mImageCache != null && !isCancelled() && getAttachedImageView() != null && !mExitTasksEarly) {

					if (mImageCache != null) {
						mImageCache.initDiskCache();
					}

					// Disk cache lookup is keyed by the file path (params[1]).
					bitmap = mImageCache.getBitmapFromDiskCache(String.valueOf(strkey));
				}

				// If the bitmap was not found in the cache and this task has
				// not been
				// cancelled by another thread and the ImageView that was
				// originally
				// bound to this task is still bound back to this task and our
				// "exit early" flag is not set then decode the thumbnail

				if (bitmap == null && !isCancelled() && getAttachedImageView() != null && !mExitTasksEarly) {
						// Thumbnails are requested at a fixed 50x50 bound.
						bitmap = decodeSampledBitmapFromUri(strkey, 50, 50,filmime);
				}

				// If the bitmap was processed and the image cache is available,
				// then add the processed
				// bitmap to the cache for future use. Note we don't check if
				// the
				// task was cancelled here, if it was, and the thread is still
				// running, we may as well add the
				// bitmap to our cache anyway.
				if (bitmap != null && mImageCache != null) {
					mImageCache.addBitmapToCache(String.valueOf(strkey), bitmap);
				}

				if(bitmap == null) bitmap = decodeSampledBitmapFromUri(strkey, 50, 50,filmime);

			} catch (Exception e) {
			}

			return bitmap;
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(Bitmap bitmap) {

			// Results of a cancelled task are dropped, even if decoding finished.
			if (isCancelled()) {
                bitmap = null;
            }
			
			if (imageViewReference != null && bitmap != null) {
				final ImageView imageView = imageViewReference.get();
				final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
				// Only set when the view still points at this task. A recycled row bound to a
				// newer task keeps that task's result.
				if (this == bitmapWorkerTask && imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}

		@Override
		protected void onCancelled(Bitmap bitmap) {
			// Wakes tasks waiting in doInBackground so a cancelled one can leave its wait loop.
			synchronized (mPauseWorkLock) {
				mPauseWorkLock.notifyAll();
			}
		}

		/**
		 * Returns the ImageView associated with this task as long as the
		 * ImageView's task still points to this task as well. Returns null
		 * otherwise.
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
		 * The MediaStore id lookup is parsed with Integer.parseInt. If the lookup yields no
		 * numeric id, the exception is caught in doInBackground and the task returns null.
		 */
		public Bitmap decodeSampledBitmapFromUri(String strkey, int reqWidth,
				int reqHeight, String filemine) {
			
			Bitmap bitmap = null;

			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(strkey, options);

			// Calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

			options.inJustDecodeBounds = false;
			
				if (filemine.indexOf("video") != -1) {
					String videoid = Utility.getVideoID(con, strkey);
					bitmap = MediaStore.Video.Thumbnails.getThumbnail(con.getContentResolver(),
									Integer.parseInt(videoid),
									MediaStore.Images.Thumbnails.MINI_KIND,
									null);
				}
				else{
					String photoid = Utility.getImageIDFromPath(con,strkey);
			    	bitmap = MediaStore.Images.Thumbnails.getThumbnail(con.getContentResolver(),
							Integer.parseInt(photoid),
							MediaStore.Images.Thumbnails.MINI_KIND,
							null);
				}

			return bitmap;
		}

		/**
		 * Scales by the smaller side so the result still covers the request. Example: 4000x3000
		 * with 50x50 gives round(3000/50) = 60. 1080x1920 gives round(1080/50) = 22. Images within
		 * the bounds give 1.
		 */
		public int calculateInSampleSize(BitmapFactory.Options options,
				int reqWidth, int reqHeight) {

			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;

			if (height > reqHeight || width > reqWidth) {

				if (width > height) {
					inSampleSize = Math.round((float) height / (float) reqHeight);
				} else {
					inSampleSize = Math.round((float) width / (float) reqWidth);
				}
			}
			return inSampleSize;
		}
		
	}
	
	/**
	 * Pausing takes effect at the next wait check. Resuming wakes all waiting tasks.
	 */
	public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }
	
	private class MyDataSetObserver extends DataSetObserver{
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	}
	
	/**
	 * Expects the tag set in bindView. A tag without the marker, or with a non-numeric _id, throws
	 * here.
	 */
	private View.OnClickListener stopUpload = new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {	
			String[] str_splitvalues = v.getTag().toString().split("<!pos!>");			
			String str_path = str_splitvalues[0];
			int str_pos		= Integer.parseInt(str_splitvalues[1]);
			
			((UploadInProgressFragment)oFragment).handleUploadError(str_path,str_pos);	
		}
	};
	
	/**
	 * Finds the MediaStore image id for the file path and returns its MICRO_KIND thumbnail.
	 * Returns null if the path is not indexed. The cursor is closed on both branches.
	 */
	public static Bitmap getImageThumbnail(ContentResolver cr, String path) throws Exception {

	    Bitmap bitmap = null;
	    Cursor ca = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.MediaColumns._ID }, MediaStore.MediaColumns.DATA + "=?", new String[] {path}, null );
	    if (ca != null && ca.moveToFirst()) {
	        int id = ca.getInt(ca.getColumnIndex(MediaStore.MediaColumns._ID));
	        ca.close();
	           bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MICRO_KIND , null );
	    }
	    else {
	        bitmap = null;
	        if (ca != null) ca.close();
	    }
	    return bitmap;
	}
	
	/**
	 * Same lookup shape as getImageThumbnail. Returns null when the query finds no row.
	 */
	public static Bitmap getVideoThumbnail(ContentResolver cr, String strPath) throws Exception {
		Bitmap bitmap = null;
	    Cursor ca = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.MediaColumns._ID }, MediaStore.Video.VideoColumns.DATA + "=?", new String[] {strPath}, null );
	    if (ca != null && ca.moveToFirst()) {
	        int id = ca.getInt(ca.getColumnIndex(MediaStore.Video.VideoColumns._ID));
	        ca.close();
	        bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, id, MediaStore.Video.Thumbnails.MICRO_KIND , null );        
	    }
	    else 
	    {
	        bitmap = null;
	        if (ca != null) ca.close();
	    }
	    
	    return bitmap;
	}
	
}
