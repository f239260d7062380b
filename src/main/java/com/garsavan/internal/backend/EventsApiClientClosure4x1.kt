package com.garsavan.internal.backend

import kotlinx.coroutines.CoroutineScope

internal class EventsApiClientClosure4x1(
    private val client: EventsApiClient
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Sends whatever the queue holds when this closure runs.
        client.sendEvents()
    }
}
