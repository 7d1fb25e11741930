/*
 * Finishes each job run after the auto-upload task completes. It broadcasts capture-count and
 * dashboard updates while auto camera upload is off, then reports the job finished and schedules
 * it again.
 */
package com.dordero.android.idriveonline.services;

import android.app.job.JobParameters;
import android.content.Context;
import android.content.SharedPreferences;

import app.util.AppUtils;

class JobFinishTask extends AutoCameraEventReceiverForNougatAndAbove.AutoUploadTask {
	final AutoCameraEventReceiverForNougatAndAbove service;
	final JobParameters jobParameters;

	JobFinishTask(AutoCameraEventReceiverForNougatAndAbove service, JobParameters jp) {
		// Qualified super call, needed because the parent is an inner class bound to a service
		// instance.
		service.super();
		this.service = service;
		this.jobParameters = jp;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		SharedPreferences prefs = this.service.context.getSharedPreferences(AppUtils.getPrefsName(service.context), Context.MODE_PRIVATE);
		boolean enabled = prefs.getBoolean("Autocameraupload", false);
		if (!enabled) {
			AppUtils.broadcastNewCaptureCount(this.service.context);
			AppUtils.broadcastDashboardUpdate(this.service.context, false);
		}

		// A false result asks the scheduler to retry this run.
		this.service.jobFinished(jobParameters, !success);
		this.service.rescheduleJob(this.service.context);

	}
}
