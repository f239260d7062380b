/*
 * Buffers analytics events in memory, optionally mirrors them to local storage, and posts them to
 * an ingestion endpoint in batches of up to 10. queueEvent adds an event and decides whether to
 * send now, flushEvents drains the queue batch by batch, and both go through sendEvents, which
 * holds sendMutex so one request runs at a time and removes events only after a success status.
 * The event map is shared state guarded by queueMutex, while failCount and lastDispatchAttemptTime
 * set the backoff window that queueEvent checks. Listeners registered at construction persist and
 * flush on pause, restore saved events at startup, and flush on reconnect.
 */
package com.garsavan.internal.backend

import com.garsavan.internal.ApplicationLifecycleObserver
import com.garsavan.internal.backend.model.BaseEvent
import com.garsavan.internal.backend.model.EventsRequest
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.storage.LocalStorage
import com.garsavan.internal.util.GarsavanLogger
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlin.math.pow
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Low-level API client for batched event ingestion.
 *
 * Accepts events individually, queues them locally, and flushes to the server
 * in batches of 10 when thresholds are met. Uses [BaseApiClient]'s Ktor client
 * for HTTP calls; batching, queueing, persistence, retry/backoff,
 * and flush-on-pause/reconnect logic remain here.
 *
 * @param baseEndpoint Base URL of the ingestion service
 * @param appId Application ID (query parameter)
 * @param sdkVersion Current SDK version (query parameter)
 * @param userId Persisted user ID (query parameter)
 */
