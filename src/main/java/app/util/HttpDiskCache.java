/*
 * Loads bitmaps from HTTP URLs and keeps each downloaded file in a DiskLruCache directory named
 * "http" under the image cache location. The cache and the closed flag are shared under one lock.
 * processBitmap blocks until openCache has run, so start() must be called before any image is
 * processed. stop() deletes the cached files and reopens an empty cache, close() shuts the cache,
 * and flush() writes out its pending state. When no cache could be opened, each image is fetched
 * straight into memory instead.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bumptech.glide.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDiskCache extends BaseCache {

    /**
     * Resolved in the constructor but only created in openCache, so nothing is written to disk
     * before start().
     */
    private File cacheDir;
    private DiskLruCache cache;
    /**
     * Guards cache and closed; processBitmap waits on this object until openCache calls notifyAll.
     */
    private final Object lock = new Object();
    /**
     * Starts true so that processBitmap waits for the first openCache. openCache sets it false
     * even when the cache could not be opened, which releases waiting callers onto the in-memory
     * path.
     */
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

    private void openCache() {
        if (!this.cacheDir.exists()) {
            this.cacheDir.mkdirs();
        }

        synchronized (this.lock) {
            // the disk cache is only opened when more than 10 MB are available
            final long usableSpace = ImageCache.getUsableSpace(cacheDir);
            // With 10 MB or less free, cache stays null and every image is downloaded into memory
            // instead of to disk.
            if (usableSpace > 10 * 1024 * 1024) {
                try {
                    // The arguments are app version 1, one file per entry and a 10 MB limit,
                    // beyond which least recently used entries are evicted.
                    this.cache = DiskLruCache.open(this.cacheDir, 1, 1, 10 * 1024 * 1024);
                } catch (final IOException e) {
                    this.cache = null;
                }
            }
            this.closed = false;
            // Wakes every processBitmap caller blocked in wait().
            this.lock.notifyAll();
        }
    }

    @Override
    public void stop() {
        // Only acts when a cache is open. delete() removes the cache directory's contents and
        // closes the cache, then openCache recreates the directory and a fresh cache. Java
        // monitors are reentrant, so openCache's nested synchronized block on the same lock does
        // not deadlock.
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

    @Override
    protected void close() {
        // Closes the disk cache but keeps its files. closed stays false, so later processBitmap
        // calls do not wait; with cache null they download into memory.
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

    @Override
    protected void start() {
        super.start();
        this.openCache();
    }

    /**
     * data is a URL. The file is fetched into the disk cache once and decoded from there, scaled
     * to the loader's size; without a disk cache it is fetched into memory.
     */
    @Override
    protected Bitmap processBitmap(Object data) {
        // The cache entry is keyed by ImageCache.hashKeyForDisk(url), not by the raw URL.
        final String url = String.valueOf(data);
        final String key = ImageCache.hashKeyForDisk(url);
        File file = null;
        synchronized (this.lock) {
            // A loop rather than a single wait re-checks the flag after every wakeup. On interrupt
            // it restores the interrupt status and returns no bitmap.
            while (this.closed) {
                try {
                    this.lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            if (this.cache != null) {
                try {
                    DiskLruCache.Value value = this.cache.get(key);
                    // On a miss the download streams straight into the editor's file. commit
                    // publishes it and abort discards a partial file. edit returns null while
                    // another edit of the same key is open; the entry is then read again and may
                    // still be null.
                    if (value == null) {
                        final DiskLruCache.Editor editor = this.cache.edit(key);
                        if (editor != null) {
                            if (downloadUrlToFile(url, editor.getFile(0))) {
                                editor.commit();
                            } else {
                                editor.abort();
                            }
                        }
                        value = this.cache.get(key);
                    }
                    if (value != null) {
                        file = value.getFile(0);
                    }
                } catch (final IOException e) {
                } catch (final IllegalStateException e) {
                }
            }
        }
        // Decoding runs outside the lock so other loads can use the cache in the meantime; width
        // and height come from the superclass.
        if (file != null) {
            return decodeSampledBitmapFromFile(file.getPath(), width, height);
        }
        // Reached when there is no cache or the disk step produced no file. The whole response
        // body is held in memory before decoding.
        final byte[] bytes = downloadUrl(url);
        return bytes == null ? null : decodeSampledBitmapFromBytes(bytes, width, height);
    }

    /**
     * Returns true only when copyUrl succeeded; the file stream is closed in finally either way.
     */
    private static boolean downloadUrlToFile(String urlString, File file) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            return copyUrl(urlString, out);
        } catch (final IOException e) {
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (final IOException e) {
            }
        }
    }

    private static byte[] downloadUrl(String urlString) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        return copyUrl(urlString, out) ? out.toByteArray() : null;
    }

    /**
     * Returns false for any status other than 200, for an I/O error, and for a runtime error such
     * as a non-HTTP URL whose connection cannot be cast. Bytes may already have been written to
     * out when it fails, which is why callers abort the editor or drop the buffer.
     */
    private static boolean copyUrl(String urlString, OutputStream out) {
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        try {
            urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            in = new BufferedInputStream(urlConnection.getInputStream(), 8 * 1024);
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            final byte[] buffer = new byte[8 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (final IOException e) {
            return false;
        } catch (final RuntimeException e) {
            return false;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (final IOException e) {
            }
        }
    }
}
