package app.restarter

import android.view.View

/**
 * Stores the owner as a view tag; a later call replaces the earlier owner.
 */
fun View.setRestarter(owner: LifecycleOwner) {
    setTag(ViewTags.restarterOwner, owner)
}
