package com.garsavan.internal.service

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DefaultGaidProvider(
    context: Context
) : GaidProvider {

    private val appContext: Context = context.applicationContext

    /**
     * The lookup blocks, so it runs on the IO dispatcher rather than the caller's thread.
     */
    override suspend fun getGaid(): String? = withContext(Dispatchers.IO) {
        // Any failure during the lookup is treated as "GAID unavailable".
        try {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(appContext)
            // When limit-ad-tracking is enabled, the id is withheld even though the lookup
            // succeeded.
            if (info.isLimitAdTrackingEnabled) {
                null // user opted out of ad tracking
            } else {
                info.id
            }
        } catch (_: Throwable) {
            null
        }
    }
}
