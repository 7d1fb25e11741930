package com.dordero.android.idriveonline.upload;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.MediaStore;
import androidx.cursoradapter.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.ImageCache;
import com.dordero.android.idriveonline.util.Utility;

import java.lang.ref.WeakReference;

/**
 * Cursor adapter for the in-progress upload rows. A row shows a progress bar only if it is at
 * cursor position 0 or 1, its path matches the fragment's uploading path, and a progress string
 * exists.
 */
public class SyncUploadInProgressAdapterTab extends CursorAdapter {

	private LayoutInflater mInflater;

	public ImageView imageView;

	public TextView fileNameView;

	public TextView waitingUploadView;

	public ProgressBar uploadProgress;

	public ImageView upload_cancel;

	public ImageView vdoBut;

	int nUploadCount = 0;

	private Fragment oFragment = null;

	String str_filepath = "";

	Context con;

	private ImageCache mImageCache;

	public SyncUploadInProgressAdapterTab(Context context, Cursor c,
			Fragment f) {
		super(context, c);

		// Row count is cached here and refreshed in changeCursor. A null cursor counts as zero.
		nUploadCount = c != null ? c.getCount() : 0;

		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		oFragment = f;

		this.con = context;
	}

	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);

		nUploadCount = cursor == null ? 0 : cursor.getCount();
	}

	@Override
	public void bindView(View convertView, Context context, Cursor cursor) {
		imageView = (ImageView) convertView.findViewById(R.id.staticIcon);
		fileNameView = (TextView) convertView
				.findViewById(R.id.uploadedFileName);
		waitingUploadView = (TextView) convertView
				.findViewById(R.id.waiting_to_upload);
		uploadProgress = (ProgressBar) convertView
				.findViewById(R.id.uploadProgress);
		upload_cancel = (ImageView) convertView
				.findViewById(R.id.cancel_download);
		vdoBut = (ImageView) convertView
				.findViewById(R.id.play_but_gridonly_view);
		vdoBut.setVisibility(View.GONE);
		upload_cancel.setOnClickListener(stopUpload);

		// Captured before any other cursor access. Only positions 0 and 1 may show a progress bar
		// further down.
		final int n_position = cursor.getPosition();
		final int n_column_filename = cursor
				.getColumnIndex("uploadfilename");
		final int n_column_filepath = cursor
				.getColumnIndex("uploadfilepath");
		final int n_column_status = cursor
				.getColumnIndex("uploadstatus");
		final int n_column_ID = cursor
				.getColumnIndex("_id");
		final String strID = cursor.getString(n_column_ID);
		final String str_filename = cursor.getString(n_column_filename);
		final String str_filepath = cursor.getString(n_column_filepath);
		final String strStatus = cursor.getString(n_column_status);
		String selectedImageMime = Utility.getMimeTypeFromExtension(str_filename);

		convertView.setContentDescription(str_filepath);
		// Extension is the text after the last dot, e.g. "a.b.jpg" gives "jpg". A name with no dot
		// yields the whole name.
		String strExt = str_filename.substring(str_filename.lastIndexOf(".")+1);
		// The generic icon is set first, so a recycled row never keeps the previous file's picture
		// while a thumbnail loads.
		imageView.setImageResource(Utility.getDrawableID(strExt));

		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

		// Only image and video types get a thumbnail. Any exception from loadImage falls back to
		// the extension icon.
		if (selectedImageMime.indexOf("image") != -1||selectedImageMime.indexOf("video") != -1) {
			try {

				loadImage(cursor.getPosition(),  str_filepath,
						imageView.getWidth(), imageView.getHeight(),
						selectedImageMime, imageView);

			}catch (Exception e) {
				imageView.setImageResource(Utility.getDrawableID(strExt));
			}
		} else {
			imageView.setImageResource(Utility.getDrawableID(strExt));
		}

		if (Utility.willThumbFormForVideo(str_filename)) {
			vdoBut.setVisibility(View.VISIBLE);
		} else {
			vdoBut.setVisibility(View.GONE);
		}

		// Tag format is "path<!pos!>_id". stopUpload splits on the same marker, so both places
		// must use identical text.
		upload_cancel.setTag(str_filepath+"<!pos!>"+strID);

		if (str_filename != null) {
			fileNameView.setText(str_filename);
		}

		/**
		 * The below logic will compare the file path of current processing file
		 * during binding and the file path being uploaded. Based on this state,
		 * that row will be shown with the progress bar to show the upload
		 * percentage.
		 */

		String str_prog = ((SyncUploadInProgressFragment) oFragment)
				.getUploadProgress();
		// A null progress string puts every row in the waiting state.
		if (str_prog == null) {
			// In case of any issue with progress string is empty, then show
			// waiting for upload

			waitingUploadView.setVisibility(View.VISIBLE);
			uploadProgress.setVisibility(View.GONE);

		} else {
			if (n_position <= 1) {
				
				String uploadFilePath = ((SyncUploadInProgressFragment) oFragment)
						.getUploadingFilePath();

                String uploadPathStatus = ((SyncUploadInProgressFragment) oFragment)
						.getUploadStatus();

				if (uploadFilePath != null
						&& uploadFilePath.equals(str_filepath)) {

					// if above condition is true, then it mean file is being
					// processed.

					if (uploadPathStatus != null
							&& uploadPathStatus.equalsIgnoreCase("started")) {
						waitingUploadView.setVisibility(View.GONE);
						uploadProgress.setVisibility(View.VISIBLE);

						// Progress only moves forward on this bar for the same file. A rebind with a
						// lower value keeps the higher one, e.g. 40 then 35 stays at 40.
						int progress = Integer.parseInt(str_prog);
						if (!str_filepath.equals(uploadProgress.getTag())) {
							uploadProgress.setProgress(0);
							uploadProgress.setTag(str_filepath);
						}
						if (progress > uploadProgress.getProgress()) {
							uploadProgress.setProgress(progress);
						}
					} else if ((uploadFilePath.equals(str_filepath))
							&& uploadPathStatus != null
							&& (uploadPathStatus
									.equalsIgnoreCase("finished"))) {
						//this is when a state comes where complete is fetched before 100 percent

						waitingUploadView.setVisibility(View.GONE);
						uploadProgress.setVisibility(View.VISIBLE);

						// A "finished" status can arrive before 100 percent is reported. The bar
						// keeps the highest value seen instead of hiding.
						int progress = Integer.parseInt(str_prog);

						if (progress > uploadProgress.getProgress()) {
							uploadProgress.setProgress(progress);
						} else {
							uploadProgress.setProgress(uploadProgress
									.getProgress());
						}
					} else {
						waitingUploadView.setVisibility(View.VISIBLE);
						uploadProgress.setVisibility(View.GONE);
					}

				} else {
					waitingUploadView.setVisibility(View.VISIBLE);
					uploadProgress.setVisibility(View.GONE);
				}

			} else {
				waitingUploadView.setVisibility(View.VISIBLE);
				uploadProgress.setVisibility(View.GONE);
			}

		}

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = mInflater.inflate(R.layout.download_manager_view_row, parent,
				false);
		return v;
	}

	/**
	 * On click of stop upload, the task is removed from uploads queue to make
	 * way for others.
	 */

	private View.OnClickListener stopUpload = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// Second part is the row _id set in bindView. Integer.parseInt throws if the tag lacks
			// the marker or the id is not numeric.
			String[] temp = v.getTag().toString().split("<!pos!>");
			String strPath = temp[0];

			int pos = Integer.parseInt(temp[1]);
			((SyncUploadInProgressFragment) oFragment).removeFileFromUploadList(strPath,pos);
		}
	};

	/**
	 * While true, worker tasks block in doInBackground on mPauseWorkLock until notified or
	 * cancelled.
	 */
	protected boolean mPauseWork = false;

	private final Object mPauseWorkLock = new Object();

	/**
	 * Loads one thumbnail off the UI thread. data holds the cursor position passed to loadImage,
	 * and cancelPotentialWork compares against it.
	 */
	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

		private int data = 0;

		private final WeakReference<ImageView> imageViewReference;

		public BitmapWorkerTask(ImageView imageView) {
			// Use a WeakReference to ensure the ImageView can be garbage
			// collected
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			// data stays 0 until the task starts running. An unstarted task therefore matches a
			// new request for position 0 only.
			data = Integer.parseInt(params[0]);

			String strPath = params[1];
			// Parameter order is position, path, width, height, MIME type, as passed by loadImage.
			String strImageMime = params[4];

			// Wait here if work is paused and the task is not cancelled
			synchronized (mPauseWorkLock) {

				// cancel(true) interrupts the wait. The loop then rechecks isCancelled, so a
				// cancelled task stops waiting.
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}

			try {
				// Try to fetch the image from disk cache
				if (mImageCache != null && !isCancelled()
						&& getAttachedImageView() != null
						&& !mExitTasksEarly) {

					if (mImageCache != null) {
						mImageCache.initDiskCache();
					}

					bitmap = mImageCache
							.getBitmapFromDiskCache(String.valueOf(strPath));

				}

				if (bitmap == null && !isCancelled()
						&& getAttachedImageView() != null
						&& !mExitTasksEarly) {
					bitmap = decodeSampledBitmapFromUri(strPath, 50, 50,
							strImageMime);
				}

				// Stored under the file path, the same key loadImage uses for its memory lookup.
				if (bitmap != null && mImageCache != null) {
					mImageCache.addBitmapToCache(String.valueOf(strPath), bitmap);
									}

				if (bitmap == null) {

					bitmap = decodeSampledBitmapFromUri(strPath, 50, 50, strImageMime);
				}
			} catch (Exception e) {

				bitmap = null;
			}

			return bitmap;
		}

		/**
		 * Once the image is processed, associates it to the imageView.
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isCancelled()) {
				bitmap = null;
			}

			if (imageViewReference != null && bitmap != null) {

				final ImageView imageView = imageViewReference.get();
				final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
				// Applied only if the view's drawable still points to this task. A recycled row
				// keeps the newer task's result.
				if (this == bitmapWorkerTask && imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}

		@Override
		protected void onCancelled(Bitmap bitmap) {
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


		/*
		 * Gets the thumbnail for the file path: in case of video, get the
		 * video ID and the video thumbnail, otherwise the image thumbnail.
		 */

		public Bitmap decodeSampledBitmapFromUri(final String path,
				final int reqWidth, final int reqHeight, String selectedImageMime) {

			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);

			// Calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, reqWidth,
					reqHeight);

			options.inJustDecodeBounds = false;

			Bitmap bm = null;

			if (selectedImageMime.indexOf("video") != -1) {

				String videoID = "";
				videoID = Utility.getVideoID(con, path);
				bm = MediaStore.Video.Thumbnails.getThumbnail(con
						.getContentResolver(), Integer.parseInt(videoID),
						MediaStore.Video.Thumbnails.MINI_KIND, null);

			} else {
				String imageID = Utility.getImageIDFromPath(con, path);
				bm = MediaStore.Images.Thumbnails.getThumbnail(con
						.getContentResolver(), Integer.parseInt(imageID),
						MediaStore.Images.Thumbnails.MINI_KIND, null);

			}

			return bm;
		}

		/**
		 * Worked example with a 50x50 request: 4000x3000 uses the height, 3000/50 = 60. A 60x40
		 * image gives round(0.8) = 1.
		 */
		public int calculateInSampleSize(BitmapFactory.Options options,
				int reqWidth, int reqHeight) {
			// Raw height and width of image
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;

			if (height > reqHeight || width > reqWidth) {
				// Use the ratio of the smaller side to the requested size
				if (width > height) {
					inSampleSize = Math.round((float) height
							/ (float) reqHeight);
				} else {
					inSampleSize = Math.round((float) width
							/ (float) reqWidth);
				}
			}
			return inSampleSize;
		}

	}

	/**
	 * Placeholder drawable that links an ImageView to its running task. The weak reference keeps
	 * the drawable from holding a finished task.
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

	public void loadImage(int resId, final String strImagePath, int imagewidth,
			int imageheight, String MimeType, ImageView imageview) {

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(con,
				"upld_thumbs");

		Bitmap mLoadingBitmap = BitmapFactory.decodeResource(con
				.getResources(), R.drawable.loading_2);
		// Memory cache is sized at 25% of app memory. The cache object is created only on the
		// first call.
		cacheParams.setMemCacheSizePercent(con, 0.25f);
		if (mImageCache == null) {
			mImageCache = new ImageCache(cacheParams);
		}

		Bitmap bitmap = null;

		if (mImageCache != null) {

			bitmap = mImageCache.getBitmapFromMemCache(String.valueOf(strImagePath));
		}

		// A memory cache hit is shown synchronously and starts no task.
		if (bitmap != null) {
			imageview.setImageBitmap(bitmap);
		} else if (cancelPotentialWork(resId, imageview)) {
			final BitmapWorkerTask bitmapTask = new BitmapWorkerTask(imageview);
			final AsyncDrawable asyncDrawable = new AsyncDrawable(con
					.getResources(), mLoadingBitmap, bitmapTask);
			imageview.setImageDrawable(asyncDrawable);
			
			// From API 14 the task runs on the thread pool, so several rows can load at once.
			if (Build.VERSION.SDK_INT >= 14) {
				bitmapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						resId + "", strImagePath, imagewidth + "",
						imageheight + "", MimeType);

			} else {
				bitmapTask.execute(resId + "", strImagePath, imagewidth + "",
						imageheight + "", MimeType);
			}
		}
	}

	/**
	 * Returns false when the view already has a task for the same position. A task for a different
	 * position is cancelled first.
	 */
	public static boolean cancelPotentialWork(int data, ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			final int bitmapData = bitmapWorkerTask.data;
			// If bitmapData is not yet set or it differs from the new data
			if (bitmapData != data) {
				// Cancel previous task
				bitmapWorkerTask.cancel(true);
			} else {
				// The same work is already in progress
				return false;
			}
		}
		// No task associated with the ImageView, or an existing task was
		// cancelled
		return true;
	}

	/**
	 * Returns null for a null view, or when the drawable is the final bitmap or icon rather than
	 * an AsyncDrawable.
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

	private boolean mExitTasksEarly = false;
}
