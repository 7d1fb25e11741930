/*
 * Runs a runtime-permission request for a fragment in two stages: permissions that need a system
 * settings screen are queued in the view model and opened one at a time, and then the ordinary
 * permissions still missing are asked for in one system dialog. requestPermissions sorts the input
 * through collectMissing, the two launcher callbacks advance the queues, and each finished path
 * ends in deliverResult. deliverResult clears the shared view-model state before passing one
 * PermissionResult to the subclass. The queues live in the view model rather than the fragment, so
 * they outlast recreation of the fragment by a configuration change, while the launchers are
 * registered again.
 */
package app.permission2

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import app.keystore.GsonSerializer
import app.util.AppLogger
import model.PermissionResult
import permission.PermissionViewModel
import permission3.PermissionUtils

abstract class BasePermissionFragment : Fragment() {

    /**
     * Holds the two pending queues, the special permission currently open, the list of special
     * permissions reported as denied, and the request codes that the launcher callbacks read.
     */
    private val viewModel: PermissionViewModel by viewModels()

    /**
     * Registered in a field initializer so registration happens before the fragment is created, as
     * the Activity Result API requires; the callback receives one Boolean per requested
     * permission.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissionsResult ->
            onPermissionsResult(permissionsResult)
        }

    /**
     * The result code from the settings screen is only logged, because the callback re-checks the
     * permission itself.
     */
    private val specialLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onSpecialPermissionResult(result)
        }

    /**
     * Receives the outcome after the view-model state has been cleared, so an implementation may
     * start a new request from here.
     */
    protected abstract fun onPermissionsResolved(result: PermissionResult)

    protected fun requestPermissions(
        fullPageRequest: Boolean,
        vararg permissions: String
    ) {
        // A full-page request skips the rationale check and launches a request for anything missing.
        if (fullPageRequest) {
            handleFullPagePermissions(permissions)
        }else {
            // collectMissing also appends each missing permission to the view-model queues, which
            // the branches below then drain or clear.
            val missing = collectMissing(permissions)
            val result = if (missing.isEmpty()) {
                PermissionResult.Granted(viewModel.requestCode)
            } else {
                // Only ordinary permissions are checked for a rationale. For example, if CAMERA is
                // missing and the user has denied it before, the result is RationaleRequired and
                // nothing is launched.
                val rationaleNeeded = missing.any {
                    !PermissionUtils.isSpecialPermission(it) && shouldShowRequestPermissionRationale(it)
                }

                if (rationaleNeeded) {
                    PermissionResult.RationaleRequired(viewModel.requestCode)
                } else {
                    // Special permissions go first, and requestNormal is reached later from
                    // onSpecialPermissionResult. The early returns skip deliverResult because the
                    // answer arrives through a launcher callback.
                    if (viewModel.pendingSpecial.isNotEmpty()) {
                        requestNextSpecial(viewModel.requestCode)
                        return
                    } else {
                        requestNormal()
                        return
                    }
                }
            }
            // deliverResult empties the queues that were just filled, so after RationaleRequired
            // the caller must call requestPermissions again to go on.
            deliverResult(result)
        }
    }

    private fun handleFullPagePermissions(permissions: Array<out String>) {
        // The returned list is dropped here because the queues it fills decide what to launch
        // next.
        collectMissing(permissions)

        if (viewModel.pendingSpecial.isNotEmpty()) {
            requestNextSpecial(viewModel.requestCode)
        } else if (viewModel.pendingNormal.isNotEmpty()) {
            requestNormal()
        } else {
            deliverResult(PermissionResult.Granted(viewModel.requestCode))
        }
    }

    /**
     * Keeps only the permissions not yet held, sorted by PermissionUtils into the special or the
     * ordinary queue. Entries are appended to whatever the queues already hold, and only
     * resetState empties them.
     */
    private fun collectMissing(permissions: Array<out String>): MutableList<String> {
        val missing = mutableListOf<String>()
        permissions.forEach {
            if (PermissionUtils.isSpecialPermission(it)) {
                if (PermissionUtils.checkSpecialPermission(requireContext(), it).not()) {
                    viewModel.pendingSpecial.add(it)
                    missing.add(it)
                }
            } else {
                if (PermissionUtils.isPermissionGranted(requireContext(), it).not()) {
                    viewModel.pendingNormal.add(it)
                    missing.add(it)
                }
            }
        }
        return missing
    }

    private fun requestNormal() {
        AppLogger.appendLog(requireContext(), "requestNormalPermission - ${GsonSerializer.toJson(viewModel.pendingNormal)}")
        // The queue stays filled until deliverResult runs resetState after the dialog answers.
        permissionLauncher.launch(viewModel.pendingNormal.toTypedArray())
    }

    private fun onPermissionsResult(permissionsResult: Map<String, Boolean>) {
        AppLogger.appendLog(requireContext(), "Requested permissions result: ${GsonSerializer.toJson(permissionsResult)}")
        // An empty map takes the else branch, where no key means anyRationaleNeeded is false and
        // the result is PermanentlyDenied, listing only the special permissions still missing.
        if (permissionsResult.isNotEmpty() && permissionsResult.values.all { it }) {
            // grantedSpecial lists special permissions still not held after their settings screen
            // returned, so a non-empty list turns full ordinary success into Denied.
            val result: PermissionResult = if (viewModel.grantedSpecial.isEmpty()) {
                PermissionResult.Granted(viewModel.requestCode)
            } else {
                PermissionResult.Denied(viewModel.requestCode, viewModel.grantedSpecial.toList())
            }
            deliverResult(result)
        } else {
            // Example: {CAMERA=true, RECORD_AUDIO=false} with a rationale still offered for
            // RECORD_AUDIO gives Denied([RECORD_AUDIO] plus grantedSpecial). If no key has a
            // rationale, the same list is reported as PermanentlyDenied.
            val anyRationaleNeeded = permissionsResult.keys.any { shouldShowRequestPermissionRationale(it) }
            val deniedPermissions = permissionsResult.filterValues { it.not() }
            val deniedPermissionsList = deniedPermissions.keys.toMutableList() + viewModel.grantedSpecial
            val result: PermissionResult = if (anyRationaleNeeded) {
                PermissionResult.Denied(viewModel.requestCode, deniedPermissionsList)
            } else {
                PermissionResult.PermanentlyDenied(viewModel.requestCode, deniedPermissionsList)
            }
            deliverResult(result)
        }
    }

    private fun deliverResult(result: PermissionResult) {
        // State is cleared before the callback, so the subclass sees empty queues if it starts
        // another request.
        resetState()
        onPermissionsResolved(result)
    }

    private fun requestNextSpecial(requestCode: Int) {
        val needed = viewModel.pendingSpecial.size
        if (needed > 0) {
            viewModel.specialRequestCode = requestCode
            // Removing the head before launching shrinks the queue by one per settings screen.
            // currentSpecial records which permission to re-check when the result returns, and
            // specialRequestCode ties that result to this request.
            viewModel.currentSpecial = viewModel.pendingSpecial.removeAt(0)
            launchSpecialIntent(viewModel.currentSpecial!!)
        }
    }

    @SuppressLint("InlinedApi")
    private fun launchSpecialIntent(action: String) {
        // Any permission that PermissionUtils treats as special but that is not one of the four
        // handled here ends in the RuntimeException.
        val intent: Intent = when (action) {
            Manifest.permission.MANAGE_EXTERNAL_STORAGE -> {
                // Without an attached activity nothing is launched, and no result callback
                // follows.
                val activity = activity ?: return
                // If building or launching this intent throws, an intent with
                // ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION and the same package data is tried
                // instead; an exception from that launch is not caught here.
                try {
                    Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).apply {
                        addCategory("android.intent.category.DEFAULT")
                        data = Uri.parse(String.format("package:%s", activity.packageName))
                    }.also(specialLauncher::launch)
                }catch (e: Exception) {
                    Intent().apply {
                        this.action = Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
                        data = Uri.parse(String.format("package:%s", activity.packageName))
                    }.also(specialLauncher::launch)
                }
                // This branch and the install branch launch on their own and return, so the shared
                // launch below serves only the battery and alarm intents.
                return
            }

            Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS -> {
                val activity = activity ?: return
                try {
                    Intent().apply {
                        this.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                        data = Uri.parse(String.format("package:%s", activity.packageName))
                    }
                } catch (e: Exception) {
                    return
                }
            }

            Manifest.permission.SCHEDULE_EXACT_ALARM -> {
                val activity = activity ?: return
                try {
                    // ACTION_REQUEST_SCHEDULE_EXACT_ALARM exists from API 31; on older versions
                    // the method returns without launching anything.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
                    Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                        data = Uri.parse(String.format("package:%s", activity.packageName))
                    }
                } catch (e: Exception) {
                    return
                }
            }

            Manifest.permission.REQUEST_INSTALL_PACKAGES -> {
                val activity = activity ?: return
                try {
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                        data = Uri.parse(String.format("package:%s", activity.packageName))
                    }.also(specialLauncher::launch)
                } catch (e: Exception) {
                    // The fallback uses the same action and data and differs only in building the
                    // intent through the no-argument constructor.
                    Intent().apply {
                        this.action = Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES
                        data = Uri.parse(String.format("package:%s", activity.packageName))
                    }.also(specialLauncher::launch)
                }

                return
            }

            else -> throw RuntimeException("Special permission ($action) request intent is not handled")
        }
        // A launch failure for the battery and alarm intents is handled as a returned result.
        try {
            specialLauncher.launch(intent)
        } catch (e: Exception) {
            onSpecialPermissionResult(ActivityResult(Activity.RESULT_CANCELED, null))
        }
    }

    private fun onSpecialPermissionResult(result: ActivityResult) {
        val specialPermissions = result.resultCode == Activity.RESULT_OK
        val resultIntent = result.data
        AppLogger.appendLog(requireContext(), "specialPermissions: $specialPermissions ; ${resultIntent?.extras}")
        // Results are ignored unless a special request is in flight for the current request code.
        // resetState sets specialRequestCode to -1, so a result arriving after delivery does
        // nothing.
        if (viewModel.specialRequestCode != -1 && viewModel.specialRequestCode == viewModel.requestCode) {
            viewModel.currentSpecial?.let { current ->
                viewModel.currentSpecial = null
                // A permission still not held after its screen closes is added to grantedSpecial,
                // the list reported as denied.
                if (PermissionUtils.checkSpecialPermission(requireContext(), current).not()) {
                    viewModel.grantedSpecial.add(current)
                }
            }
            if (viewModel.pendingSpecial.isNotEmpty()) {
                requestNextSpecial(viewModel.requestCode)
            } else {
                if (viewModel.pendingNormal.isNotEmpty()) {
                    requestNormal()
                } else {
                    // For example, if SCHEDULE_EXACT_ALARM is still not held and no ordinary
                    // permission was queued, the result is Denied([SCHEDULE_EXACT_ALARM]).
                    val permissionResult: PermissionResult = if (viewModel.grantedSpecial.isNotEmpty()) {
                        viewModel.grantedSpecial.let { grantedSpecialPermissions ->
                            PermissionResult.Denied(viewModel.requestCode, grantedSpecialPermissions.toList())
                        }
                    } else {
                        PermissionResult.Granted(viewModel.requestCode)
                    }
                    deliverResult(permissionResult)
                }
            }
        }
    }

    private fun resetState() {
        viewModel.pendingNormal.clear()
        viewModel.pendingSpecial.clear()
        viewModel.grantedSpecial.clear()
        // -1 is the value that onSpecialPermissionResult treats as no special request in flight.
        viewModel.specialRequestCode = -1
        viewModel.currentSpecial = null
    }

    //region Cleanup
    override fun onDestroyView() {
        super.onDestroyView()
        // Drops cached views when the view hierarchy is destroyed, while the fragment itself may
        // live on.
        clearViews()
    }

    /**
     * Open so subclasses can release further view references; overrides should keep clearing
     * _views.
     */
    open fun clearViews() {
        _views.clear()
    }

    /**
     * View cache keyed by Int; within this class it is only cleared.
     */
    val _views = mutableMapOf<Int, View>()
    //endregion
}
