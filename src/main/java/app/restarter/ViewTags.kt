package app.restarter

/**
 * View tag keys. The restarter owner uses the savedstate library's own key, so
 * ViewTreeSavedStateRegistryOwner.get finds the owner set here.
 */
object ViewTags {
    val restarterOwner: Int = androidx.savedstate.R.id.view_tree_saved_state_registry_owner
}
