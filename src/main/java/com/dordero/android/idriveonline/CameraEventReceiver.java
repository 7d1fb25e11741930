/*
 * Starts or stops AutoCameraService whenever this receiver gets a broadcast, based on the
 * logged-out state and the user's auto camera upload preference. The preference file is chosen per
 * user through Utility.getPreferenceNameWithUsername.
 */
package com.dordero.android.idriveonline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.upload.AutoCameraService;
import com.dordero.android.idriveonline.util.Utility;

import org.apache.http.client.HttpClient;

public class CameraEventReceiver extends BroadcastReceiver {

	HttpClient httpClient = null;
	boolean fetchInProgress = true;
	int photoCount = 0;
	int videoCount = 0;

	boolean DONOTALLOW_INSERT = true;
	boolean DONOTALLOW = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		Boolean isAutoUploadEnabled;

		SharedPreferences sharedPreferences = context.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(context),
				Activity.MODE_PRIVATE);
		// A missing "Autocameraupload" key counts as enabled.
		isAutoUploadEnabled = sharedPreferences.getBoolean("Autocameraupload",
				true);

		// The service is stopped when getLogout() is true or auto upload is off; otherwise it is
		// started.
		if (Utility.getLogout() || !isAutoUploadEnabled) {

			boolean isMyServiceRunning = Utility.isMyServiceRunning(context,
					"com.dordero.android.idriveonline.upload.AutoCameraService");
			if (isMyServiceRunning) {
				Intent intentUpload = new Intent(context,
						AutoCameraService.class);
				context.stopService(intentUpload);
			}
		} else {

			// If the service is already running, startService delivers another start request to it
			// instead of creating a second instance.
			Intent intentUpload = new Intent(context, AutoCameraService.class);

			context.startService(intentUpload);
		}

	}

}
