package com.garsavan.internal.service

import com.garsavan.internal.storage.LocalStorage
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class SessionManager(
    private val storage: LocalStorage,
    private val timeProvider: TimeProvider
) {
    private val mutex = Mutex()

    companion object {
        private const val KEY_SESSION_COUNT = "garsavan_sess_count"
        private const val KEY_LAST_SESSION_LENGTH = "garsavan_last_sess_len"
        private const val KEY_LAST_ACTIVITY_TIME = "garsavan_last_activity"
        private const val KEY_CURRENT_SESSION_START = "garsavan_curr_sess_start"

        private const val SESSION_TIMEOUT_MS = 30 * 60 * 1000L // 30 minutes
    }

    /**
     * Defaults to 1 before any session has been recorded, while startNewSessionInternal counts
     * from 0, so the first session also reads as 1.
     */
    suspend fun getSessionCount(): Long = storage.get(KEY_SESSION_COUNT, 1L)

    suspend fun getLastSessionLength(): Long = storage.get(KEY_LAST_SESSION_LENGTH, 0L)

    /**
     * Starts a new session if there is none yet or the previous one timed out.
     */
    suspend fun refreshSession() = mutex.withLock {
        checkAndStartNewSessionIfNeeded()
    }

    /**
     * Records activity now, starting a new session first if needed.
     */
    suspend fun updateActivityTime() = mutex.withLock {
        // 1. Check if we need a new session (idle time exceeded)
        checkAndStartNewSessionIfNeeded()

        // 2. Update last activity timestamp
        storage.put(KEY_LAST_ACTIVITY_TIME, timeProvider.currentTimeMillis())
    }

    /**
     * Callers must hold the mutex; the read-check-write on storage is not atomic otherwise.
     */
    private suspend fun checkAndStartNewSessionIfNeeded() {
        val now = timeProvider.currentTimeMillis()
        val lastActivityTime = storage.get(KEY_LAST_ACTIVITY_TIME, 0L)

        // Calculate elapsed time safely: if now < lastActivityTime (clock skew),
        // treat elapsed as a timeout exceeded to force new session.
        val elapsed = if (now >= lastActivityTime) now - lastActivityTime else SESSION_TIMEOUT_MS + 1

        // If first run (time 0) or timed out (>=30m), start new session
        if (lastActivityTime == 0L || elapsed >= SESSION_TIMEOUT_MS) {
            startNewSessionInternal(now, lastActivityTime)
        }
    }

    private suspend fun startNewSessionInternal(now: Long, lastActivityTime: Long) {
        // Calculate length of PREVIOUS session (if any)
        val currentSessionStart = storage.get(KEY_CURRENT_SESSION_START, 0L)

        // On the first run both values are 0, so no previous length is written and
        // getLastSessionLength keeps its default of 0.
        if (currentSessionStart > 0 && lastActivityTime > 0) {
            // Calculate based on last activity time - session start
            var length = lastActivityTime - currentSessionStart
            // Clamped to 0 so a clock change between start and last activity cannot store a
            // negative length.
            if (length < 0) length = 0
            // Example: start 1,000,000 and last activity 1,095,500 give 95,500 ms, stored as 95
            // seconds.
            storage.put(KEY_LAST_SESSION_LENGTH, length / 1000) // Store in seconds
        }

        // Increment count
        val count = storage.get(KEY_SESSION_COUNT, 0L)
        storage.put(KEY_SESSION_COUNT, count + 1)

        // Start new session
        storage.put(KEY_CURRENT_SESSION_START, now)

        // Reset activity time to start of new session (so elapsed is 0 for this event)
        storage.put(KEY_LAST_ACTIVITY_TIME, now)
    }
}
