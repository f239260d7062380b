/*
 * Keeps one user's configuration responses as a single JSON entry in local storage and hands it
 * back only while it is under seven days old. Both save overloads build a CachedData stamped with
 * the current time and pass it to persist, while get goes through getCachedData, which decodes the
 * entry and checks its age. Storage and decoding failures are logged and swallowed, so a failed
 * save goes unnoticed and a failed read returns null.
 */
package com.garsavan.internal.repository

import com.garsavan.internal.backend.model.ConfigInitResponse
import com.garsavan.internal.backend.model.FetchStrategyResponse
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.storage.LocalStorage
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Repository for caching configuration data locally
 */
internal class ConfigCache(
    private val localStorage: LocalStorage,
    private val timeProvider: TimeProvider,
    userId: String,
    private val json: Json = Json { ignoreUnknownKeys = true }
) {

    companion object {
        private const val TAG = "ConfigCache"
        const val KEY_CACHE_PREFIX = "config_cache_"
        /**
         * Equals 604,800,000 ms.
         */
        const val CACHE_EXPIRY_MS = 7 * 24 * 60 * 60 * 1000L // 7 days
    }

    // The key includes userId, so each user has a separate entry and clear removes only this
    // user's.
    private val cacheKey = KEY_CACHE_PREFIX + userId

    @Serializable
    data class CachedData(
        val initResponse: ConfigInitResponse,
        val strategyResponse: FetchStrategyResponse? = null,
        val strategyRequestId: String? = null,
        val timestamp: Long
    )

    /**
     * Save configuration data to cache
     */
    suspend fun save(init: ConfigInitResponse) {
        /**
         * Strategy fields are set to null, so this overload drops any strategy cached by an
         * earlier save.
         */
        val data = CachedData(
            initResponse = init,
            strategyResponse = null,
            strategyRequestId = null,
            timestamp = timeProvider.currentTimeMillis()
        )
        persist(data)
    }

    suspend fun save(init: ConfigInitResponse, strategy: FetchStrategyResponse?, requestId: String?) {
        val data = CachedData(
            initResponse = init,
            strategyResponse = strategy,
            strategyRequestId = requestId,
            timestamp = timeProvider.currentTimeMillis()
        )
        persist(data)
    }

    private suspend fun persist(data: CachedData) {
        try {
            val jsonString = json.encodeToString(data)
            // Overwrites the whole previous entry under the same key.
            localStorage.put(cacheKey, jsonString)
            GarsavanLogger.info(TAG, "Cache saved")
        } catch (e: Exception) {
            GarsavanLogger.warn(TAG, "Failed to save cache: ${e.message}", e)
        }
    }

    /**
     * Get cached configuration data
     */
    suspend fun get(): CachedData? {
        return getCachedData()
    }

    /**
     * Clear cached configuration data
     */
    suspend fun clear() {
        try {
            localStorage.delete(cacheKey)
            GarsavanLogger.info(TAG, "Cleared cached data")
        } catch (e: Exception) {
            GarsavanLogger.warn(TAG, "Failed to clear cache: ${e.message}", e)
        }
    }

    /**
     * Get cached configuration data (internal)
     */
    private suspend fun getCachedData(): CachedData? {
        return try {
            // A missing key yields the empty default, which is treated as no cache.
            val jsonString = localStorage.get(cacheKey, "")
            if (jsonString.isEmpty()) {
                return null
            }

            // The default Json ignores unknown keys, so entries with extra fields still decode.
            val cached = json.decodeFromString<CachedData>(jsonString)
            val age = timeProvider.currentTimeMillis() - cached.timestamp

            // An entry saved three days ago has an age of 259,200,000 and is returned. At exactly
            // seven days it counts as expired, yet it stays in storage.
            if (age < CACHE_EXPIRY_MS) {
                cached
            } else {
                // Integer division rounds down, so an eight-day-old entry logs 192h.
                GarsavanLogger.info(TAG, "Cache expired (age: ${age / 1000 / 60 / 60}h)")
                null
            }
        } catch (e: Exception) {
            GarsavanLogger.warn(TAG, "Failed to read cache: ${e.message}", e)
            null
        }
    }
}
