package com.garsavan.internal.util

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** G11: the enable flag gates logging, and listeners get info, warn and error lines on the main thread. */
@RunWith(RobolectricTestRunner::class)
class GarsavanLoggerTest {
    private val received = mutableListOf<String>()
    private val listener = object : GarsavanLogger.LoggerListener {
        override fun onLog(tag: String, msg: String) {
            // Fails the test if a line is delivered off the main thread.
            assertEquals(Looper.getMainLooper(), Looper.myLooper())
            received += "$tag: $msg"
        }
    }

    @After
    fun tearDown() {
        // The logger is process-wide; resetting it keeps this test's listener and flag out of
        // other tests.
        GarsavanLogger.removeListener(listener)
        GarsavanLogger.enableLogs = false
    }

    @Test
    fun enableFlagAndListeners() {
        GarsavanLogger.addListener(listener)
        // Logs are off until enabled, so nothing reaches the listener.
        GarsavanLogger.info("Probe", "hidden")
        // Delivery is posted to the main looper, so it is drained before checking.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(received.isEmpty())

        GarsavanLogger.enableLogs = true
        logFromHere()
        shadowOf(Looper.getMainLooper()).idle()
        // The tag gets "Garsavan" appended and the message is prefixed with the calling method's
        // name.
        assertEquals(
            listOf(
                "ProbeGarsavan: [logFromHere] an info",
                "ProbeGarsavan: [logFromHere] a warning",
                "ProbeGarsavan: [logFromHere] an error",
            ),
            received,
        )

        GarsavanLogger.removeListener(listener)
        GarsavanLogger.error("Probe", "after removal")
        shadowOf(Looper.getMainLooper()).idle()
        // Still three: a removed listener gets nothing.
        assertEquals(3, received.size)
    }

    private fun logFromHere() {
        // Debug lines are not delivered to listeners.
        GarsavanLogger.debug("Probe", "debug lines go to logcat only")
        GarsavanLogger.info("Probe", "an info")
        GarsavanLogger.warn("Probe", "a warning")
        GarsavanLogger.error("Probe", "an error")
    }
}
