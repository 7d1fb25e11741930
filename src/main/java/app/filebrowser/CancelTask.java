/*
 * Cancels one upload category off the UI thread, as started by
 * UploadingFragment.cancelUploadInBackground. It updates both tables for that category, sets the
 * handler's cancelled flag, cancels the tagged scheduled work and shows a notification, then posts
 * CancelCompletion to the UI thread.
 */
package app.filebrowser;

import android.app.Activity;

import scheduler.TaskScheduler;
import app.upload.FileUploadHandler;

class CancelTask implements Runnable {

    final UploadingFragment fragment;
    final int categoryId;
    final Activity activity;

    CancelTask(UploadingFragment fragment, int categoryId) {
        this.fragment = fragment;
        this.categoryId = categoryId;
        // requireActivity() throws if the fragment is detached, so the activity is taken here on
        // the calling thread and reused by run().
        this.activity = fragment.requireActivity();
    }

    @Override
    public void run() {


        fragment.markCancelled(activity, categoryId);

        fragment.markUploadsFailed(activity, categoryId);

        FileUploadHandler.setCancelled(true);

        TaskScheduler.getInstance(activity.getApplicationContext()).cancelByTag("uploadServiceWorkManagerTag");

        fragment.uploadManager.showCancelledNotification(activity.getApplicationContext(), categoryId);

        activity.runOnUiThread(new CancelCompletion(this));

    }
}
