package app.util;

import android.content.Context;

import com.dordero.android.idriveonline.util.UploadSummary;

/**
 * Reports the result of a backup (status, backup type, success and failure counts) to the
 * server's backup report, as UploadSummary does.
 */
public class BackupLogConfig extends UploadSummary {

	public BackupLogConfig(Context context) {
		super(context);
	}

	public String sendSummary(String status, String type, int successCount, int failureCount) {
		return uploadSummary(status, type, successCount, failureCount);
	}
}
