package com.garsavan.internal.backend

import android.net.ConnectivityManager
import androidx.lifecycle.ProcessLifecycleOwner
import com.garsavan.SdkTestHost
import com.garsavan.SdkTestHost.Companion.API_KEY
import com.garsavan.SdkTestHost.Companion.APP_ID
import com.garsavan.backend.GarsavanBackendStandIn
import com.garsavan.internal.ApplicationLifecycleObserver
import com.garsavan.internal.backend.model.CustomEvent
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.service.SystemTimeProvider
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.storage.LocalStorage
import com.garsavan.internal.storage.LocalStorageImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** G3's queue rules: kept across a restart, retried then backed off on a failing backend, flushed on reconnect. */
@RunWith(RobolectricTestRunner::class)
class EventsApiClientTest {
    /**
     * A backend for this class's app only, started afresh for each test and closed after it.
     */
    private val backend = GarsavanBackendStandIn().addApp(APP_ID, GarsavanBackendStandIn.App(API_KEY, 0)).start()

    @After
    fun tearDown() = backend.close()

    @Test
    fun queueIsKeptAcrossARestart() = runBlocking {
        // Enough 503s on ingest that the first run could not empty its queue even if it sent.
        backend.failNext(100, 503, "/ingest/")
        val storage = LocalStorageImpl(RuntimeEnvironment.getApplication())
        val firstRun = newScope()
        val client = client(firstRun, storage)
        client.queueEvent(event(1))
        client.queueEvent(event(2))
        // The second event must be persisted before the scope is cancelled, or the restart has
        // nothing to send.
        waitUntil { "event-2" in storage.get(EventsApiClient.PERSISTENCE_KEY, "") }
        firstRun.cancel()
        // The first run sent nothing, so both events reach the backend only from storage.
        assertTrue(backend.requests.isEmpty())

        // No more failures for the second run.
        backend.failNext(0)
        // The new client sends the stored queue without a new queueEvent call.
        client(newScope(), storage)
        waitUntil { backend.events.size == 2 }
        assertEquals(listOf("event-1", "event-2"), eventIds())
        // Sent events leave the persisted queue.
        waitUntil { "event-" !in storage.get(EventsApiClient.PERSISTENCE_KEY, "") }
    }

    @Test
    fun failedSendIsRetriedThenBackedOff() = runBlocking {
        // One send plus three retries, all failing, so nothing is ingested.
        backend.failNext(4, 503, "/ingest/")
        val client = client(newScope(), null)
        client.queueEvent(event(1))
        client.flushEvents()
        assertEquals(listOf(null, "1", "2", "3"), backend.requests.map { it.headers["x-retry-count"] })
        assertTrue(backend.events.isEmpty())

        // Within the backoff window a new event waits in the queue.
        client.queueEvent(event(2))
        assertEquals(4, backend.requests.size)
        // The failures are used up; an explicit flush sends both queued events in order.
        client.flushEvents()
        assertEquals(listOf("event-1", "event-2"), eventIds())
    }

    @Test
    fun failedSendLongAfterTheLastDispatchStillBacksOff() = runBlocking {
        backend.failNext(100, 503, "/ingest/")
        var now = 0L
        val client = client(newScope(), null, timeProvider = object : TimeProvider {
            override fun currentTimeMillis() = now
        })
        // 20 s after the client was built, with no dispatch since.
        now = 20_000
        client.queueEvent(event(1))
        // Four requests: the send and its three retries.
        assertEquals(4, backend.requests.size)
        // Within the backoff window of that failed send, a new event waits in the queue.
        client.queueEvent(event(2))
        assertEquals(4, backend.requests.size)
    }

    @Test
    fun offlineEventsAreSentOnReconnect() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // Offline before the monitor is built, so it starts offline.
        SdkTestHost.setOnline(context, false)
        val monitor = ConnectivityMonitor(context)
        val client = client(newScope(), null, monitor)
        (1..10).forEach { client.queueEvent(event(it)) }
        assertTrue(backend.requests.isEmpty())

        SdkTestHost.setOnline(context, true)
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // Robolectric calls no network callbacks on its own; the test delivers onAvailable by
        // hand.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        waitUntil { backend.events.size == 10 }
    }

    /**
     * Real HTTP runs on IO; SupervisorJob keeps one failed child from cancelling the rest.
     */
    private fun newScope() = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private fun client(
        scope: CoroutineScope,
        storage: LocalStorage?,
        monitor: ConnectivityMonitor? = null,
        timeProvider: TimeProvider = SystemTimeProvider(),
    ) = EventsApiClient(
        scope = scope,
        apiKey = API_KEY,
        baseEndpoint = backend.endpoint,
        timeProvider = timeProvider,
        applicationLifecycleObserver = ApplicationLifecycleObserver(scope, ProcessLifecycleOwner.get().lifecycle),
        localStorage = storage,
        connectivityMonitor = monitor,
        appId = APP_ID,
        sdkVersion = "2.5.1",
        userId = "user-1",
    )

    private fun event(n: Int) = CustomEvent("stepDone", "event-$n", APP_ID, n.toLong(), "user-1")

    private fun eventIds() = backend.events.map { it.getValue("eventId").jsonPrimitive.content }

    /**
     * Polls every 20 ms and fails after 20 s instead of hanging.
     */
    private suspend fun waitUntil(done: suspend () -> Boolean) = withTimeout(20_000) {
        while (!done()) delay(20)
    }
}
