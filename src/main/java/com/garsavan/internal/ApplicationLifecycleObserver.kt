/*
 * Relays Android lifecycle events from one Lifecycle to callbacks supplied by the rest of the app.
 * Each of the six events has two channels: a single settable callback property and a list filled
 * through the add and remove methods. The constructor launches its own registration on the given
 * scope, and each override routes through notify, which calls the property callback before the
 * list. Registration finishes some time after construction, so events dispatched before it are not
 * delivered through this observer.
 */
package com.garsavan.internal

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.garsavan.internal.coroutines.DispatcherProvider
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ApplicationLifecycleObserver(
        scope: CoroutineScope,
        lifecycle: Lifecycle
) : DefaultLifecycleObserver {
    /**
     * Each event holds only one callback here. Assigning a new one replaces the previous one, and
     * null turns this channel off without touching the listener lists.
     */
    var onCreateEvent: ((LifecycleOwner) -> Unit)? = null
    var onStartEvent: ((LifecycleOwner) -> Unit)? = null
    var onResumeEvent: ((LifecycleOwner) -> Unit)? = null
    var onPauseEvent: ((LifecycleOwner) -> Unit)? = null
    var onStopEvent: ((LifecycleOwner) -> Unit)? = null
    var onDestroyEvent: ((LifecycleOwner) -> Unit)? = null

    /**
     * CopyOnWriteArrayList iterates over a snapshot, so a listener may add or remove listeners
     * while an event is being delivered without a ConcurrentModificationException. Such changes
     * take effect from the next event.
     */
    private val onCreateListeners = CopyOnWriteArrayList<(LifecycleOwner) -> Unit>()
    private val onStartListeners = CopyOnWriteArrayList<(LifecycleOwner) -> Unit>()
    private val onResumeListeners = CopyOnWriteArrayList<(LifecycleOwner) -> Unit>()
    private val onPauseListeners = CopyOnWriteArrayList<(LifecycleOwner) -> Unit>()
    private val onStopListeners = CopyOnWriteArrayList<(LifecycleOwner) -> Unit>()
    private val onDestroyListeners = CopyOnWriteArrayList<(LifecycleOwner) -> Unit>()

    init {
        // register ourselves on the Main thread - without blocking the calling thread
        scope.launch(DispatcherProvider().main) { lifecycle.addObserver(this@ApplicationLifecycleObserver) }
    }

    // Public API to add listeners
    fun addOnCreateListener(listener: (LifecycleOwner) -> Unit) { onCreateListeners.add(listener) }
    /**
     * The lists do not filter duplicates, so adding the same function twice makes it run twice per
     * event.
     */
    fun addOnStartListener(listener: (LifecycleOwner) -> Unit) { onStartListeners.add(listener) }
    fun addOnResumeListener(listener: (LifecycleOwner) -> Unit) { onResumeListeners.add(listener) }
    fun addOnPauseListener(listener: (LifecycleOwner) -> Unit) { onPauseListeners.add(listener) }
    fun addOnStopListener(listener: (LifecycleOwner) -> Unit) { onStopListeners.add(listener) }
    fun addOnDestroyListener(listener: (LifecycleOwner) -> Unit) { onDestroyListeners.add(listener) }

    // Remove
    fun removeOnCreateListener(listener: (LifecycleOwner) -> Unit) { onCreateListeners.remove(listener) }
    /**
     * Removal matches by equals, so the caller must pass the same function instance it added. A
     * new lambda with the same body does not match, and only the first of duplicate entries is
     * removed.
     */
    fun removeOnStartListener(listener: (LifecycleOwner) -> Unit) { onStartListeners.remove(listener) }
    fun removeOnResumeListener(listener: (LifecycleOwner) -> Unit) { onResumeListeners.remove(listener) }
    fun removeOnPauseListener(listener: (LifecycleOwner) -> Unit) { onPauseListeners.remove(listener) }
    fun removeOnStopListener(listener: (LifecycleOwner) -> Unit) { onStopListeners.remove(listener) }
    fun removeOnDestroyListener(listener: (LifecycleOwner) -> Unit) { onDestroyListeners.remove(listener) }

    private fun notify(
            legacy: ((LifecycleOwner) -> Unit)?,
            listeners: List<(LifecycleOwner) -> Unit>,
            owner: LifecycleOwner
    ) {
        // The property callback runs before the list. An exception thrown by any callback
        // propagates out and skips the callbacks after it.
        legacy?.invoke(owner)
        listeners.forEach { it.invoke(owner) }
    }

    override fun onCreate(owner: LifecycleOwner) = notify(onCreateEvent, onCreateListeners, owner)
    override fun onStart(owner: LifecycleOwner) =  notify(onStartEvent, onStartListeners, owner)
    override fun onResume(owner: LifecycleOwner) = notify(onResumeEvent, onResumeListeners, owner)
    override fun onPause(owner: LifecycleOwner) =  notify(onPauseEvent, onPauseListeners, owner)
    override fun onStop(owner: LifecycleOwner) =  notify(onStopEvent, onStopListeners, owner)
    override fun onDestroy(owner: LifecycleOwner) = notify(onDestroyEvent, onDestroyListeners, owner)
}
