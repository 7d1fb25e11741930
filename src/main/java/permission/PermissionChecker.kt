/*
 * Decides whether every requested permission category is granted, stopping at the first category
 * that fails. On Android 14 or later, photo and video categories are handled specially. When
 * partial access is allowed, partial media access alone satisfies them. When it is not allowed,
 * holding partial access without the full permission set fails at once. Any category passes if all
 * its permissions from PermissionGroups are granted, and media categories also pass with all-files
 * access. The public methods differ only in whether partial access counts.
 */
package permission

import android.content.Context
import app.permission.SdkVersion
import app.permissions.PermissionGroups
import permission2.PermissionType
import permission3.PermissionUtils

object PermissionChecker {
    /**
     * An empty list returns true, since the loop never runs.
     */
    private fun checkCategories(context: Context, categories: List<PermissionType>, allowPartial: Boolean): Boolean {
        for (category in categories) {
            if (SdkVersion.isAndroid14OrLater()) {
                // Partial media access may stand in for the full photo/video permissions
                val isMusicVideoPhoto = SdkVersion.isAndroid13OrLater() && PermissionUtils.isPhotoOrVideo(category)
                if (allowPartial && isMusicVideoPhoto){
                    if (PermissionUtils.hasPartialMediaAccess(context)) continue
                } else if (!allowPartial && isMusicVideoPhoto) {
                    val hasAll = PermissionUtils.hasAllPermissions(context, PermissionGroups.getPermissionsForCategory(category))
                    val hasPartialAccess = PermissionUtils.hasPartialMediaAccess(context)
                    // With only partial access, the check fails here, even if all-files access
                    // would have passed it below.
                    if(!hasAll && hasPartialAccess){
                        return false
                    }
                }
            }

            val hasAllFilesAccess = PermissionUtils.isMediaCategory(category) && PermissionUtils.hasAllFilesAccess(context)
            val hasAllPermissions = hasAllFilesAccess || PermissionUtils.hasAllPermissions(context, PermissionGroups.getPermissionsForCategory(category))
            if (!hasAllFilesAccess && !hasAllPermissions) return false
        }
        return true
    }

    fun hasCategories(context: Context, categories: List<PermissionType>) = checkCategories(context, categories, true)

    fun isAccessAllowed(context: Context) = PermissionUtils.hasPartialMediaAccess(context)

    fun hasPermission(context: Context, permission: String) = PermissionUtils.hasPermission(context, permission)

    fun checkCategoriesQuietly(context: Context, categories: List<PermissionType>) = checkCategories(context, categories, false)

    fun checkCategoryArray(context: Context, vararg categories: PermissionType) = checkCategories(context, categories.toList(), false)
}
