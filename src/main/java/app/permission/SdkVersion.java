/*
 * Static API-level checks against Build.VERSION.SDK_INT. Each returns true at or above one fixed
 * level: 26, 29, 30, 31, 33 or 34. isAlwaysSupported returns true unconditionally.
 */
package app.permission;

import android.os.Build;

public final class SdkVersion {
    /**
     * Callers reach the static checks through this INSTANCE, as PermissionUtils does.
     */
    public static final SdkVersion INSTANCE = new SdkVersion();

    private SdkVersion() {
    }

    public static boolean isAlwaysSupported() {
        return true;
    }

    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= 26;
    }

    public static boolean isAndroid10OrLater() {
        return Build.VERSION.SDK_INT >= 29;
    }

    public static boolean isAndroid11OrLater() {
        return Build.VERSION.SDK_INT >= 30;
    }

    public static boolean isAndroid12OrLater() {
        return Build.VERSION.SDK_INT >= 31;
    }

    public static boolean isAndroid13OrLater() {
        return Build.VERSION.SDK_INT >= 33;
    }

    public static boolean isAndroid14OrLater() {
        return Build.VERSION.SDK_INT >= 34;
    }
}
