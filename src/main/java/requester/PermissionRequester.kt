package requester

import android.content.Context
import androidx.fragment.app.FragmentActivity
import app.permission2.BasePermissionFragment
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import model.PermissionResult
import permission3.PermissionUtils

object PermissionRequester {
    private const val TAG = "PermissionRequester"

    /**
     * Special permissions are checked on their system service, the others with
     * checkSelfPermission.
     */
    fun isGranted(context: Context, permission: String): Boolean = PermissionUtils.hasPermission(context, permission)

    /**
     * Asks for the permissions through a fragment without a view added to the context's activity,
     * and returns once the user has answered. With checkAndRequest the rationale check is skipped
     * and the request is made at once. A context that is not a FragmentActivity cannot ask, so
     * the permissions still missing come back as Denied.
     */
    suspend fun requestPermissions(context: Context, checkAndRequest: Boolean, vararg permissions: String): PermissionResult {
        val missing = permissions.filterNot { isGranted(context, it) }
        if (missing.isEmpty()) {
            return PermissionResult.Granted(0)
        }
        val activity = context as? FragmentActivity ?: return PermissionResult.Denied(0, missing)
        return suspendCancellableCoroutine { continuation ->
            val fragmentManager = activity.supportFragmentManager
            val fragment = RequestFragment()
            fragment.onResult = { result ->
                fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
                if (continuation.isActive) {
                    continuation.resume(result)
                }
            }
            fragmentManager.beginTransaction().add(fragment, TAG).commitNow()
            fragment.request(checkAndRequest, *permissions)
        }
    }

    class RequestFragment : BasePermissionFragment() {
        var onResult: ((PermissionResult) -> Unit)? = null

        fun request(fullPageRequest: Boolean, vararg permissions: String) {
            requestPermissions(fullPageRequest, *permissions)
        }

        override fun onPermissionsResolved(result: PermissionResult) {
            onResult?.invoke(result)
        }
    }
}
