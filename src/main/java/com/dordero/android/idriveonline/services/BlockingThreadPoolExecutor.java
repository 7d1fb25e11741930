/*
 * A fixed-size thread pool for FileUploadHandler tasks. A 10-permit semaphore makes submitters
 * wait instead of being rejected, a synchronized list tracks queued and running tasks, and a
 * listener is told of each addition and completion. After a successful upload, the task's
 * connection goes to FileUploadResponseHandler on a separate 8-thread pool, and the worker waits
 * for the result; an "INVALID DEVICE ID" reply shuts down both pools. Tasks are treated as
 * FileUploadHandler instances wherever their context, path or connection is needed.
 */
package com.dordero.android.idriveonline.services;

import android.content.Context;
import android.util.Log;

import com.dordero.android.idriveonline.UploadUtility.FileUploadResponseHandler;
import com.dordero.android.idriveonline.UploadUtility.UploadingFileInfo;
import com.dordero.android.idriveonline.upload.FileUploadHandler;
import com.dordero.android.idriveonline.util.AppLogger;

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

public class BlockingThreadPoolExecutor extends ThreadPoolExecutor
{
    private String TAG = "BlockingThreadPoolExecutor";

    /**
     * Interface for status listener
     */
    interface FileUploadStatusListener
    {
        void onFileAddedtoBlockingQueue(Runnable runnable);
        void onFileUploadingFinished(Runnable runnable);
    }

    /**
     * Semaphore for limiting access to the number of Active Threads
     * This is used to prevent RejectedExecution exception
     */
    private final Semaphore semaphore;

    /**
     * Interface for status listener
     */
    private FileUploadStatusListener fileUploadStatusListener = null;


    /**
     * List of Active Threads
     */
    public List<Runnable> running = Collections.synchronizedList(new ArrayList<Runnable>());

    private ExecutorService executorService;

    /**
     * Constructor of BlockingThreadPoolExecutor class.
     * @param MaxSize
     * @param timeout
     * @param unit
     * @param blockingQueue
     * @param fileUploadStatusListener
     */
    public BlockingThreadPoolExecutor(int MaxSize, long timeout, TimeUnit unit, BlockingQueue<Runnable> blockingQueue, FileUploadStatusListener fileUploadStatusListener)
    {
        // Core and maximum sizes are both MaxSize, so the pool keeps a fixed number of threads.
        super(MaxSize, MaxSize, timeout, unit, blockingQueue);

        Log.e(TAG, "maximumPoolSize=" + MaxSize);

        this.fileUploadStatusListener = fileUploadStatusListener;

        // The permit count does not depend on MaxSize or the queue capacity. At most 10 tasks are
        // queued or running at once, which avoids capacity rejections when MaxSize plus the queue
        // capacity is at least 10.
        semaphore = new Semaphore(10);
        // Reading upload responses runs here, so afterExecute in the upload worker blocks until
        // the response is read.
        executorService = Executors.newFixedThreadPool(8);
    }
    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
    }

    @Override
    protected void terminated() {
        super.terminated();
        // Terminating the upload pool also stops the response pool.
        executorService.shutdown();
    }


    @Override
    public void execute(Runnable command)
    {

   /*
    * Since rejected Exception occurs always when the maxThreadSize is exceeded,
    * keep trying to acquire the permit before adding the file to queue
    */
        boolean aquired = false;
        // The loop retries acquire after an interrupt; the interrupt is logged and swallowed.
        do
        {
            try
            {

                semaphore.acquire();

                aquired = true;

            } catch (InterruptedException e)
            {
                AppLogger.log(((FileUploadHandler) command).getContext(), TAG + " :: Thread interrupted while aquiring semaphore");
            }
        } while (!aquired);

        try
        {
            // Tracked before submission; afterExecute removes it, or the catch below if rejected.
            running.add(command);
            super.execute(command);
            // The listener is called only after super.execute accepted the task.
            fileUploadStatusListener.onFileAddedtoBlockingQueue(command);
        } catch (RejectedExecutionException e)
        {
            FileUploadHandler fileUploadHandler = (FileUploadHandler) command;
            AppLogger.log(fileUploadHandler.getContext(), "File Rejected while adding to queue:" + fileUploadHandler.getPath());
            running.remove(command);
            // The permit and the list entry are given back before rethrowing, so a rejected task
            // leaves the counts balanced and the caller still sees the rejection.
            semaphore.release();
            throw e;
        }
    }

    @Override
    protected void afterExecute(Runnable command, Throwable ex)
    {
        super.afterExecute(command, ex);
        // Runs on the worker thread once per finished task, returning the permit taken in execute.
        semaphore.release();
        running.remove(command);
        fileUploadStatusListener.onFileUploadingFinished(command);

        String uploadResult = ((FileUploadHandler) command).getUploadResult();

        // Only a result equal to "success", ignoring case, takes the response path; any other
        // result, including null, disconnects below.
        if (uploadResult != null && uploadResult.equalsIgnoreCase("success"))
        {


            try
            {
                HttpsURLConnection httpURLConnection = ((FileUploadHandler) command).getHttpsUrlConnection();
                if (httpURLConnection != null)
                {
                    Context context = ((FileUploadHandler) command).getContext();
                    int category = ((FileUploadHandler) command).getCategory();
                    UploadingFileInfo uploadingFileInfo = ((FileUploadHandler) command).getUploadingFileInfo();
                    FileUploadResponseHandler fileUploadResponseHandler = new FileUploadResponseHandler(context, httpURLConnection, uploadingFileInfo, category);
                    Future<String> responsefuture;
                    try
                    {
                        responsefuture = executorService.submit(fileUploadResponseHandler);
                    } catch (RejectedExecutionException e)
                    {
                        // If the response pool rejects the handler, for example after shutdown,
                        // the connection is closed here because the handler never runs.
                        httpURLConnection.disconnect();
                        throw e;
                    }
                    // get() blocks this worker until the response is read; the second get()
                    // returns the same completed result. Exceptions from get() are caught and
                    // printed below.
                    if (responsefuture.get() != null && responsefuture.get().contains("INVALID DEVICE ID"))
                    {
                        AppLogger.log(context, TAG + ":: uploadResponse = " + "INVALID DEVICE ID" + " cancelling uploading");
                        cancellAllFiles();
                    }
                }


            } catch (Exception e)
            {
                e.printStackTrace();
            }
        } else
        {
            try
            {
                HttpsURLConnection httpsURLConnection = ((FileUploadHandler) command).getHttpsUrlConnection();
                if (httpsURLConnection != null)
                    httpsURLConnection.disconnect();

            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }


public void cancellAllFiles()
    {
        // shutdownNow interrupts running workers and drops queued tasks. Releasing one permit
        // wakes a single submitter blocked in execute, which the stopped pool then rejects through
        // the catch path.
        executorService.shutdownNow();
        shutdownNow();
        semaphore.release();
    }

}
