/*
 * Merges several cursor-backed sections into one list, with each section shown as a header row
 * followed by its adapter's rows, in the section map's insertion order. getItem, getItemViewType
 * and getView all walk the sections the same way: they subtract each section's size (its rows plus
 * one header) until the position falls inside a section. Rows in the upload-error section read
 * progress, status and the uploading path from the SyncUploadQueue context. Rows in the pending
 * section show their destination path instead. Thumbnails for image and video files come from a
 * shared ImageCache or from background BitmapWorkerTask objects, and each task is tied to its
 * ImageView through an AsyncDrawable so that a recycled row cancels or ignores stale work.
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
import androidx.cursoradapter.widget.CursorAdapter;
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

public class SyncSeparatedListAdapter extends BaseAdapter {

	/**
	 * The iteration order of this map is the display order of the sections; entries are added
	 * through addSection.
	 */
	public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
	public final ArrayAdapter<String> headers;
	private LayoutInflater mInflater;
	private ImageCache mImageCache;
	Context con;
	/**
	 * Holds the path of the last error-section row bound in getView; the pending branch declares
	 * its own local variable of the same name.
	 */
	String str_filepath = "";
	/**
	 * BitmapWorkerTask waits on this lock while mPauseWork is true, and onCancelled wakes all
	 * waiting tasks through notifyAll.
	 */
	private final Object mPauseWorkLock = new Object();
	protected boolean mPauseWork = false;
	/**
	 * While true, tasks skip both the disk-cache lookup and the first decode.
	 */
	private boolean mExitTasksEarly = false;
	SyncUploadQueue uploadlist = null;
	/**
	 * Keeps the observer registered for each section key so removeSection can unregister that same
	 * instance.
	 */
	private final Map<String, DataSetObserver> observers = new LinkedHashMap<String, DataSetObserver>();

	private static class Holder {
		public ImageView imageView;
		public TextView fileNameView;
		public TextView waitingUploadView;
		public ProgressBar uploadProgress;
		public ImageView upload_cancel;
	}

	private static class Holder1 {
		public TextView separator;
	}

	private static class Holder2 {
		public ImageView imageView;
		public TextView fileNameView;
		public TextView filepath;
	}

	public SyncSeparatedListAdapter(Context context) {
		con = context;
		headers = new ArrayAdapter<String>(context,
				R.layout.sync_upload_list_separator);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The context must implement SyncUploadQueue or this cast throws ClassCastException;
		// upload progress, status and cancel requests all go through it.
		uploadlist = (SyncUploadQueue) context;
	}

	@Override
	public Object getItem(int position) {
		// Example: with section A of 2 rows and B of 3, position 4 gives size 3 for A, so position
		// becomes 1, then B returns its getItem(0).
		for (Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;

			if (position == 0)
				return (section);
			if (position < size)
				return adapter.getItem(position - 1);

			position -= size;
		}
		return (null);
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Adapter adapter : this.sections.values())
			total += adapter.getCount() + 1;
		return (total);
	}

	@Override
	public int getViewTypeCount() {
		// Type 0 is reserved for headers, and each section's own types follow in turn; two
		// single-type sections give 3.
		int total = 1;
		for (Adapter adapter : this.sections.values())
			total += adapter.getViewTypeCount();
		return (total);
	}

	@Override
	public int getItemViewType(int position) {
		// With two single-type sections, headers get 0, rows of the first section get 1 and rows
		// of the second get 2, so a recycled convertView always matches the holder that getView
		// casts its tag to.
		int type = 1;
		for (Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;

			if (position == 0) {
				return (0);

			}
			if (position < size) {
				return (type + adapter.getItemViewType(position - 1));
			}
			position -= size;
			type += adapter.getViewTypeCount();
		}
		// Reached only when the position lies past the last row.
		return (-1);
	}

	@Override
	public boolean isEnabled(int position) {
		// No row is selectable through the list; the cancel icon handles its own clicks.
		return (false);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when rows above are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (Object section : this.sections.keySet()) {
			// Every section adapter must be a CursorAdapter, because rows are read straight from
			// its cursor.
			CursorAdapter adapter = (CursorAdapter) sections.get(section);
			Cursor c = adapter.getCursor();
			int size = adapter.getCount() + 1;
			if (position == 0) {
				Holder1 holder1;
				if (convertView == null) {
					holder1 = new Holder1();
					convertView = mInflater.inflate(
							R.layout.sync_upload_list_separator, null);
					holder1.separator = (TextView) convertView
							.findViewById(R.id.seperator);
					convertView.setTag(holder1);
				} else {
					holder1 = (Holder1) convertView.getTag();
				}

				// Any section key other than the error string gets the pending header text.
				if (section.equals(con.getResources().getString(
						R.string.sync_upload_error))) {
					holder1.separator.setText(R.string.sync_upload_error);
				} else
					holder1.separator.setText(R.string.sync_upload_pending);

				return (convertView);

			}
			if (position < size) {
				if (section.equals(con.getResources().getString(
						R.string.sync_upload_error))) { // upload error

					Holder holder;
					// The position is now 1-based within the section, so position 1 is cursor row
					// 0.
					c.moveToPosition(position - 1);
					if (convertView == null) {
						holder = new Holder();
						convertView = mInflater.inflate(
								R.layout.sync_upload_pending_list_row, null);

						holder.imageView = (ImageView) convertView
								.findViewById(R.id.icon);
						holder.fileNameView = (TextView) convertView
								.findViewById(R.id.Row_fileName);
						holder.waitingUploadView = (TextView) convertView
								.findViewById(R.id.waitingUpload);
						holder.uploadProgress = (ProgressBar) convertView
								.findViewById(R.id.uploadProgress);
						holder.upload_cancel = (ImageView) convertView
								.findViewById(R.id.upload_cancel);
						// The listener is attached only when the view is inflated; the per-row
						// data it needs travels in the tag set further down.
						holder.upload_cancel.setOnClickListener(stopUpload);
						convertView.setTag(holder);
					} else {
						holder = (Holder) convertView.getTag();

					}

					c.getPosition();
					int n_column_filename = c
							.getColumnIndex("uploadfilename");
					int n_column_filepath = c
							.getColumnIndex("uploadfilepath");
					int n_column_status = c
							.getColumnIndex("uploadstatus");
					int n_column_ID = c.getColumnIndex("_id");

					String strID = c.getString(n_column_ID);
					String str_filename = c.getString(n_column_filename);
					str_filepath = c.getString(n_column_filepath);
					c.getString(n_column_status);
					String selectedImageMime = Utility
							.getMimeTypeFromExtension(str_filename);
					convertView.setContentDescription(str_filepath);
					// This takes the text after the last dot, so "photo.jpg" gives "jpg"; with no
					// dot, lastIndexOf returns -1 and the whole name is used.
					String strExt = str_filename.substring(str_filename
							.lastIndexOf(".") + 1);

					// The type icon is set first, so the row still shows something while a
					// thumbnail loads or if loading fails.
					holder.imageView.setImageResource(Utility
							.getDrawableID(strExt));
					holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

					if ((selectedImageMime.indexOf("image") != -1 || selectedImageMime
							.indexOf("video") != -1)) {

						try {
							// The in-section position becomes the task key; the view's width and
							// height may still be 0 before layout.
							loadImage(position, str_filepath,
									holder.imageView.getWidth(),
									holder.imageView.getHeight(),
									selectedImageMime, holder.imageView);
						} catch (Exception ex) {
							holder.imageView.setImageResource(Utility
									.getDrawableID(strExt));
						}

					} else
						holder.imageView.setImageResource(Utility
								.getDrawableID(strExt));

					// The tag has the form "path<!pos!>id" and stopUpload splits it back apart.
					holder.upload_cancel.setTag(str_filepath + "<!pos!>" + strID);

					if (str_filename != null) {
						holder.fileNameView.setText(str_filename);
					}

					// A null progress means nothing is uploading, so the row shows the waiting
					// text.
					String str_prog = uploadlist.getUploadProgress();
					if (str_prog == null) {
						// hide progress and show status
						holder.waitingUploadView.setVisibility(View.VISIBLE);
						holder.uploadProgress.setVisibility(View.GONE);
					} else if (position <= 1)
						// only the first row can be the file being uploaded
					{
						// Only the row whose path matches the file currently uploading shows a
						// bar.
						if ((uploadlist.getUploadingFilePath() != null)
								&& (uploadlist.getUploadingFilePath()
										.equals(str_filepath))) {
							// The bar's tag records which file it last showed, so a view recycled
							// from another file restarts at 0 instead of keeping that file's
							// percentage.
							if (!str_filepath.equals(holder.uploadProgress.getTag())) {
								holder.uploadProgress.setProgress(0);
								holder.uploadProgress.setTag(str_filepath);
							}
							if ((uploadlist.getUploadStatus() != null)
									&& (uploadlist.getUploadStatus()
											.equalsIgnoreCase("started"))) {
								holder.waitingUploadView
										.setVisibility(View.GONE);
								holder.uploadProgress
										.setVisibility(View.VISIBLE);
								// The progress string must parse as an int here.
								int uploadprogress = Integer
										.parseInt(str_prog);

								// Progress only moves forward for the same file, so a lower value
								// never pulls it back.
								if (uploadprogress > holder.uploadProgress
										.getProgress()) {
									holder.uploadProgress
											.setProgress(uploadprogress);
								}
							} else if ((uploadlist.getUploadingFilePath()
									.equals(str_filepath))
									&& ("finished".equalsIgnoreCase(uploadlist
											.getUploadStatus()))) {
								// A finished upload keeps the bar visible at the highest value it
								// reached.
								holder.waitingUploadView
										.setVisibility(View.GONE);
								holder.uploadProgress
										.setVisibility(View.VISIBLE);
								int uploadprogress = Integer
										.parseInt(str_prog);
								if (uploadprogress > holder.uploadProgress
										.getProgress()) {
									holder.uploadProgress
											.setProgress(uploadprogress);
								} else {
									// leave the current progress
									holder.uploadProgress
											.setProgress(holder.uploadProgress
													.getProgress());
								}
							} else {
								// Any other status shows the waiting text for the uploading row.
								holder.waitingUploadView
										.setVisibility(View.VISIBLE);
								holder.uploadProgress.setVisibility(View.GONE);
							}
						} else {
							holder.waitingUploadView.setVisibility(View.VISIBLE);
							holder.uploadProgress.setVisibility(View.GONE);
						}
					} else {
						// Rows after the first always show the waiting text.
						holder.waitingUploadView.setVisibility(View.VISIBLE);
						holder.uploadProgress.setVisibility(View.GONE);
					}
					return (convertView);

				} else if (section.equals(con.getResources().getString(
						R.string.sync_upload_pending))) { // upload pending

					Holder2 holder2;
					c.moveToPosition(position - 1);
					if (convertView == null) {
						holder2 = new Holder2();
						convertView = mInflater
								.inflate(R.layout.download_row, null);
						holder2.imageView = (ImageView) convertView
								.findViewById(R.id.icon);
						holder2.fileNameView = (TextView) convertView
								.findViewById(R.id.Row_fileName);
						holder2.filepath = (TextView) convertView
								.findViewById(R.id.FilePath);

						convertView.setTag(holder2);
					} else {
						holder2 = (Holder2) convertView.getTag();

					}

					int n_column_filename = c
							.getColumnIndex("uploadfilename");
					int n_column_filepath = c
							.getColumnIndex("uploadfilepath");
					int n_column_file_src_path = c
							.getColumnIndex("uploaddestpath");

					String str_filename = c.getString(n_column_filename);
					String str_filepath = c.getString(n_column_filepath);
					String str_upload_src_path = c
							.getString(n_column_file_src_path);
					// When a device list exists, the stored destination path is rewritten through
					// Utility.replacePathWithName before it is shown.
					if((DeviceList.getDeviceList(con) != null) && (DeviceList.getDeviceList(con).size()>0))
					{
						str_upload_src_path = Utility.replacePathWithName(con,str_upload_src_path,DeviceList.getDeviceList(con));
					}

					String selectedImageMime = Utility
							.getMimeTypeFromExtension(str_filename);
					String strExt = str_filename.substring(str_filename
							.lastIndexOf(".") + 1);
					// if file is thumbnail support , show image here else default

					if ((selectedImageMime.indexOf("image") != -1 || selectedImageMime
							.indexOf("video") != -1)) {

						try {
							loadImage(position, str_filepath,
									holder2.imageView.getWidth(),
									holder2.imageView.getHeight(),
									selectedImageMime, holder2.imageView);
						} catch (Exception ex) {
						}

					} else
						holder2.imageView.setImageResource(Utility
								.getDrawableID(strExt));

					if (str_filename != null) {
						holder2.fileNameView.setText(str_filename);
					}

					// Only the root path "/" is shown as the all-files label; any other path is
					// shown as stored.
					if ((str_upload_src_path.equals("/"))
							&& (str_upload_src_path.length() == 1)) {
						holder2.filepath
								.setText(R.string.drawer_menu_allfiles_text);
					} else {
						holder2.filepath.setText(str_upload_src_path);
					}

					return (convertView);

				}

			}
			// Skips this section's header and rows and moves on to the next section.
			position -= size;
		}
		return (null);
	}

	/**
	 * Any change in the child adapter is forwarded as a change of this whole adapter. Re-adding an
	 * existing key replaces its adapter, but the key keeps its original place in the order.
	 */
	public void addSection(String section, Adapter adapter) {
		DataSetObserver observer = new MyDataSetObserver();
		adapter.registerDataSetObserver(observer);
		this.observers.put(section, observer);
		this.headers.add(section);
		this.sections.put(section, adapter);
	}

	/**
	 * The observer is unregistered only when both a section and its observer were found for the
	 * key.
	 */
	public void removeSection(String section, Adapter adapter) {
		this.headers.remove(section);
		Adapter removed = this.sections.remove(section);
		DataSetObserver observer = this.observers.remove(section);
		if (removed != null && observer != null) {
			removed.unregisterDataSetObserver(observer);
		}
	}

	/**
	 * Relays child notifications so the list re-queries positions across all sections.
	 */
	private class MyDataSetObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			SyncSeparatedListAdapter.this.notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			SyncSeparatedListAdapter.this.notifyDataSetInvalidated();
		}
	}

	/**
	 * Splits the cancel icon's tag into path and row id and asks the queue to remove that file.
	 */
	private View.OnClickListener stopUpload = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String strtemp = v.getTag().toString();
			String strTemp[] = strtemp.split("<!pos!>");
			String strPath = strTemp[0];
			int pos = Integer.parseInt(strTemp[1]);
			uploadlist.removeFileFromUploadList(strPath, pos);

		}
	};

	/**
	 * The memory cache is checked first, keyed by path. On a miss, a placeholder AsyncDrawable
	 * that holds the new task is shown, and the task receives the position, the path, the two
	 * sizes and the MIME type as strings.
	 */
	public void loadImage(int data, String strImagePath, int mImageThumbSize,
			int mImageThumbSpacing, String MimeType, ImageView imageview) {
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				con, "upld_thumbs");
		Bitmap mLoadingBitmap = BitmapFactory.decodeResource(
				con.getResources(), R.drawable.ig_folder_empty);
		cacheParams.setMemCacheSizePercent(con, 0.25f);

		// The cache is built on the first call only; later calls reuse it, even though they build
		// new params each time.
		if (mImageCache == null) {
			mImageCache = new ImageCache(cacheParams);
		}

		Bitmap bitmap = null;
		if (mImageCache != null)
			bitmap = mImageCache.getBitmapFromMemCache(String
					.valueOf(strImagePath));

		if (bitmap != null) {
			imageview.setImageBitmap(bitmap);

		} else if (cancelPotentialWork(data, imageview)) {
			final BitmapWorkerTask mBtask = new BitmapWorkerTask(imageview);
			final AsyncDrawable asyncDrawable = new AsyncDrawable(
					con.getResources(), mLoadingBitmap, mBtask);
			imageview.setImageDrawable(asyncDrawable);

			// From API 14 on, tasks go to the thread-pool executor; older versions use execute.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				mBtask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						String.valueOf(data), strImagePath,
						String.valueOf(mImageThumbSize),
						String.valueOf(mImageThumbSpacing), MimeType);
			} else {
				mBtask.execute(String.valueOf(data), strImagePath,
						String.valueOf(mImageThumbSize),
						String.valueOf(mImageThumbSpacing), MimeType);
			}
		}
	}

	/**
	 * Returns false only when the view's current task already holds the same position. Any other
	 * existing task is cancelled so its result is dropped.
	 */
	public static boolean cancelPotentialWork(int data, ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			// This is 0 until doInBackground parses it, and row positions start at 1, so a queued
			// task that has not started is always cancelled.
			final int bitmapData = bitmapWorkerTask.data;
			// If bitmapData is not yet set or it differs from the new data
			if (bitmapData != data) {
				// Cancel previous task
				bitmapWorkerTask.cancel(true);
			} else {
				// The same work is already in progress
				return false;
			}
		} // No task associated with the ImageView, or an existing task was
			// canceled
		return true;
	}

	/**
	 * Returns null for a null view or for any drawable that is not an AsyncDrawable, for example a
	 * plain icon or a finished bitmap.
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

	static class AsyncDrawable extends BitmapDrawable {
		/**
		 * The reference is weak, so the drawable alone does not keep a finished or cancelled task
		 * alive.
		 */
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
		private int data = 0;
		/**
		 * The reference is weak, so a pending task does not keep a scrolled-away row alive.
		 */
		private final WeakReference<ImageView> imageViewReference;

		public BitmapWorkerTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		// Decode image in background.
		@Override
		protected Bitmap doInBackground(String... params) {
			data = Integer.parseInt(params[0]);
			String strPath = params[1];
			String strImageMime = params[4];
			Bitmap bitmap = null;
			// Blocks while work is paused, unless the task has been cancelled.
			synchronized (mPauseWorkLock) {
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			try {
				// Skips the disk cache once the view has been reused for another task or tasks are
				// exiting early.
				if (mImageCache != null && !isCancelled()
						&& getAttachedImageView() != null
						&& !mExitTasksEarly) {
					if (mImageCache != null) {
						mImageCache.initDiskCache();
					}

					bitmap = mImageCache.getBitmapFromDiskCache(String
							.valueOf(strPath));

				}
				if (bitmap == null && !isCancelled()
						&& getAttachedImageView() != null
						&& !mExitTasksEarly) {// Image not present in disk cache. So fetch from original source and resize it.
					bitmap = decodeSampledBitmapFromUri(strPath, 50, 50,
							strImageMime);

				}
				// A freshly decoded bitmap is stored in the caches under its path, so a later
				// loadImage for the same path can find it in the memory cache.
				if (bitmap != null) {
					// Add final bitmap to caches
					if (mImageCache != null)
						mImageCache.addBitmapToCache(String.valueOf(strPath),
								bitmap);

				}

				if (bitmap == null) {
					bitmap = decodeSampledBitmapFromUri(strPath, 50, 50,
							strImageMime);

				}
			} catch (final Exception e) {
				// Any failure, such as a non-numeric MediaStore id, yields null, so the
				// placeholder stays.
				bitmap = null;
			}
			return bitmap;

		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isCancelled()) {
				bitmap = null;
			}

			if (imageViewReference != null && bitmap != null) {
				final ImageView imageView = imageViewReference.get();
				final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
				// The bitmap is set only if this task is still the one attached to the view, so a
				// recycled row never shows another file's thumbnail.
				if (this == bitmapWorkerTask && imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
		@Override
		protected void onCancelled(Bitmap bitmap) {
			// Wakes tasks blocked in the pause wait so they can see cancellation.
			synchronized (mPauseWorkLock) {
				mPauseWorkLock.notifyAll();
			}
		}

		/**
		 * Returns the view only while it still points back at this task.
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
		 * The bounds decode only fills in the size fields. The returned bitmap is the MediaStore
		 * MINI_KIND thumbnail looked up by the id that Utility finds for the path, and that id
		 * must parse as an int.
		 */
		public Bitmap decodeSampledBitmapFromUri(String path, int reqWidth,
				int reqHeight, String selectedImageMime) {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			// Calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, reqWidth,
					reqHeight);

			options.inJustDecodeBounds = false;
			Bitmap bm;

			if (selectedImageMime.indexOf("video") != -1) {
				String videoId = Utility
						.getVideoID(con, path);
				bm = MediaStore.Video.Thumbnails.getThumbnail(
						con.getContentResolver(),
						Integer.parseInt(videoId),
						MediaStore.Video.Thumbnails.MINI_KIND, null);
			} else {
				String imageId = Utility.getImageIDFromPath(
						con, path);
				bm = MediaStore.Images.Thumbnails.getThumbnail(
						con.getContentResolver(),
						Integer.parseInt(imageId), MediaStore.Images.Thumbnails.MINI_KIND,
						null);
			}

			return bm;

		}

		/**
		 * Example: for 400 wide by 300 high against 50 by 50, width is larger, so the result is
		 * round(300/50) = 6; an image within 50 by 50 on both sides gives 1.
		 */
		public int calculateInSampleSize(BitmapFactory.Options options,
				int reqWidth, int reqHeight) {
			// Raw height and width of image
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;

			if (height > reqHeight || width > reqWidth) {

				if (width > height) {
					inSampleSize = Math.round((float) height
							/ (float) reqHeight);
				} else {
					inSampleSize = Math.round((float) width / (float) reqWidth);
				}
			}
			return inSampleSize;
		}
	}
}
