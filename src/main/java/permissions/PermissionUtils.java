package permissions;

import android.app.Activity;
import android.content.Context;

/**
 * Runtime-permission checks for the screens that ask before they read or write phone data.
 */
public class PermissionUtils {

	/** True when every given permission is granted. */
	public static boolean hasPermissions(Context context, String... perms) {
		return permissions.dispatcher.PermissionUtils.hasSelfPermissions(context, perms);
	}

	/** True when the one permission is granted. */
	public static boolean isGranted(Context context, String permission) {
		return hasPermissions(context, permission);
	}

	/**
	 * Records in the permission preferences that these permissions have been asked for, so a later
	 * denial without rationale can be told apart from a first request.
	 */
	public static void markRequested(Context context, String... perms) {
		android.content.SharedPreferences.Editor editor = context.getSharedPreferences("IDrivePremissionFile", 0).edit();
		for (String perm : perms) {
			editor.putBoolean(perm, true);
		}
		editor.apply();
	}

	/** True when the system would show a rationale for at least one of the given permissions. */
	public static boolean shouldShowRationale(Activity activity, String... perms) {
		return permissions.dispatcher.PermissionUtils.shouldShowRequestPermissionRationale(activity, perms);
	}

	/** True when every result is a grant (and there is at least one). */
	public static boolean allGranted(int[] grantResults) {
		return permissions.dispatcher.PermissionUtils.verifyPermissions(grantResults);
	}
}
