/*
 * Checks and requests Android permissions grouped into PermissionType categories, then reports the
 * outcome to a callback. proceedWithPermissionCheck runs in a coroutine on the main dispatcher. It
 * first asks PermissionChecker whether the categories are already satisfied. If not, it expands
 * them into permission strings, requests those through PermissionRequester and hands the result to
 * checkAndShowDialog. That method either shows a rationale dialog whose allow button reruns the
 * whole check, or works out which categories are still missing and calls the action with a granted
 * flag and that list. hasPermission sends the four special permissions to system-service checks
 * and all others to the standard self-permission check.
 */
package permission3

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlarmManager
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Environment
import android.os.PowerManager
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.permissions.PermissionGroups
import com.dordero.android.idriveonline.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.DialogConfig
import model.PermissionResult
import permission.PermissionChecker
import permission2.PermissionType
import requester.PermissionRequester
import app.permission.SdkVersion

object PermissionUtils {

    /**
     * On the rationale path the action is not called. Only the allow button continues, and it does
     * so through retry. Choosing not_now just dismisses the dialog.
     */
    private fun checkAndShowDialog(context: Context, result: PermissionResult, permissions: Array<String>, config: DialogConfig, action: (Boolean, List<PermissionType>) -> Unit, retry: () -> Unit) {
        when (result) {
            is PermissionResult.RationaleRequired -> {
                AlertDialog.Builder(context).setTitle(config.getRationaleTitle()).setMessage(config.getRationaleMessage()).setPositiveButton("allow") { dialogInterface, which ->
                    onAllowClicked(retry, dialogInterface, which)
                }.setNegativeButton("not_now") { dialogInterface, which ->
                    onNotNowClicked(dialogInterface, which)
                }.create().show()
            }

            else -> {
                // Missing categories are recomputed from the current grant state, not taken from
                // result, so partial media access can clear PHOTOS and VIDEOS.
                val missingCategories = getMissingCategories(context, permissions)

                val isGranted = when {
                    // The settings dialog appears only when something is still missing. For
                    // example, a PermanentlyDenied result where only PHOTOS is missing, on Android
                    // 14 with partial media granted, gets an empty list and falls through to true.
                    result is PermissionResult.PermanentlyDenied && missingCategories.isNotEmpty() -> {
                        AlertDialog.Builder(context)
                            .setMessage(config.getSettingsMessage())
                            .setTitle("")
                            .setPositiveButton(R.string.open_settings) { dialogInterface, which ->
                                onOpenSettingsClicked(dialogInterface, which)
                            }
                            .create()
                            .show()
                        false
                    }

                    // Categories are still missing but the result is not a permanent denial, so
                    // false is reported without any dialog.
                    missingCategories.isNotEmpty() -> false

                    else -> true
                }

                action(isGranted, missingCategories)
            }
        }
    }

    /**
     * The dialog is dismissed before retry runs, because retry may show a new dialog of its own.
     */
    private fun onAllowClicked(retry: () -> Unit, dialogInterface: DialogInterface, which: Int) {
        dialogInterface.dismiss()
        retry()
    }

    private fun onNotNowClicked(dialogInterface: DialogInterface, which: Int) {
        dialogInterface.dismiss()
    }

    private fun onOpenSettingsClicked(dialogInterface: DialogInterface, which: Int) {
        dialogInterface.dismiss()
    }

    /**
     * Unlike isMediaCategory, this check leaves out APPS.
     */
    private fun containsMediaCategory(list: List<PermissionType>): Boolean = list.contains(PermissionType.MEDIA) || list.contains(PermissionType.PHOTOS) || list.contains(PermissionType.VIDEOS) || list.contains(PermissionType.MUSIC)

    private fun getMissingCategories(context: Context, permissions: Array<String>): List<PermissionType> {
        // Converting to a set collapses duplicates when several permission strings map to the same
        // category, and it keeps first-seen order.
        val categories = getMissingPermissions(context, permissions).toMutableSet()

        // With partial media access granted, photos and videos are not reported as missing
        if (categories.isNotEmpty() && SdkVersion.isAndroid14OrLater()) {
            val hasMediaPermission = categories.any { isPhotoOrVideo(it) }
            val hasSelectedMedia = hasPartialMediaAccess(context)

            if (hasMediaPermission && hasSelectedMedia) {
                categories.remove(PermissionType.PHOTOS)
                categories.remove(PermissionType.VIDEOS)
            }
        }

        return categories.toList()
    }

    /**
     * One entry is produced per denied permission string, so the same category can appear more
     * than once.
     */
    private fun getMissingPermissions(context: Context, permissions: Array<String>): List<PermissionType> = permissions.filter { !PermissionRequester.isGranted(context, it) }.map { PermissionGroups.categoryOf(it) }.toList()

