/*
 * Runs file uploads on a fixed-size thread pool whose execute blocks the caller while ten tasks
 * are already queued or running, by taking a semaphore permit there and returning it in
 * afterExecute. Every task must be a FileUploadHandler. When one finishes with result "success",
 * its open HTTPS connection, context, category and request are handed to an UploadTask on a second
 * pool of eight threads, and the worker waits for that answer. Any other result just disconnects
 * the connection. An answer containing "INVALID DEVICE ID" shuts down both pools.
 */
package app.upload2;

import android.content.Context;
import android.util.Log;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import app.util.AppLogger;
import app.upload3.FileUploadHandler;
import upload2.UploadItem;
import upload2.UploadTask;

public class BlockingUploadExecutor extends ThreadPoolExecutor {

    // Bounds the number of tasks that may be queued or running at once.
    private final Semaphore permits;
    private String tag = "BlockingThreadPoolExecutor";
    private TaskListener listener = null;
    private ExecutorService pool;
    /**
     * A task is added before it is handed to the pool and removed in afterExecute or on rejection;
     * it is synchronized because caller and worker threads both change it.
     */
    public List<Runnable> pending = Collections.synchronizedList(new ArrayList<Runnable>());

    public BlockingUploadExecutor(int maxThreadCount, long heartbeat, TimeUnit seconds, BlockingQueue<Runnable> workQueue, TaskListener eventListener) {

        // Core and maximum size are equal, so the pool keeps a fixed number of threads.
        super(maxThreadCount, maxThreadCount, heartbeat, seconds, workQueue);
        Log.e(tag, "maximumPoolSize=" + maxThreadCount);
        listener = eventListener;
        // The ten permits are separate from maxThreadCount, so up to ten tasks may be running or
        // waiting in workQueue.
        permits = new Semaphore(10);
        pool = Executors.newFixedThreadPool(8);
    }

    public void cancelAll() {
        // shutdownNow interrupts running workers on both pools and drops their queued tasks;
        // releasing one permit lets one caller blocked in execute continue, and its task is then
        // rejected.
        pool.shutdownNow();
        shutdownNow();
        permits.release();

    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {

        super.afterExecute(r, t);
        // The permit is returned before the result handling, so a blocked execute can continue
        // even if that handling throws.
        permits.release();
        pending.remove(r);

        listener.onTaskDone(r);
        // This cast happens outside the try, so a task that is not a FileUploadHandler throws
        // ClassCastException from this hook.
        String result = ((FileUploadHandler) r).getResult();
        try {
            if (result != null && result.equalsIgnoreCase("success")) {
                HttpsURLConnection urlConnection = ((FileUploadHandler) r).getConnection();
                if (urlConnection != null) {
                    Context ctx = ((FileUploadHandler) r).getContext();
                    int uploadCategory = ((FileUploadHandler) r).getUploadCategory();
                    UploadItem uploadRequest = ((FileUploadHandler) r).getUploadRequest();

                    UploadTask callUploadtask = new UploadTask(ctx, urlConnection, uploadRequest, uploadCategory);
                    Future<String> uploadResult;
                    try {
                        uploadResult = pool.submit(callUploadtask);
                    } catch (RejectedExecutionException e) {
                        // If the upload pool is already shut down, the connection is closed and
                        // the rethrown exception is caught and printed below.
                        urlConnection.disconnect();
                        throw e;
                    }
                    // get blocks this worker until the UploadTask finishes; its permit has already
                    // been returned.
                    if (uploadResult.get() != null && uploadResult.get().contains("INVALID DEVICE ID")) {
                        AppLogger.appendLog(ctx, tag + ":: uploadResponse = INVALID DEVICE ID cancelling uploading");

                        // Called from a worker thread, so shutdownNow also interrupts the thread
                        // running this code.
                        cancelAll();

                    }
                }
            } else {
                // The same getter is used here, stored as the HttpURLConnection supertype.
                HttpURLConnection urlConnection = ((FileUploadHandler) r).getConnection();
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);

    }

    @Override
    protected void terminated() {
        super.terminated();
        pool.shutdown();
    }

    @Override
    public void execute(Runnable r) {
        boolean acquired = false;
        // The loop retries after an interruption, so execute only goes on once it holds a permit;
        // the interrupt is logged, not passed on.
        do {
            try {

                permits.acquire();
                acquired = true;
            } catch (final InterruptedException e) {
                Context ctx = ((FileUploadHandler) r).getContext();
                AppLogger.appendLog(ctx, tag + " :: Thread interrupted while aquiring semaphore");
            }
        } while (!acquired);

        try {

            // Added before super.execute so the removal in afterExecute finds it even if the task
            // finishes at once.
            pending.add(r);
            super.execute(r);
            listener.onTaskQueued(r);

        } catch (final RejectedExecutionException e) {

            Context ctx = ((FileUploadHandler) r).getContext();
            String filePath = ((FileUploadHandler) r).getFilePath();
            AppLogger.appendLog(ctx, "File Rejected while adding to queue:"+filePath);


            // Undoes the list entry and the permit before rethrowing, so a rejected task leaves no
            // count behind.
            pending.remove(r);
            permits.release();
            throw e;
        }
    }

    interface TaskListener {

        void onTaskDone(Runnable r);

        void onTaskQueued(Runnable r);
    }
}
