package permission

import androidx.lifecycle.ViewModel

/**
 * State of the request in progress in a BasePermissionFragment; specialRequestCode is -1 while
 * no special permission is being asked for.
 */
class PermissionViewModel : ViewModel() {
    val requestCode: Int = 0
    val pendingNormal = mutableListOf<String>()
    val pendingSpecial = mutableListOf<String>()
    val grantedSpecial = mutableListOf<String>()
    var specialRequestCode: Int = -1
    var currentSpecial: String? = null
}
