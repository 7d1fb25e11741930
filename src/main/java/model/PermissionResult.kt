package model

/**
 * Outcome of a permission request. Denied and PermanentlyDenied carry the permissions still
 * missing.
 */
sealed class PermissionResult(val requestCode: Int) {
    class Granted(requestCode: Int) : PermissionResult(requestCode)

    class RationaleRequired(requestCode: Int) : PermissionResult(requestCode)

    class Denied(requestCode: Int, val permissions: List<String>) : PermissionResult(requestCode)

    class PermanentlyDenied(requestCode: Int, val permissions: List<String>) : PermissionResult(requestCode)
}
