package com.garsavan.internal.backend

import com.garsavan.internal.backend.model.BaseEvent
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/**
 * Queues an event and schedules a debounced persist of the queue.
 * Sending is deferred while the backoff window is running, unless the queue holds
 * 10+ events and there is no pending failure.
 *
 * @return always a successful Result of true
 */
internal class EventsApiClientQueueEventClosure2(
    private val event: BaseEvent,
    private val client: EventsApiClient
) : suspend (CoroutineScope) -> Result<Boolean> {
    override suspend fun invoke(scope: CoroutineScope): Result<Boolean> {
        GarsavanLogger.debug("EventsApiClient", "Queuing event: $event")

        val currentSize = client.queueMutex.withLock {
            // Keyed by eventId, so a duplicate id replaces the earlier event and the size stays
            // the same.
            client.eventQueue[event.eventId] = event
            client.eventQueue.size
        }
        client.debouncePersistQueue()

        val timeSinceLastDispatch = client.timeProvider.currentTimeMillis() - client.lastDispatchAttemptTime
        // Example: with failTimeOffset 20000, a send is forced only after more than 30000 ms since
        // the last dispatch attempt.
        val backoffDeadline = client.failTimeOffset + 10000L

        val timeWindowExceeded = timeSinceLastDispatch > backoffDeadline

        // Send immediately if:
        // 1. Queue has 10+ events and there was no previous failure, OR
        // 2. The backoff time window has been exceeded
        //
        // Otherwise, defer sending (wait for subsequent event to batch)
        val shouldSendImmediately =
            (currentSize >= 10 && client.failCount == 0) ||
            timeWindowExceeded

        if (shouldSendImmediately) {
            client.sendEvents()
        } else {
            if (currentSize > 0) {
                // Integer division truncates, so 9500 ms remaining is logged as 9s.
                val timeRemaining = (backoffDeadline - timeSinceLastDispatch) / 1000
                GarsavanLogger.debug(
                    "EventsApiClient",
                    "Send deferred: ${timeRemaining}s remaining (queue=$currentSize, failCount=${client.failCount}, backoff=${client.failTimeOffset / 1000}s)"
                )
            }
        }

        return Result.success(true)
    }
}