    private fun isBatteryOptimizationIgnored(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // When isAlwaysSupported is false, the result is true without consulting PowerManager.
        return !SdkVersion.isAlwaysSupported() || powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    fun isPhotoOrVideo(category: PermissionType): Boolean = category == PermissionType.PHOTOS || category == PermissionType.VIDEOS

    /**
     * An empty array yields true, because all holds for no elements. hasAllFilesAccess and
     * hasPartialMediaAccess inherit this.
     */
    fun hasAllPermissions(context: Context, permissions: Array<String>): Boolean = permissions.all { PermissionRequester.isGranted(context, it) }

    fun hasAllFilesAccess(context: Context): Boolean = hasAllPermissions(context, PermissionGroups.getPermissionsForCategory(PermissionType.MANAGE_STORAGE))

    @SuppressLint("NewApi")
    fun isPermissionGranted(context: Context, permission: String): Boolean = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun hasPartialMediaAccess(context: Context): Boolean = hasAllPermissions(context, PermissionGroups.getPermissionsForCategory(PermissionType.PARTIAL_MEDIA))

    /**
     * Permissions that runtime prompts do not grant are checked through their own system APIs;
     * everything else goes through checkSelfPermission.
     */
    fun hasPermission(context: Context, permission: String): Boolean = if (isSpecialPermission(permission)) {
        checkSpecialPermission(context, permission)
    } else {
        isPermissionGranted(context, permission)
    }

    @SuppressLint("NewApi")
    fun checkSpecialPermission(context: Context, permission: String): Boolean = when (permission) {
        Manifest.permission.MANAGE_EXTERNAL_STORAGE -> Environment.isExternalStorageManager()
        Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS -> isBatteryOptimizationIgnored(context)
        Manifest.permission.SCHEDULE_EXACT_ALARM -> {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.canScheduleExactAlarms()
        }

        // A null packageManager compares as not equal to true, so the result is false.
        Manifest.permission.REQUEST_INSTALL_PACKAGES -> context.packageManager?.canRequestPackageInstalls() == true

        else -> false
    }

    fun isMediaCategory(category: PermissionType): Boolean = category == PermissionType.MEDIA || category == PermissionType.PHOTOS || category == PermissionType.VIDEOS || category == PermissionType.MUSIC || category == PermissionType.APPS

    /**
     * This list must match the branches of checkSpecialPermission. A permission listed here but
     * handled there only by else would always report false.
     */
    fun isSpecialPermission(permission: String): Boolean = when (permission) {
        Manifest.permission.MANAGE_EXTERNAL_STORAGE -> true
        Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS -> true
        Manifest.permission.SCHEDULE_EXACT_ALARM -> true
        Manifest.permission.REQUEST_INSTALL_PACKAGES -> true
        else -> false
    }

    fun proceedWithPermissionCheck(
        context: Context,
        categories: List<PermissionType>,
        uiText: DialogConfig,
        isVerbose: Boolean,
        checkAndRequest: Boolean,
        action: (Boolean, List<PermissionType>) -> Unit
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            // isVerbose only chooses which PermissionChecker call decides whether everything is
            // already granted.
            val allGranted = if (isVerbose) {
                PermissionChecker.hasCategories(context, categories)
            } else {
                PermissionChecker.checkCategoriesQuietly(context, categories)
            }

            // When everything is granted, nothing is requested and the action receives an empty
            // missing list.
            if (allGranted) {
                action(true, emptyList())
                return@launch
            }

            // All-files access covers the media categories, so only its permissions are requested
            val includeManageStorage = categories.contains(PermissionType.MANAGE_STORAGE) && containsMediaCategory(categories)

            // Each += builds a new array, and permission strings shared by two categories are
            // added twice.
            var permissionsToCheck = emptyArray<String>()

            // With [PHOTOS, MUSIC, APPS, MANAGE_STORAGE], includeManageStorage is true, so only
            // the MANAGE_STORAGE permissions are added. With [APPS, MANAGE_STORAGE],
            // containsMediaCategory is false, so both categories contribute their permissions.
            categories.forEach { category ->
                if (includeManageStorage && (isMediaCategory(category) || category == PermissionType.MANAGE_STORAGE)) {
                    if (category == PermissionType.MANAGE_STORAGE) {
                        permissionsToCheck += PermissionGroups.getPermissionsForCategory(category)
                    }
                } else {
                    permissionsToCheck += PermissionGroups.getPermissionsForCategory(category)
                }
            }
            // This keeps the request and any dialog on the main thread.
            withContext(Dispatchers.Main) {
                val result = PermissionRequester.requestPermissions(context, checkAndRequest, *permissionsToCheck)
                // The retry re-enters with checkAndRequest set to true whatever the caller passed,
                // and it launches a fresh coroutine for each allow press.
                checkAndShowDialog(context, result, permissionsToCheck, uiText, action) { proceedWithPermissionCheck(context, categories, uiText, isVerbose, true, action) }
            }
        }
    }

}
