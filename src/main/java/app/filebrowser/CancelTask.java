package app.filebrowser;

import scheduler.TaskScheduler;
import app.upload.FileUploadHandler;

class CancelTask implements Runnable {

    final UploadingFragment fragment;
    final int categoryId;

    CancelTask(UploadingFragment fragment, int categoryId) {
        this.fragment = fragment;
        this.categoryId = categoryId;
    }

    @Override
    public void run() {


        fragment.markCancelled(categoryId);

        fragment.markUploadsFailed(categoryId);

        FileUploadHandler.setCancelled(true);

        TaskScheduler.getInstance(fragment.requireActivity().getApplicationContext()).cancelByTag("uploadServiceWorkManagerTag");

        fragment.uploadManager.showCancelledNotification(fragment.requireActivity().getApplicationContext(), categoryId);

        fragment.requireActivity().runOnUiThread(new CancelCompletion(this));

    }
}
