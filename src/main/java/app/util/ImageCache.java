package app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.LruCache;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.disklrucache.DiskLruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Bitmap cache in two levels: a memory cache sized from the app's memory class and a disk cache of
 * compressed bitmaps. One instance per fragment manager survives configuration changes through a
 * retained fragment (see {@link #getInstance}).
 */
public class ImageCache {
	private static final String TAG = "ImageCache";

	// Default memory cache size in kilobytes
	private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 5; // 5MB
	// Default disk cache size in bytes
	private static final int DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 10; // 10MB
	private static final CompressFormat DEFAULT_COMPRESS_FORMAT = CompressFormat.JPEG;
	private static final int DEFAULT_COMPRESS_QUALITY = 70;
	private static final int DISK_CACHE_INDEX = 0;

	private DiskLruCache diskLruCache;
	private LruCache<String, Bitmap> memoryCache;
	private ImageCacheParams cacheParams;
	private final Object diskCacheLock = new Object();
	private boolean diskCacheStarting = true;

	public ImageCache(ImageCacheParams cacheParams) {
		this.cacheParams = cacheParams;
		if (cacheParams.memoryCacheEnabled) {
			memoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// size in kilobytes, at least 1
					int size = bitmap.getByteCount() / 1024;
					return size == 0 ? 1 : size;
				}
			};
		}
		// By default the disk cache is opened later, off the main thread (initDiskCache).
		if (cacheParams.initDiskCacheOnCreate) {
			initDiskCache();
		}
	}

	/**
	 * The cache kept by the fragment manager's retained fragment, created from cacheParams on the
	 * first call.
	 */
	public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams cacheParams) {
		RetainFragment retainFragment = findOrCreateRetainFragment(fragmentManager);
		ImageCache imageCache = retainFragment.getCache();
		if (imageCache == null) {
			imageCache = new ImageCache(cacheParams);
			retainFragment.setCache(imageCache);
		}
		return imageCache;
	}

	/**
	 * Opens the disk cache. It does disk access and should not run on the main thread.
	 */
	public void initDiskCache() {
		synchronized (diskCacheLock) {
			if (diskLruCache == null || diskLruCache.isClosed()) {
				File diskCacheDir = cacheParams.diskCacheDir;
				if (cacheParams.diskCacheEnabled && diskCacheDir != null) {
					if (!diskCacheDir.exists()) {
						diskCacheDir.mkdirs();
					}
					if (getUsableSpace(diskCacheDir) > cacheParams.diskCacheSize) {
						try {
							diskLruCache = DiskLruCache.open(diskCacheDir, 1, 1, cacheParams.diskCacheSize);
						} catch (final IOException e) {
							cacheParams.diskCacheDir = null;
							Log.e(TAG, "initDiskCache - " + e);
						}
					}
				}
			}
			diskCacheStarting = false;
			diskCacheLock.notifyAll();
		}
	}

	/**
	 * Adds the bitmap to the memory cache and, when it is not there yet, to the disk cache.
	 */
	public void addBitmapToCache(String data, Bitmap bitmap) {
		if (data == null || bitmap == null) {
			return;
		}
		if (memoryCache != null && memoryCache.get(data) == null) {
			memoryCache.put(data, bitmap);
		}
		synchronized (diskCacheLock) {
			if (diskLruCache != null) {
				final String key = hashKeyForDisk(data);
				OutputStream out = null;
				DiskLruCache.Editor editor = null;
				try {
					if (diskLruCache.get(key) == null) {
						editor = diskLruCache.edit(key);
						if (editor != null) {
							out = new FileOutputStream(editor.getFile(DISK_CACHE_INDEX));
							bitmap.compress(cacheParams.compressFormat, cacheParams.compressQuality, out);
							out.close();
							out = null;
							editor.commit();
						}
					}
				} catch (final IOException e) {
					Log.e(TAG, "addBitmapToCache - " + e);
				} catch (Exception e) {
					Log.e(TAG, "addBitmapToCache - " + e);
				} finally {
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
					}
					if (editor != null) {
						editor.abortUnlessCommitted();
					}
				}
			}
		}
	}

	public Bitmap getBitmapFromMemCache(String data) {
		if (memoryCache != null) {
			return memoryCache.get(data);
		}
		return null;
	}

	/**
	 * Waits while the disk cache is being opened. Returns null when the bitmap is not on disk.
	 */
	public Bitmap getBitmapFromDiskCache(String data) {
		final String key = hashKeyForDisk(data);
		synchronized (diskCacheLock) {
			while (diskCacheStarting) {
				try {
					diskCacheLock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return null;
				}
			}
			if (diskLruCache != null) {
				try {
					final DiskLruCache.Value value = diskLruCache.get(key);
					if (value != null) {
						return BitmapFactory.decodeFile(value.getFile(DISK_CACHE_INDEX).getPath());
					}
				} catch (final IOException e) {
					Log.e(TAG, "getBitmapFromDiskCache - " + e);
				}
			}
			return null;
		}
	}

	/**
	 * Empties both caches; the disk cache is opened again, empty.
	 */
	public void clearCache() {
		if (memoryCache != null) {
			memoryCache.evictAll();
		}
		synchronized (diskCacheLock) {
			if (diskLruCache != null && !diskLruCache.isClosed()) {
				diskCacheStarting = true;
				try {
					diskLruCache.delete();
				} catch (IOException e) {
					Log.e(TAG, "clearCache - " + e);
				}
				diskLruCache = null;
				initDiskCache();
			}
		}
	}

	public void flush() {
		synchronized (diskCacheLock) {
			if (diskLruCache != null) {
				try {
					diskLruCache.flush();
				} catch (IOException e) {
					Log.e(TAG, "flush - " + e);
				}
			}
		}
	}

	public void close() {
		synchronized (diskCacheLock) {
			if (diskLruCache != null) {
				try {
					if (!diskLruCache.isClosed()) {
						diskLruCache.close();
						diskLruCache = null;
					}
				} catch (IOException e) {
					Log.e(TAG, "close - " + e);
				}
			}
		}
	}

	// The names ThumbnailLoader's background commands use.

	/** = clearCache() */
	public void stop() {
		clearCache();
	}

	/** = initDiskCache() */
	public void pause() {
		initDiskCache();
	}

	/** = flush() */
	public void resume() {
		flush();
	}

	/** = close() */
	public void release() {
		close();
	}

	/**
	 * A folder of that name in the external cache directory when external storage is mounted,
	 * otherwise in the internal cache directory.
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		File cacheDir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			cacheDir = context.getExternalCacheDir();
		}
		if (cacheDir == null) {
			cacheDir = context.getCacheDir();
		}
		return new File(cacheDir.getPath() + File.separator + uniqueName);
	}

	public static long getUsableSpace(File path) {
		return path.getUsableSpace();
	}

	/**
	 * MD5 of the key in hex, used as the disk cache file name.
	 */
	public static String hashKeyForDisk(String key) {
		try {
			final MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(key.getBytes());
			byte[] bytes = digest.digest();
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				String hex = Integer.toHexString(0xFF & b);
				if (hex.length() == 1) {
					sb.append('0');
				}
				sb.append(hex);
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return String.valueOf(key.hashCode());
		}
	}

	private static RetainFragment findOrCreateRetainFragment(FragmentManager fm) {
		RetainFragment fragment = (RetainFragment) fm.findFragmentByTag(TAG);
		if (fragment == null) {
			fragment = new RetainFragment();
			fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
		}
		return fragment;
	}

	/**
	 * Settings of an ImageCache.
	 */
	public static class ImageCacheParams {
		public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;
		public int diskCacheSize = DEFAULT_DISK_CACHE_SIZE;
		public File diskCacheDir;
		public CompressFormat compressFormat = DEFAULT_COMPRESS_FORMAT;
		public int compressQuality = DEFAULT_COMPRESS_QUALITY;
		public boolean memoryCacheEnabled = true;
		public boolean diskCacheEnabled = true;
		public boolean initDiskCacheOnCreate = false;

		public ImageCacheParams(Context context, String uniqueName) {
			diskCacheDir = getDiskCacheDir(context, uniqueName);
		}

		/**
		 * Sizes the memory cache as a share of the app's memory class; percent is between 0.05 and
		 * 0.8.
		 */
		public void setMemCacheSizePercent(Context context, float percent) {
			if (percent < 0.05f || percent > 0.8f) {
				throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
						+ "between 0.05 and 0.8 (inclusive)");
			}
			memCacheSize = Math.round(percent * getMemoryClass(context) * 1024);
		}

		public void setMemoryCachePercent(Context context, float percent) {
			setMemCacheSizePercent(context, percent);
		}

		public void setMemoryCacheFraction(Context context, float percent) {
			setMemCacheSizePercent(context, percent);
		}

		public void init(Context context, float percent) {
			setMemCacheSizePercent(context, percent);
		}

		private static int getMemoryClass(Context context) {
			return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		}
	}

	/**
	 * The settings under the name the newer code uses.
	 */
	public static class ImageCacheBuilder extends ImageCacheParams {
		public ImageCacheBuilder(Context context, String uniqueName) {
			super(context, uniqueName);
		}
	}

	/**
	 * Headless fragment kept across configuration changes; it holds the cache.
	 */
	public static class RetainFragment extends Fragment {
		private ImageCache cache;

		public RetainFragment() {
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}

		public void setCache(ImageCache cache) {
			this.cache = cache;
		}

		public ImageCache getCache() {
			return cache;
		}
	}
}
