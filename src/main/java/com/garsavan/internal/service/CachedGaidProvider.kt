package com.garsavan.internal.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Caches the result of the Google Advertising ID (GAID) lookup.
 *
 * The lookup is started once in the background when this object is created,
 * so later reads of the cached value are fast and non-blocking.
 */
internal class CachedGaidProvider(
    private val gaidProvider: GaidProvider,
    scope: CoroutineScope
) {
    /**
     * Volatile so a value written by the background coroutine is visible to readers on other
     * threads.
     */
    @Volatile
    private var cachedGaid: String? = null

    init {
        // Trigger fetch in background
        scope.launch {
            // Until this lookup completes, getCached returns null, the same value as when GAID is
            // unavailable.
            cachedGaid = gaidProvider.getGaid()
        }
    }

    fun getCached(): String? = cachedGaid
}
