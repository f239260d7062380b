package com.garsavan

import android.provider.Settings
import com.garsavan.SdkTestHost.Companion.API_KEY
import com.garsavan.SdkTestHost.Companion.APP_ID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** G1: analytics-only initialization; an empty apiKey or appId is refused. */
@RunWith(RobolectricTestRunner::class)
class GarsavanSdkInitializeTest {

    @Test
    fun initializeAnalyticsOnly() = SdkTestHost().use { host ->
        val context = host.activity.get()
        assertThrows(IllegalArgumentException::class.java) {
            GarsavanSdk.initialize(context, GarsavanInitConfig("", APP_ID, "user-1"), null, null)
        }
        assertThrows(IllegalArgumentException::class.java) {
            GarsavanSdk.initialize(context, GarsavanInitConfig(API_KEY, "", "user-1"), null, null)
        }
        // Analytics stays unreachable until an initialize succeeds; the two refused calls above do
        // not count.
        assertThrows(IllegalStateException::class.java) { GarsavanSdk.analytics }

        // Without a user id from the app, the id is derived from the device's ANDROID_ID and the app id.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        val userId = host.initialize(userId = null)!!.userId
        // An empty user id is treated like none: both give the same derived id.
        assertEquals(userId, GarsavanInitConfig(API_KEY, APP_ID, "").internalUserId)
        // The derived id depends on the app id, so another app on the same device gets a different
        // one.
        assertNotEquals(userId, GarsavanInitConfig(API_KEY, "other-app", null).internalUserId)
        GarsavanSdk.analytics
        // Without mediation, ads stay unavailable while analytics works.
        assertThrows(IllegalStateException::class.java) { GarsavanSdk.ads }

        // A second call keeps the first config and answers with its user id; init makes no network call.
        assertEquals(GarsavanInitResponse(null, userId), host.initialize("user-2"))
        assertTrue(host.backend.requests.isEmpty())
    }
}
