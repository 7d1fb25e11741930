package com.dordero.android.idriveonline.upload;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.dordero.android.idriveonline.services.AutoCameraEventReceiverForNougatAndAbove;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.workmanager.UtilityWorkManager;

/**
 * Automatic camera upload. CameraEventReceiver starts it while auto upload is on (and stops it on
 * logout with auto upload off); the backup screen starts it with "startfetchdata" when auto upload
 * is turned on. On each start it makes sure the content-trigger job on the MediaStore photos and
 * videos (AutoCameraEventReceiverForNougatAndAbove, which queues new captures for upload) is
 * scheduled; with "startfetchdata" it also has the upload work scheduled for what is already
 * queued. Then it stops: the job does the watching.
 */
public class AutoCameraService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Context context = getApplicationContext();
		try {
			new AutoCameraEventReceiverForNougatAndAbove().scheduleJob(context);
			if (intent != null && intent.getBooleanExtra("startfetchdata", false)) {
				UtilityWorkManager.startUploadService(context);
			}
		} catch (Exception e) {
			AppLogger.log(context, "AutoCameraService onStartCommand() Exception " + e.getMessage());
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
