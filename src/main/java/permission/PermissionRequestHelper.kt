/*
 * Exposes one top-level function under the JVM class name PermissionRequestHelper, which forwards
 * to PermissionUtils.proceedWithPermissionCheck and always passes true as its fifth argument.
 */
@file:JvmName("PermissionRequestHelper")

package permission

import android.content.Context
import model.DialogConfig
import permission2.PermissionType
import permission3.PermissionUtils

fun requestPermissions(
    context: Context,
    categories: List<PermissionType>,
    uiText: DialogConfig,
    allowPartial: Boolean,
    action: (useAllFiles: Boolean, deniedList: List<PermissionType>) -> Unit
) {
    PermissionUtils.proceedWithPermissionCheck(context, categories, uiText, allowPartial, true, action)
}