internal class EventsApiClient(
    private val scope: CoroutineScope,
    private val apiKey: String,
    baseEndpoint: String,
    private val timeProvider: TimeProvider,
    applicationLifecycleObserver: ApplicationLifecycleObserver,
    engine: HttpClientEngine = OkHttp.create(),
    private val localStorage: LocalStorage? = null,
    private val connectivityMonitor: ConnectivityMonitor? = null,
    appId: String,
    sdkVersion: String,
    userId: String,
    private val remoteDebugLog: () -> RemoteDebugLog = { RemoteDebugLog.Noop }
) : BaseApiClient(
    engine = engine,
    timeoutConfig = TimeoutConfig(
        requestMs = 60_000L,
        connectMs = 60_000L,
        socketMs = 120_000L
    )
) {
    // Built once here, so the query values are fixed for the client's lifetime; see buildIngestUrl
    // for how they are encoded.
    private val url = buildIngestUrl(baseEndpoint, appId, sdkVersion, userId)

    // Keyed by eventId, so queuing an event whose id is already present replaces it instead of
    // adding a duplicate. The third constructor argument turns on access order: every get or put
    // moves that entry to the end, so values iterate from the least recently touched entry, and
    // sendEvents' take picks from that end.
    private val eventQueue = object : LinkedHashMap<String, BaseEvent>(EVENT_QUEUE_MAX_SIZE, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, BaseEvent>?): Boolean {
            // Runs after each insertion with the new size, so eviction fires when an insert brings
            // the size to 10,000; the eldest entry is dropped and the queue settles at 9,999
            // events.
            return if (size >= EVENT_QUEUE_MAX_SIZE) {
                GarsavanLogger.warn(TAG, "Event queue size reached: $size/$EVENT_QUEUE_MAX_SIZE - oldest event will be removed")
                remoteDebugLog().error(
                    event = "events_queue_evicted",
                    message = "Event queue full; oldest event evicted",
                    data = mapOf("size" to size, "max" to EVENT_QUEUE_MAX_SIZE)
                )
                true
            } else false
        }
    }

    // Mutexes to ensure thread safety
    private val queueMutex = Mutex()
    // Held across a whole HTTP send so only one batch is in flight; queueMutex is taken only
    // briefly inside it, so queueEvent can keep adding events during a request.
    private val sendMutex = Mutex()

    // Number of consecutive failed sends; zero means no backoff and re-enables the size-based send
    // in queueEvent. Reset by a success, an empty send or a network reconnect.
    @Volatile
    private var failCount = 0

    // Starts at construction time, so a time-based send from queueEvent needs more than 10 s to
    // pass first; updated after every send attempt that reaches the queue, whatever its outcome.
    @Volatile
    private var lastDispatchAttemptTime = timeProvider.currentTimeMillis()

    companion object {
        private const val TAG = "EventsApiClient"
        // Batch size for each send and the queue size at which queueEvent sends without waiting
        // for the timer; flushEvents also counts its progress in steps of this value.
        private const val EVENT_QUEUE_SIZE_THRESHOLD = 10
        private const val DISPATCH_TIME_THRESHOLD_MS = 10_000L
        private const val MAX_BACKOFF_MS = 300_000L
        private const val EVENT_QUEUE_MAX_SIZE = 10_000
        private const val PERSIST_DEBOUNCE_MS = 1000L
        private const val PLATFORM = "android"
        const val PERSISTENCE_KEY = "event_queue"

        // Used only for the stored copy; the _type discriminator records each event's concrete
        // subtype so the list decodes back into the right BaseEvent classes, and unknown keys are
        // ignored when restoring.
        private val persistenceJson = Json {
            ignoreUnknownKeys = true
            classDiscriminator = "_type"
        }

        // URLEncoder produces form encoding, where a space becomes '+' and a literal '+' becomes
        // %2B, so replacing '+' only turns spaces into %20; the value is trimmed first, so " my
        // app " gives my%20app.
        private fun encodeParam(value: String): String =
            URLEncoder.encode(value.trim(), "UTF-8").replace("+", "%20")

        // baseEndpoint is used as given; only the three query values are encoded, and platform is
        // the fixed constant.
        internal fun buildIngestUrl(baseEndpoint: String, appId: String, sdkVersion: String, userId: String): String =
            "$baseEndpoint/ingest/v1/events" +
                "?appId=${encodeParam(appId)}" +
                "&sdkVersion=${encodeParam(sdkVersion)}" +
                "&userId=${encodeParam(userId)}" +
                "&platform=$PLATFORM"
    }

    private val random = Random.Default

    // Zero at start, so the first debounced persist runs immediately instead of waiting.
    @Volatile
    private var lastPersistTime = 0L
    // The single delayed persist scheduled by debouncePersistQueue; cancelled whenever a persist
    // is done directly so it does not write again right after.
    private var pendingPersistJob: Job? = null

    init {
        // On pause any delayed persist is dropped and the queue is written at once; the flush is
        // skipped only when a monitor reports offline, and without a monitor it is always
        // attempted.
        applicationLifecycleObserver.addOnPauseListener {
            scope.launch {
                pendingPersistJob?.cancel()
                pendingPersistJob = null
                persistQueue()
                if (connectivityMonitor != null && !connectivityMonitor.isOnline()) {
                    GarsavanLogger.info(TAG, "App paused, offline — events persisted to disk")
                } else {
                    flushEvents()
                }
            }
        }

        // Restore persisted events then trigger send
        localStorage?.let { storage ->
            scope.launch {
                try {
                    // Only a non-empty stored string is decoded; a storage or decoding failure is
                    // caught below and leaves the in-memory queue as it is.
                    val json: String = storage.get(PERSISTENCE_KEY, "")
                    if (json.isNotEmpty()) {
                        val events: List<BaseEvent> = persistenceJson.decodeFromString(
                            ListSerializer(BaseEvent.serializer()),
                            json
                        )
                        queueMutex.withLock {
                            // Put by eventId, so a restored event replaces any event with the same
                            // id queued before the restore finished.
                            events.forEach { eventQueue[it.eventId] = it }
                        }
                        GarsavanLogger.info(TAG, "Restored ${events.size} persisted events")
                        // Limits this flush to about the restored count so it does not go on
                        // draining events queued afterwards; see flushEvents for how the count is
                        // checked.
                        flushEvents(maxEvents = events.size)
                    }
                } catch (e: Exception) {
                    GarsavanLogger.warn(TAG, "Failed to restore persisted events: ${e.message}")
                    remoteDebugLog().error(
                        event = "events_restore_failed",
                        message = "Failed to restore persisted events",
                        throwable = e
                    )
                }
            }
        }

        // Flush events when network reconnects
        connectivityMonitor?.addOnConnectedListener {
            GarsavanLogger.info(TAG, "Network reconnected, triggering event send")
            // Clearing the failure count drops queueEvent's backoff window back to the plain 10 s
            // and re-enables its size-based send.
            failCount = 0
            scope.launch {
                flushEvents()
            }
        }
    }

    /**
     * Sends queued events in batches and awaits each server response, until the
     * queue is empty, a send fails, or at least [maxEvents] events were sent.
     */
    internal suspend fun flushEvents(maxEvents: Int? = null) {
        GarsavanLogger.info(TAG, "Flushing events${if (maxEvents!=null) " (max $maxEvents)" else ""}")
        var sentTotal = 0
        while (true) {
            val isEmpty = queueMutex.withLock { eventQueue.isEmpty() }
            // sentTotal grows by 10 per successful batch whatever the batch's real size, so with
            // maxEvents = 25 the loop sends at totals 0, 10 and 20 and stops at 30, that is up to
            // three batches.
            if (isEmpty || (maxEvents != null && sentTotal >= maxEvents)) return
            // awaitLock = true makes this wait for any running send instead of returning early, so
            // each pass really sends; an offline or failed send ends the loop and leaves the rest
            // queued.
            val result = sendEvents(awaitLock = true)
            if (result.isFailure) return
            sentTotal += EVENT_QUEUE_SIZE_THRESHOLD
        }
    }

    /**
     * Queue an event body and honor the batching thresholds: sending is deferred while the backoff
     * window is running, unless the queue holds 10+ events and there is no pending failure.
     *
     * @return always a successful Result of true, since the event is queued
     */
    @PublishedApi
    internal suspend fun queueEvent(event: BaseEvent): Result<Boolean> {
        // Runs in the client's scope context, so the sends it triggers use that scope's dispatcher
        // and not the caller's.
        return withContext(scope.coroutineContext) {
            val currentQueueSize = queueMutex.withLock {
                eventQueue[event.eventId] = event
                GarsavanLogger.info(TAG, "Queued ${event.eventType} event: ${event.eventId}")
                eventQueue.size
            }
            // Must stay outside the queueMutex block: persistQueue locks queueMutex itself and
            // Mutex is not reentrant.
            debouncePersistQueue()

            val now = timeProvider.currentTimeMillis()
            val timePassed = now - lastDispatchAttemptTime
            // Example: with a backoff of 20000 ms, a send is forced only after more than 30000 ms
            // since the last dispatch.
            val backoffDeadline = getFailTimeOffset() + DISPATCH_TIME_THRESHOLD_MS

            // Both send branches use sendEvents' try-lock mode and ignore its result, so if a send
            // is already running this one is skipped. Example: failCount 0, 3 queued and 12,000 ms
            // since the last dispatch gives a deadline of 10,000, so the second branch sends the 3
            // events.
            when {
                currentQueueSize >= EVENT_QUEUE_SIZE_THRESHOLD && failCount == 0 -> sendEvents()
                timePassed > backoffDeadline -> sendEvents()
                // Otherwise the send waits for more events to batch, or for the backoff to end.
                else -> GarsavanLogger.debug(
                    TAG,
                    "Send deferred: ${(backoffDeadline - timePassed) / 1000}s remaining (queue=$currentQueueSize, failCount=$failCount)"
                )
            }
            Result.success(true)
        }
    }

    /**
     * Send batch of events to the server.
     *
     * @return Result indicating success or failure with error details
     */
    private suspend fun sendEvents(awaitLock: Boolean = false): Result<Boolean> {
        // Check connectivity before attempting send — offline events stay queued
        if (connectivityMonitor != null && !connectivityMonitor.isOnline()) {
            // Checked before taking sendMutex, so an offline call neither waits nor changes
            // failCount or the dispatch time; flushEvents treats this failure as a reason to stop.
            GarsavanLogger.debug(TAG, "Offline, skipping send. Events remain queued.")
            return Result.failure(Exception("Offline"))
        }

        // If awaiting, suspend until lock is available. Otherwise try-lock and
        // return success if we're already sending (fire-and-forget).
        val locked = if (awaitLock) {
            sendMutex.lock()
            true
        } else {
            sendMutex.tryLock()
        }
        // A busy sender is reported as success, so queueEvent moves on; flushEvents never gets
        // here because it waits for the lock.
        if (!locked) {
            GarsavanLogger.debug(TAG, "Send already in progress, skipping this send operation.")
            return Result.success(true)
        }

        return try {
            val eventsToSend = queueMutex.withLock {
                // Snapshot of at most 10 events in access order; the lock is released before the
                // request, so events queued during the request are not in this batch.
                eventQueue.values.take(EVENT_QUEUE_SIZE_THRESHOLD)
            }

            // Reached when the queue is already empty by the time the batch is taken; this early
            // return still passes through finally, which unlocks sendMutex.
            if (eventsToSend.isEmpty()) {
                GarsavanLogger.debug(TAG, "No events to send.")
                // Still update dispatch time to reset the timer
                lastDispatchAttemptTime = timeProvider.currentTimeMillis()
                failCount = 0
                return Result.success(true)
            }

            val requestBody = EventsRequest(events = eventsToSend)

            try {
                val response: HttpResponse = client.post {
                    method = HttpMethod.Post
                    url(this@EventsApiClient.url)
                    contentType(this@EventsApiClient.contentType)
                    header("X-API-KEY", apiKey)
                    setBody(requestBody)
                }
                if (!response.status.isSuccess()) {
                    // Each non-success status raises the backoff that queueEvent's deadline
                    // waits out, counted from this attempt.
                    failCount++
                    lastDispatchAttemptTime = timeProvider.currentTimeMillis()
                    GarsavanLogger.info(TAG, "Failed to send events: ${response.status}")
                    remoteDebugLog().error(
                        event = "events_send_http_error",
                        message = "Events send returned non-success status",
                        data = mapOf(
                            "status" to response.status.value,
                            "batchSize" to eventsToSend.size,
                            "failCount" to failCount
                        )
                    )
                    Result.failure(Exception("Failed to send events: ${response.status}"))
                } else {
                    // Success - remove events from queue
                    val queueSizeBefore = queueMutex.withLock { eventQueue.size }
                    GarsavanLogger.info(TAG, "Events sent successfully. Queue size before removal: $queueSizeBefore. Removing ${eventsToSend.size} events.")
                    failCount = 0
                    lastDispatchAttemptTime = timeProvider.currentTimeMillis()

                    // Remove successfully sent events from queue
                    queueMutex.withLock {
                        // Removal is by eventId, so an event re-queued under the same id while the
                        // request was running is removed too; events evicted in the meantime are
                        // simply absent.
                        eventsToSend.forEach { event ->
                            eventQueue.remove(event.eventId)
                        }
                    }
                    // The stored copy is rewritten right after removal, so sent events are not
                    // restored at the next start; this runs while sendMutex is still held.
                    persistQueue()

                    val queueSizeAfter = queueMutex.withLock { eventQueue.size }
                    GarsavanLogger.info(TAG, "Events removed. New queue size: $queueSizeAfter")

                    Result.success(true)
                }
            } catch (e: CancellationException) {
                // Don't handle cancellation as an error - re-throw to properly propagate cancellation
                throw e
            } catch (e: Exception) {
                // Any exception from building or sending the request counts as a failure like a
                // bad status and raises the backoff; cancellation was rethrown above, so a
                // cancelled scope does not raise failCount.
                failCount++
                lastDispatchAttemptTime = timeProvider.currentTimeMillis()
                handleApiException<Boolean>(e, TAG)
                remoteDebugLog().error(
                    event = "events_send_exception",
                    message = "Events send threw",
                    throwable = e,
                    data = mapOf("batchSize" to eventsToSend.size, "failCount" to failCount)
                )
                Result.failure(Exception("Failed to send events due to exception: ${e.message}", e))
            }
        } finally {
            // Runs on every path out of the outer try, including the early return and the rethrown
            // cancellation, so the lock taken above is released each time.
            sendMutex.unlock()
        }
    }

    // Limits writes to one per second. Example: last persist at 10,000 ms and now 10,300 ms gives
    // elapsed 300, so a job persists after 700 ms; further calls in that window see the active job
    // and do nothing, and its write, reading the queue when it runs, includes their events.
    private suspend fun debouncePersistQueue() {
        localStorage ?: return
        val now = timeProvider.currentTimeMillis()
        val elapsed = now - lastPersistTime
        if (elapsed >= PERSIST_DEBOUNCE_MS) {
            pendingPersistJob?.cancel()
            pendingPersistJob = null
            persistQueue()
        } else if (pendingPersistJob?.isActive != true) {
            val delayMs = PERSIST_DEBOUNCE_MS - elapsed
            pendingPersistJob = scope.launch {
                kotlinx.coroutines.delay(delayMs)
                persistQueue()
            }
        }
    }

    // Serialises the whole queue and overwrites the single stored entry; lastPersistTime moves
    // only on success, so after a failed write the next debounced call writes again at once.
    private suspend fun persistQueue() {
        localStorage ?: return
        try {
            val events = queueMutex.withLock { eventQueue.values.toList() }
            val json = persistenceJson.encodeToString(
                ListSerializer(BaseEvent.serializer()),
                events
            )
            localStorage.put(PERSISTENCE_KEY, json)
            lastPersistTime = timeProvider.currentTimeMillis()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            GarsavanLogger.warn(TAG, "Failed to persist event queue: ${e.message}")
            remoteDebugLog().error(
                event = "events_persist_failed",
                message = "Failed to persist event queue",
                throwable = e
            )
        }
    }

    // Backoff in ms: 2^failCount seconds capped at 300,000 ms, then scaled by the jitter. Example:
    // failCount 3 gives an 8,000 ms base and an offset from 4,000 up to just under 8,000; from
    // failCount 9 (512,000 ms) the cap applies, giving 150,000 up to just under 300,000.
    private fun getFailTimeOffset(): Long {
        if (failCount == 0) return 0L
        val baseOffset = minOf(
            (2.0.pow(failCount.toDouble()) * 1000).toLong(),
            MAX_BACKOFF_MS
        )
        // Scale by a random factor in [0.5, 1.0)
        val jitterMultiplier = 0.5 + random.nextDouble() * 0.5
        return (baseOffset * jitterMultiplier).toLong()
    }
}
