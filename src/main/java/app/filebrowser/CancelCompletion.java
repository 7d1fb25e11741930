/*
 * Runs on the UI thread once CancelTask's background work is done: it closes the progress dialog
 * that cancelUploadInBackground opened under tag 41, refreshes processed counts for categories 1
 * and 2, and then finishes the activity.
 */
package app.filebrowser;

import com.dordero.android.idriveonline.activities.DashboardActivityNew;

import java.util.Set;

import app.util.BackupUtility;

class CancelCompletion implements Runnable {

    final CancelTask cancelTask;

    CancelCompletion(CancelTask cancelTask) {
        this.cancelTask = cancelTask;
    }

    @Override
    public void run() {
        cancelTask.fragment.dismissProgressDialog(41);

        if (cancelTask.categoryId == 1 || cancelTask.categoryId == 2) {
            BackupUtility.updateTotalProcessedCounts(cancelTask.activity.getApplicationContext(), cancelTask.categoryId);

            // Failures while removing the category from the shared set are caught and printed, so
            // finish() still runs.
            try {
                Set<Integer> cancelledCategories = DashboardActivityNew.cancelledCategories;
                if (cancelledCategories != null) {
                    cancelledCategories.remove(cancelTask.categoryId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        cancelTask.activity.finish();
    }
}
