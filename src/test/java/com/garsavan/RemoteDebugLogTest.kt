package com.garsavan

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemProperties

/** G10: a user forced into remote debug logging (`setprop debug.garsavan.remote_log_force true`) reports SDK errors to the debug-log ingest. */
@RunWith(RobolectricTestRunner::class)
class RemoteDebugLogTest {

    @Test
    fun forcedUserSendsErrorsToTheDebugLogIngest() = SdkTestHost().use { host ->
        ShadowSystemProperties.override("debug.garsavan.remote_log_force", "true")
        host.initialize()
        host.backend.failNext(4, 503, "/ingest/")
        // Ten queued events make a full batch, sent at once; the backend answers it and its three retries 503.
        repeat(10) { GarsavanSdk.analytics.logCustomEvent("tapped", null) }
        host.runUntil { host.backend.debugLogs.isNotEmpty() }

        // single fails if more than one log has arrived by now, such as one per retry.
        val log = host.backend.debugLogs.single()
        assertEquals("sdk-debug", log.getValue("service").jsonPrimitive.content)
        assertEquals("ERROR", log.getValue("severity").jsonPrimitive.content)
        val payload = log.getValue("payload").jsonObject
        val fields = listOf("type", "code", "userId", "application_id", "libVersion").map { payload.getValue(it).jsonPrimitive.content }
        assertEquals(listOf("sdkDebugLog", "events_send_http_error", "user-1", SdkTestHost.APP_ID, "2.5.1"), fields)
        // A missing key would give Kotlin null and fail here, so is_holdout has to be sent as an
        // explicit JSON null.
        assertEquals(JsonNull, payload["is_holdout"])
        assertEquals("503", payload.getValue("ctx").jsonObject.getValue("status").jsonPrimitive.content)
        assertEquals("android", payload.getValue("platform").jsonPrimitive.content)
        // The gaid field must be absent from the payload.
        assertFalse("gaid" in payload)
    }
}
