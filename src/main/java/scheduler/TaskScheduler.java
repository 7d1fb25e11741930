package scheduler;

import android.content.Context;

import androidx.work.WorkManager;

/**
 * Cancels scheduled upload and download work, by unique work name or by tag.
 */
public class TaskScheduler {

    private final WorkManager workManager;

    private TaskScheduler(Context context) {
        workManager = WorkManager.getInstance(context);
    }

    public static TaskScheduler getInstance(Context context) {
        return new TaskScheduler(context);
    }

    public void cancelByName(String name) {
        workManager.cancelUniqueWork(name);
    }

    public void cancel(String name) {
        cancelByName(name);
    }

    public void cancelTask(String name) {
        cancelByName(name);
    }

    public void cancelByTag(String tag) {
        workManager.cancelAllWorkByTag(tag);
    }
}
