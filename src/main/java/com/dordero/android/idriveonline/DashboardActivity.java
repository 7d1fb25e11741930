package com.dordero.android.idriveonline;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.util.GetFileCountTask;
import com.dordero.android.idriveonline.util.Utility;

import app.util.BackgroundTask;
import app.util.BackupUtility;

/**
 * The home screen under the name the older screens and tasks use. It opens DashboardActivityNew
 * with the same extras and closes; the count and referral callbacks of the tasks that name it
 * refresh the "not backed up" counts that the dashboard shows.
 */
public class DashboardActivity extends IDriveActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getClass().getName());
		Intent home = new Intent(this, DashboardActivityNew.class);
		if (getIntent().getExtras() != null) {
			home.putExtras(getIntent().getExtras());
		}
		home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(home);
		finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Codes 0/1 belong to StoragePermissionHelper, 9/10 to the dispatcher.
		StoragePermissionHelper.onStoragePermissionResult(this, requestCode, grantResults);
		DashboardActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	/** Photo and video counts of this device's backup folders (storage permission). */
	void callGetFileCountTask() {
		new GetFileCountTask(getApplicationContext(), this).executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
	}

	/** GetFileCountTask finished: the screens showing counts are told to update. */
	public void onGetFileCountTaskCompleted() {
		Utility.sendbroadcastToUpdatePersuasiveCount(getApplicationContext(), false);
	}

	/** Counts the photos and videos on the device that the server lacks (storage permission). */
	void getCursorForPhotosAndVideos(SharedPreferences usernamesettings) {
		BackupUtility.fetchServerFileList(getApplicationContext());
	}

	/** The per-folder "not backed up" counts are fetched again (storage permission). */
	void refreshNotProtectedCount() {
		BackupUtility.fetchServerTree(getApplicationContext());
	}

	/** ReferalTask finished. */
	public void onReferalLinkTaskCompleted() {
		refreshBackupState();
	}

	/** ReferralLinkFetcher finished. */
	public void refreshBackupState() {
		StoragePermissionHelper.requestStoragePermission(this);
	}
}
