package com.garsavan

import android.content.Context
import android.provider.Settings
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.GarsavanLogger
import java.security.MessageDigest
import java.util.UUID

data class GarsavanInitConfig(
    val apiKey: String,
    val appId: String,
    private val userId: String?, // from client
) {
    /**
     * A test user ID always wins. A null or empty client ID falls back to a generated ID. Being
     * lazy, the lookup, the generation and the log run once per instance, on first access.
     */
    val internalUserId: String by lazy {
        (DependencyContainer.testUserChecker.testUserId ?: if (userId.isNullOrEmpty()) {
            GarsavanLogger.warn(TAG, "Consumer supplied userId is empty. Creating our own stable unique ID")
            generateStableUniqueUserId(appId, DependencyContainer.uniqueIdGenerator, DependencyContainer.context)
        } else {
            userId
        }).also { GarsavanLogger.info(TAG, "SDK initializing with userId: $it") }
    }

    companion object {
        private const val TAG = "GarsavanInitConfig"

        /**
         * Generates a stable, unique user ID based on the Android ID and appId.
         *
         * This function uses the device's Android ID if available. If the Android ID cannot be
         * retrieved or is unavailable, it falls back to using a provided `uniqueIdGenerator`
         * function to create a unique ID.
         *
         * The determined Android ID or generated unique ID is combined with the provided `appId`
         * using a "|" separator. A SHA-256 hash of this combined string is then calculated.
         * Finally, a UUID is created from this hash, ensuring a consistent UUID format for the
         * resulting user ID.
         *
         * @param appId The application ID associated with the user.
         * @param uniqueIdGenerator A function to generate a unique ID to use as fallback if Android ID is not available.
         * @param context The application context.
         * @return A `String` representing the stable user ID
         */
        private fun generateStableUniqueUserId(
            appId: String,
            uniqueIdGenerator: UniqueIdGenerator,
            context: Context
        ): String {
            val deviceId = try {
                val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                // A blank Android ID is treated like a failure, so the fallback generator is used
                // instead.
                if (androidId.isNullOrBlank()) {
                    throw Exception("Android resolver didn't provide Android ID")
                }
                androidId
            } catch (e: Exception) {
                GarsavanLogger.warn(TAG, "Error getting Android ID", e)
                uniqueIdGenerator()
            }

            // For example, "abc" and appId "app1" give "abc|app1". Including appId makes the same
            // device yield a different ID for each app.
            val stableString = listOf(deviceId, appId).joinToString(separator = "|")
            val digest = MessageDigest.getInstance("SHA-256").digest(stableString.toByteArray())
            // nameUUIDFromBytes hashes the digest again with MD5 and marks it as a version 3 UUID.
            // The same input therefore always gives the same 36-character ID.
            return UUID.nameUUIDFromBytes(digest).toString()
        }
    }
}
