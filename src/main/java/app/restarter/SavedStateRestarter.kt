package app.restarter

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner

/**
 * Controls [Recreator] and restoring/saving of the SavedState.
 *
 * Call [performRestore] before the owner gets into [Lifecycle.State.STARTED] state,
 * and [performSave] to write the state into an outgoing [Bundle].
 *
 * @param owner the owner whose lifecycle drives the restarter
 */
class SavedStateRestarter private constructor(private val owner: SavedStateRegistryOwner) {
    private val controller = SavedStateRegistryController.create(owner)
    val savedStateRegistry: SavedStateRegistry = controller.savedStateRegistry
    private var restored: Boolean = false

    /**
     * Throws unless the owner is still INITIALIZED, then sets the flag that lets performRestore
     * skip attaching again.
     */
    fun attach() {
        val lifecycle = owner.lifecycle
        if (lifecycle.currentState != Lifecycle.State.INITIALIZED) {
            throw IllegalStateException(
                "Restarter must be created only during owner's initialization stage",
            )
        }
        // savedstate 1.1.0 adds the Recreator and attaches the registry in the controller's
        // performRestore, which also requires the owner to be INITIALIZED.
        restored = true
    }

    /**
     * Call `performRestore(savedInstanceState)` before the [owner] will get
     * into [Lifecycle.State.STARTED] state!
     */
    fun performRestore(savedState: Bundle?) {
        // Attaches only on the first restore; once attach has run, the flag is already set and
        // this is skipped.
        if (!restored) {
            attach()
        }
        val lifecycle = owner.lifecycle
        // This check runs after attaching, so an owner already past INITIALIZED fails inside
        // attach before reaching here.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            throw IllegalStateException(
                "performRestore cannot be called when owner is ${lifecycle.currentState}",
            )
        }
        controller.performRestore(savedState)
    }

    fun performSave(outBundle: Bundle) {
        controller.performSave(outBundle)
    }

    companion object Factory {
        @JvmStatic
        fun create(owner: SavedStateRegistryOwner) = SavedStateRestarter(owner)
    }
}
