/*
 * Static permission helpers. They check permission categories through PermissionChecker and
 * collect several categories' permissions for one combined request. They also show a dialog that
 * sends the user to settings after a denial, and open the all-files-access screen or request
 * storage permissions depending on the API level reported by SdkVersion.
 */
package app.permission;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.dordero.android.idriveonline.R;

import app.permissions.PermissionGroups;
import app.util.AppUtils;
import permission.PermissionChecker;
import permission2.PermissionType;

public class PermissionUtils {
    /**
     * True when every one of perms is granted.
     */
    public static boolean hasPermissions(Context context, String... perms) {
        // Fully qualified because this class has the same simple name as the dispatcher library's
        // PermissionUtils.
        return permissions.dispatcher.PermissionUtils.hasSelfPermissions(context, perms);
    }

    public static boolean hasAllFilesPermission(Context context) {
        // Each has* helper returns PermissionChecker's verdict for exactly one PermissionType
        // category; this one is for MANAGE_STORAGE.
        return PermissionChecker.INSTANCE.checkCategoryArray(context, PermissionType.MANAGE_STORAGE);
    }

    public static boolean hasContactsPermission(Context context) {
        return PermissionChecker.INSTANCE.checkCategoryArray(context, PermissionType.CONTACTS);
    }

    public static boolean hasSmsPermission(Context context) {
        return PermissionChecker.INSTANCE.checkCategoryArray(context, PermissionType.SMS);
    }

    public static boolean hasCalendarPermission(Context context) {
        return PermissionChecker.INSTANCE.checkCategoryArray(context, PermissionType.CALENDAR);
    }

    public static boolean hasCallLogPermission(Context context) {
        return PermissionChecker.INSTANCE.checkCategoryArray(context, PermissionType.CALL_LOGS);
    }

    public static boolean hasPhotosPermission(Context context) {
        return PermissionChecker.INSTANCE.checkCategoryArray(context, PermissionType.PHOTOS);
    }

    public static boolean hasVideosPermission(Context context) {
        return PermissionChecker.INSTANCE.checkCategoryArray(context, PermissionType.VIDEOS);
    }

    public static boolean hasMusicPermission(Context context) {
        return PermissionChecker.INSTANCE.checkCategoryArray(context, PermissionType.MUSIC);
    }

    public static String[] getAllPermissions() {
        // Covers five categories only; photos, videos and music are checked separately and are not
        // part of this combined request.
        return PermissionGroups.INSTANCE.getPermissionsForCategories(
                PermissionType.MANAGE_STORAGE,
                PermissionType.CONTACTS,
                PermissionType.CALENDAR,
                PermissionType.SMS,
                PermissionType.CALL_LOGS
        );
    }

    public static void showPermissionDeniedDialog(final Activity activity, int requestCode,
                                                  final boolean openManageSettings) {
        final Dialog myDialog = new Dialog(activity);
        myDialog.setContentView(R.layout.permission_open_settings_dialog);

        TextView textView = myDialog.findViewById(com.dordero.android.idriveonline.R.id.textView);
        String message = activity.getResources().getString(R.string.permission_deny_rationale);
        // the request code tells which permission group was denied
        switch (requestCode) {
            // The request codes map to group names as follows: 5 is Phone; 1, 2, 6 and 7 are
            // Storage; 0 is Contacts; 4 is Sms; and 3 is Calendar. Any other code, such as 8,
            // matches no case and shows the rationale with no group name appended.
            case 5:
                message = message + " " + "Phone";
                break;
            case 1:
            case 2:
            case 6:
            case 7:
                message = message + " " + "Storage";
                break;
            case 0:
                message = message + " " + "Contacts";
                break;
            case 4:
                message = message + " " + "Sms";
                break;
            case 3:
                message = message + " " + "Calendar";
                break;
        }
        textView.setText(message);
        Button button = myDialog.findViewById(com.dordero.android.idriveonline.R.id.button);
        button.setText(com.dordero.android.idriveonline.R.string.open_settings);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog is dismissed before navigating so it is not left showing behind the
                // settings screen.
                myDialog.dismiss();
                // The all-files settings page is used only when the caller asks for it and the
                // device is API 30 or later. Otherwise the app's general settings page opens, for
                // example on API 29 even with openManageSettings true.
                if (openManageSettings && SdkVersion.INSTANCE.isAndroid11OrLater())
                    openAllFilesAccessSettings(activity.getApplicationContext());
                else AppUtils.openAppSettings(activity);
            }
        });
        myDialog.show();
    }

    public static void openAllFilesAccessSettings(Context context) {
        try {
            // The first attempt targets this app's own all-files toggle through a package: URI. If
            // starting it throws, the fallback opens the system-wide all-files access list
            // instead.
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse(String.format("package:%s", context.getPackageName())));
            // FLAG_ACTIVITY_NEW_TASK is required because the dialog passes an application context,
            // which cannot start an activity without it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * On API 30 and later the result comes back through onActivityResult with requestCode, since
     * this is a settings screen. Below API 30 it comes back through onRequestPermissionsResult for
     * the MANAGE_STORAGE category's runtime permissions.
     */
    public static void requestAllFilesAccess(Activity activity, int requestCode) {
        if (SdkVersion.INSTANCE.isAndroid11OrLater()) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse(String.format("package:%s",
                        activity.getPackageName())));
                // No new-task flag here, unlike openAllFilesAccessSettings, because an Activity
                // starts this intent for a result.
                activity.startActivityForResult(intent, requestCode);
            } catch (Exception e) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                activity.startActivityForResult(intent, requestCode);
            }
        } else {
            ActivityCompat.requestPermissions(activity,
                    PermissionGroups.INSTANCE.getPermissionsForCategories(PermissionType.MANAGE_STORAGE),
                    requestCode);
        }
    }
}
