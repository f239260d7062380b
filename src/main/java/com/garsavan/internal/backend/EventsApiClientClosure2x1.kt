package com.garsavan.internal.backend

import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope

/**
 * Persists the queue to disk, then flushes it unless the device is known to be offline.
 */
internal class EventsApiClientClosure2x1(
    private val client: EventsApiClient
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The pending debounced persist is cancelled first, so it cannot write again after the
        // immediate persist below.
        client.pendingPersistJob?.cancel()
        client.pendingPersistJob = null
        client.persistQueue()
        val monitor = client.connectivityMonitor
        // A missing monitor counts as online, so the flush still runs.
        if (monitor != null && !monitor.isOnline()) {
            GarsavanLogger.info("EventsApiClient", "App paused, offline — events persisted to disk")
        } else {
            client.flushEvents()
        }
    }
}
