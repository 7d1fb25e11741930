package com.dordero.android.idriveonline.phone;

import android.content.Context;

/**
 * Looks up the backed-up sms.xml of a device on the server: FileFolderDetailsTask for one file,
 * reporting to the SMS screens when the lookup ends. getResult() is "SUCCESS" when the file is
 * there, and getBackupTime() is then its last-modified time.
 */
public class SmsBackupTask extends FileFolderDetailsTask implements FileFolderDetailsTask.FileFolderDetailsTaskInterface {

	public interface BackupCompletionListener {
		/**
		 * Called on the UI thread when the lookup has ended, whatever its result.
		 */
		public void onBackupChecked();
	}

	private BackupCompletionListener listener;

	public SmsBackupTask(Context context, BackupCompletionListener listener, String deviceId) {
		super(context, null, deviceId);
		this.listener = listener;
		setActivity(this);
	}

	public void setFilePath(String filePath) {
		setPath(filePath);
	}

	public String getBackupTime() {
		return getLmd();
	}

	@Override
	public void onFileFolderDetailsTaskCompleted() {
		if (listener != null) {
			listener.onBackupChecked();
		}
	}
}
