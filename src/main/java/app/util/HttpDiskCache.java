package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.IOException;

/**
 * HTTP disk cache kept in the "http" cache directory. stop() wipes it and opens a fresh one.
 */
public class HttpDiskCache extends BaseCache {

    private File cacheDir;
    private BoundedDiskCache cache;
    private final Object lock = new Object();
    private boolean closed = true;

    public HttpDiskCache(final Context context, final int version) {
        super(context, version);
        this.initCacheDir(context);
    }

    private void checkNetwork(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            info.isConnectedOrConnecting();
        }
    }

    private void initCacheDir(Context context) {
        this.checkNetwork(context);
        this.cacheDir = ImageCache.getDiskCacheDir(context, "http");
    }

    /**
     * The directory is created before usable space is measured, because the space check needs an
     * existing path.
     */
    private void openCache() {
        if (!this.cacheDir.exists()) {
            this.cacheDir.mkdirs();
        }

        synchronized (this.lock) {
            // the disk cache is only opened when more than 10 MB are available
            final long usableSpace = ImageCache.getUsableSpace(cacheDir);
            if (usableSpace > 10 * 1024 * 1024) {
                try {
                    // If the open throws, the cache stays null. Callers must treat a null cache as
                    // "no disk cache", not as an error.
                    this.cache = BoundedDiskCache.open(this.cacheDir, 1, 1, 10 * 1024 * 1024);
                } catch (final IOException e) {
                    this.cache = null;
                }
            }
            // The state is marked open and waiters on the lock are woken even when too little
            // space left the cache null.
            this.closed = false;
            this.lock.notifyAll();
        }
    }

    /**
     * Runs only while a cache is open. It deletes the on-disk entries and reopens an empty cache.
     * openCache takes the same lock again, which Java monitors allow because they are reentrant.
     */
    @Override
    public void stop() {
        super.stop();
        synchronized (this.lock) {
            if (this.cache != null && !this.cache.isClosed()) {
                try {
                    this.cache.delete();
                } catch (final IOException e) {
                }
                this.cache = null;
                this.closed = true;
                this.openCache();
            }
        }
    }

    /**
     * The reference is cleared only after a successful close. If close throws IOException, the
     * cache object is kept.
     */
    @Override
    protected void close() {
        super.close();
        synchronized (this.lock) {
            if (this.cache != null) {
                try {
                    if (!this.cache.isClosed()) {
                        this.cache.close();
                        this.cache = null;
                    }
                } catch (final IOException e) {
                }
            }

        }
    }

    @Override
    protected void flush() {
        super.flush();
        synchronized (this.lock) {
            if (this.cache != null) {
                try {
                    this.cache.flush();
                } catch (final IOException e) {
                }
            }

        }
    }

    /**
     * The base class starts first, then the disk cache is opened.
     */
    @Override
    protected void start() {
        super.start();
        this.openCache();
    }
}
