/*
 * Runs a scheduled job by starting a background task that stores the application context and
 * returns true. When the task's result reaches onPostExecute, jobFinished is called with
 * needsReschedule set to the negated result, so true ends the job without a retry. onStopJob
 * returns true, asking the scheduler to reschedule if the job is stopped early.
 */
package com.dordero.android.idriveonline.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.util.AsyncTask;

import java.util.ArrayList;

public class ScheduleBackupService extends JobService {

    private Context context;
    public static SharedPreferences pref;
    private ScheduleBackupTask scheduleBackupTask;
    ArrayList<String> oArrayList = new ArrayList<>(10);

    @Override
    public boolean onStartJob(final JobParameters params) {
        scheduleBackupTask = new  ScheduleBackupTask() {
            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // needsReschedule is !aBoolean; a false result would ask for a retry.
                jobFinished(params, !aBoolean);
            }
        };
        scheduleBackupTask.execute();
        // true tells the scheduler that work continues until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }

    private class ScheduleBackupTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            context = getApplicationContext();
            return true;
        }
    }
}
