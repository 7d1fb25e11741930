package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public abstract class ThumbnailLoader {
	private Bitmap placeholderBitmap;
	private ImageCache controller;
	private boolean enabled = true;
	private ImageCache.ImageCacheBuilder listener;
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
	public void start(androidx.fragment.app.w_2 fragmentManager, ImageCache.ImageCacheBuilder imageCache) {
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

	/**
	 * execute thumnail loader commands.
	 */
	protected class ActionTask extends BackgroundTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... params) {
			int cmd = (Integer) params[0];
			switch (cmd) {
				case 0 :
					stopTask();
					break;
				case 1 :
					pauseTask();
					break;
				case 2 :
					resumeTask();
					break;
				case 3 :
					releaseTask();
					break;
			}
			return null;
		}
	}
}
