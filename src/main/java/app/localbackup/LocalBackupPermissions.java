/*
 * Gives each of the three location-gated actions of LocalBackupHomeActivity its own request code
 * and permission list, each asking only for coarse location. Each request method opens the target
 * screen at once when the permission is held; otherwise it asks the system. The activity's
 * permission callback then passes the result to onPermissionResult, which opens the same screen
 * only when allGranted accepts the results.
 */
package app.localbackup;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import permissions.PermissionUtils;

/**
 * Helper class that handles permissions and their results
 * for LocalBackupHomeActivity
 */
final class LocalBackupPermissions {

	/**
	 * Codes 3, 4 and 5 must stay distinct, because onPermissionResult tells the three actions
	 * apart only by request code.
	 */
	private static final int networksRequestCode = 3;
	private static final String[] wifiNetworksPermissions = {
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	private static final int wifiDriveRequestCode = 4;
	private static final String[] wifiDrivePermissions = {
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	private static final int localBackupRequestCode = 5;
	private static final String[] localBackupPermissions = {
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	static void requestWifiNetworks(LocalBackupHomeActivity activity) {
		String[] permissions = wifiNetworksPermissions;
		if (PermissionUtils.hasPermissions(activity, permissions)) {
			activity.openWifiNetworks();
		} else {
			ActivityCompat.requestPermissions(activity, permissions, networksRequestCode);
		}
	}

	static void requestWifiDrive(LocalBackupHomeActivity activity) {
		String[] permissions = wifiDrivePermissions;
		if (PermissionUtils.hasPermissions(activity, permissions)) {
			activity.openWifiDrive();
		} else {
			ActivityCompat.requestPermissions(activity, permissions, wifiDriveRequestCode);
		}
	}

	static void requestLocalBackup(LocalBackupHomeActivity activity) {
		String[] permissions = localBackupPermissions;
		if (PermissionUtils.hasPermissions(activity, permissions)) {
			activity.openLocalBackup();
		} else {
			ActivityCompat.requestPermissions(activity, permissions, localBackupRequestCode);
		}
	}

	/**
	 * Unknown request codes, and results that allGranted rejects, are ignored without any message.
	 */
	static void onPermissionResult(LocalBackupHomeActivity activity,
								   int requestCode, int[] grantResults) {
		switch (requestCode) {
			case networksRequestCode:
				if (PermissionUtils.allGranted(grantResults)) {
					activity.openWifiNetworks();
				}
				break;
			case wifiDriveRequestCode:
				if (PermissionUtils.allGranted(grantResults)) {
					activity.openWifiDrive();
				}
				break;
			case localBackupRequestCode:
				if (PermissionUtils.allGranted(grantResults)) {
					activity.openLocalBackup();
				}
				break;
			default:
				break;
		}
	}
}
