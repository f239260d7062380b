package com.garsavan.internal.backend

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class EventsApiClientDebouncePersistQueueClosure2(
    private val delayMs: Long,
    private val client: EventsApiClient
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // If the job is cancelled during the delay, the persist below never runs.
        delay(delayMs)
        client.persistQueue()
    }
}
