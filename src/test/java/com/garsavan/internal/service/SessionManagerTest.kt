package com.garsavan.internal.service

import com.garsavan.internal.storage.InMemoryLocalStorage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** G4's session rule: a new session after 30 minutes without activity, with the last one's length in seconds. */
class SessionManagerTest {
    /**
     * A start away from zero keeps a zero timestamp from looking like no activity.
     */
    private var now = 1_000_000L
    private val sessions = SessionManager(InMemoryLocalStorage(), object : TimeProvider {
        override fun currentTimeMillis() = now
    })

    @Test
    fun newSessionAfterThirtyMinutesOfInactivity() = runBlocking {
        assertEquals(1L, sessions.getSessionCount())
        sessions.updateActivityTime()
        now += 95_500
        sessions.updateActivityTime()
        // A 29-minute gap is under the limit, so the session continues.
        now += 29 * 60_000L
        sessions.refreshSession()
        assertEquals(1L, sessions.getSessionCount())
        // No session has ended yet, so the last length is 0.
        assertEquals(0L, sessions.getLastSessionLength())

        // 59 minutes after the last activity, so this activity opens session 2.
        now += 30 * 60_000L
        sessions.updateActivityTime()
        assertEquals(2L, sessions.getSessionCount())
        // From first to last activity of session 1: 95,500 ms, reported in whole seconds as 95.
        assertEquals(95L, sessions.getLastSessionLength())
    }
}
