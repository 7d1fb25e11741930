package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;

/**
 * Loads bitmaps into ImageViews in the background, through an {@link ImageCache}: the memory cache
 * is checked on the calling thread, the disk cache and {@link #processBitmap} in a task. While a
 * bitmap loads, the view shows the placeholder.
 */
public abstract class ThumbnailLoader {
	private static final int FADE_IN_TIME = 200;

	private Bitmap placeholderBitmap;
	private ImageCache controller;
	private boolean enabled = true;
	private ImageCache.ImageCacheParams listener;
	protected Resources resources;
	private boolean running = false;
	protected boolean started = false;
	private final Object lock = new Object();

	protected ThumbnailLoader(Context context) {
		resources = context.getResources();
	}

	/**
	 * Attaches the image cache and runs command 1 in the background.
	 */
	public void start(FragmentManager fragmentManager, ImageCache.ImageCacheParams imageCache) {
		listener = imageCache;
		ImageCache cache = ImageCache.getInstance(fragmentManager, imageCache);
		setController(cache);
		ActionTask actionTask = new ActionTask();
		actionTask.execute(1);
	}

	protected void stopTask() {
		if (controller != null) {
			controller.stop();
		}
	}

	protected void releaseTask() {
		if (controller != null) {
			controller.release();
			controller = null;
		}
	}

	protected void resumeTask() {
		if (controller != null) {
			controller.resume();
		}
	}

	protected void pauseTask() {
		if (controller != null) {
			controller.pause();
		}
	}
	public void setController(ImageCache controller) {
		this.controller = controller;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public void setPlaceholderResource(int resourcePath) {
		placeholderBitmap = BitmapFactory.decodeResource(resources,
				resourcePath);
	}
	public void setPlaceholderBitmap(Bitmap bitmap) {
		placeholderBitmap = bitmap;
	}

	// The names the screens and adapters use.

	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams imageCache) {
		start(fragmentManager, imageCache);
	}

	public void attachCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams imageCache) {
		start(fragmentManager, imageCache);
	}

	public void addCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams imageCache) {
		start(fragmentManager, imageCache);
	}

	public void initialize(FragmentManager fragmentManager, ImageCache.ImageCacheParams imageCache) {
		start(fragmentManager, imageCache);
	}

	public void setLoadingImage(int resId) {
		setPlaceholderResource(resId);
	}

	public void setPlaceholderImage(int resId) {
		setPlaceholderResource(resId);
	}

	/** Whether a loaded bitmap fades in over the placeholder. */
	public void setImageFadeIn(boolean fadeIn) {
		setEnabled(fadeIn);
	}

	/** While true, loads in progress end without showing their bitmap. */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		started = exitTasksEarly;
	}

	/** The disk cache file name for a key. */
	public static String getHashKey(String key) {
		return ImageCache.hashKeyForDisk(key);
	}

	/**
	 * Shows the bitmap for data (a URL, a resource id ...) in the view: at once when it is in the
	 * memory cache, else the placeholder until the background load ends.
	 */
	public void loadImage(Object data, ImageView imageView) {
		if (data == null || imageView == null) {
			return;
		}
		Bitmap bitmap = null;
		if (controller != null) {
			bitmap = controller.getBitmapFromMemCache(String.valueOf(data));
		}
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else if (cancelPotentialWork(data, imageView)) {
			final LoadTask task = new LoadTask(imageView, data);
			imageView.setImageDrawable(new PendingDrawable(resources, placeholderBitmap, task));
			task.executeOnExecutor(BackgroundTask.DUAL_THREAD_EXECUTOR, data);
		}
	}

	/**
	 * Makes the bitmap for data when it is in no cache; runs in the background.
	 */
	protected abstract Bitmap processBitmap(Object data);

	/**
	 * Cancels the view's running load unless it loads the same data. Returns false when that same
	 * load is already running.
	 */
	private static boolean cancelPotentialWork(Object data, ImageView imageView) {
		final LoadTask task = getLoadTask(imageView);
		if (task != null) {
			final Object taskData = task.data;
			if (taskData == null || !taskData.equals(data)) {
				task.cancel(true);
			} else {
				return false;
			}
		}
		return true;
	}

	private static LoadTask getLoadTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof PendingDrawable) {
				return ((PendingDrawable) drawable).getLoadTask();
			}
		}
		return null;
	}

	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		if (enabled) {
			final TransitionDrawable td = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(resources, bitmap) });
			if (placeholderBitmap != null) {
				imageView.setBackground(new BitmapDrawable(resources, placeholderBitmap));
			}
			imageView.setImageDrawable(td);
			td.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * Loads one bitmap for one view.
	 */
	private class LoadTask extends BackgroundTask<Object, Void, Bitmap> {
		private final Object data;
		private final WeakReference<ImageView> imageViewReference;

		LoadTask(ImageView imageView, Object data) {
			this.data = data;
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			final String dataString = String.valueOf(data);
			Bitmap bitmap = null;
			if (controller != null && !isCancelled() && getAttachedImageView() != null && !started) {
				bitmap = controller.getBitmapFromDiskCache(dataString);
			}
			if (bitmap == null && !isCancelled() && getAttachedImageView() != null && !started) {
				bitmap = processBitmap(data);
			}
			if (bitmap != null && controller != null) {
				controller.addBitmapToCache(dataString, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isCancelled() || started) {
				return;
			}
			final ImageView imageView = getAttachedImageView();
			if (bitmap != null && imageView != null) {
				setImageBitmap(imageView, bitmap);
			}
		}

		/** The view, while it still shows this task's placeholder. */
		private ImageView getAttachedImageView() {
			final ImageView imageView = imageViewReference.get();
			return getLoadTask(imageView) == this ? imageView : null;
		}
	}

	/**
	 * The placeholder shown while a load runs; it knows its task.
	 */
	private static class PendingDrawable extends BitmapDrawable {
		private final WeakReference<LoadTask> taskReference;

		PendingDrawable(Resources res, Bitmap bitmap, LoadTask task) {
			super(res, bitmap);
			taskReference = new WeakReference<LoadTask>(task);
		}

		LoadTask getLoadTask() {
			return taskReference.get();
		}
	}

	// Background commands of the cache; subclasses add their own caches.

	/** Command 0: empty the caches. */
	public void stop() {
		stopTask();
	}

	/** Command 1: open the disk caches. */
	protected void start() {
		pauseTask();
	}

	/** Command 2: write the disk caches out. */
	protected void flush() {
		resumeTask();
	}

	/** Command 3: close the disk caches. */
	protected void close() {
		releaseTask();
	}

	/**
	 * execute thumnail loader commands.
	 */
	protected class ActionTask extends BackgroundTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... params) {
			int cmd = (Integer) params[0];
			switch (cmd) {
				case 0 :
					stop();
					break;
				case 1 :
					start();
					break;
				case 2 :
					flush();
					break;
				case 3 :
					close();
					break;
			}
			return null;
		}
	}
}
