/*
 * Keeps one shared Context and tells registered listeners when it is set. A listener added later
 * gets the current context at once, so it is notified whichever of setContext and addListener runs
 * first.
 */
package app.context

import android.content.Context
import java.util.concurrent.CopyOnWriteArraySet

class ContextHolder {

    @Volatile
    private var context: Context? = null
    /**
     * Duplicate listeners are ignored, and setContext iterates over a snapshot, so listeners may
     * add or remove others during a callback.
     */
    private val listeners = CopyOnWriteArraySet<ContextListener>()

    fun setContext(context: Context) {
        this.context = context
        listeners.forEach { it.onContextAvailable(context) }
    }

    fun getContext(): Context? {
        return context
    }

    fun addListener(listener: ContextListener) {
        // A listener added after the context is known is notified right away.
        listeners.add(listener)
        context?.let {
            listener.onContextAvailable(it)
        }
    }

    fun removeListener(listener: ContextListener) {
        listeners.remove(listener)
    }

    /**
     * Only the context is dropped; listeners stay registered, get no callback here and are
     * notified again by the next setContext.
     */
    fun clear() {
        context = null
    }
}
