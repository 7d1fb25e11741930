/*
 * Stores the owner on a view under the ViewTags.restarterOwner tag key.
 */
package app.restarter

import android.view.View
import androidx.savedstate.SavedStateRegistryOwner

fun View.setRestarter(owner: SavedStateRegistryOwner) {
    setTag(ViewTags.restarterOwner, owner)
}
