/*
 * Starts the LevelPlay mediation SDK and publishes whether that succeeded as a read-only state
 * flow. initializeSdk returns at once when the flow is already true. Otherwise it builds an init
 * request from the key and user id and suspends until the SDK listener reports success or failure,
 * turning each into a Result. Failures and a missing SDK are logged locally and also sent to the
 * remote debug log supplier.
 */
package com.garsavan.ads.internal.adapter.levelplay

import android.content.Context
import com.garsavan.ads.internal.adapter.MediationInitializer
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.util.GarsavanLogger
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayConfiguration
import com.unity3d.mediation.LevelPlayInitError
import com.unity3d.mediation.LevelPlayInitListener
import com.unity3d.mediation.LevelPlayInitRequest
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * LevelPlay SDK initializer.
 *
 * LevelPlay SDK is initialized with `LevelPlay.init(context, LevelPlayInitRequest, listener)`
 * where the "key" is the LevelPlay App Key for your app.
 */
internal class LevelPlayInitializer(
    private val context: Context,
    private val deviceCountryProvider: () -> String,
    private val remoteDebugLog: () -> RemoteDebugLog = { RemoteDebugLog.Noop },
) : MediationInitializer {

    companion object {
        private const val TAG = "LevelPlayInitializer"
    }

    // Starts false and becomes true only in onInitSuccess, so a failed attempt leaves later calls
    // free to retry.
    private val _initializationState = MutableStateFlow(false)
    override val initializationState: StateFlow<Boolean> by lazy { _initializationState.asStateFlow() }

    /**
     * Country code set through [updateCountryCode].
     */
    @Volatile
    private var adCountryCode: String? = null

    /**
     * Falls back to the device country when no country code has been set.
     */
    override val countryCode: String
        get() = (adCountryCode ?: deviceCountryProvider()).uppercase()

    // Blank values are ignored, so a stored code can only be replaced by another non-blank one;
    // for example "de" followed by "" keeps "de", and countryCode then returns "DE".
    override fun updateCountryCode(country: String) {
        if (country.isNotBlank() && country != adCountryCode) {
            adCountryCode = country
        }
    }

    override suspend fun initializeSdk(key: String, userId: String): Result<Unit> {
        if (_initializationState.value) {
            GarsavanLogger.info(TAG, "LevelPlay SDK already initialized, returning")
            return Result.success(Unit)
        }

        return try {
            GarsavanLogger.info(TAG, "Initializing LevelPlay SDK")

            val initRequest = LevelPlayInitRequest.Builder(key)
                .withUserId(userId)
                .build()

            // Suspends until one listener callback resumes it, and the isActive checks stop a
            // cancelled continuation from being resumed.
            suspendCancellableCoroutine { continuation ->
                LevelPlay.init(context, initRequest, object : LevelPlayInitListener {
                    override fun onInitSuccess(configuration: LevelPlayConfiguration) {
                        _initializationState.value = true
                        GarsavanLogger.info(TAG, "LevelPlay SDK initialized successfully")
                        if (continuation.isActive) {
                            continuation.resume(Result.success(Unit))
                        }
                    }

                    override fun onInitFailed(error: LevelPlayInitError) {
                        GarsavanLogger.error(TAG, "LevelPlay SDK initialization failed: ${error.errorMessage}")
                        remoteDebugLog().error(
                            "mediation_init_failed",
                            "LevelPlay SDK initialization failed",
                            data = mapOf("mediator" to "LevelPlay", "reason" to error.errorMessage),
                        )

                        // Keeps the flow false, so the next initializeSdk call tries again instead
                        // of returning early.
                        _initializationState.value = false
                        if (continuation.isActive) {
                            continuation.resume(Result.failure(Exception(error.errorMessage)))
                        }
                    }
                })
            }
        } catch (e: NoClassDefFoundError) {
            // NoClassDefFoundError is an Error rather than an Exception, and it is raised here
            // when the LevelPlay classes are missing at runtime. It becomes a failed Result
            // instead of propagating.
            GarsavanLogger.error(
                TAG,
                "LevelPlay SDK classes not found. Add the LevelPlay dependency to your project.",
                e
            )
            remoteDebugLog().error(
                "mediation_sdk_not_found",
                "LevelPlay SDK classes not found on classpath",
                data = mapOf("mediator" to "LevelPlay", "reason" to (e.message ?: "")),
            )
            // When e.message is null, string interpolation writes "null" into this text, while the
            // remote log above records an empty reason.
            Result.failure(Exception("LevelPlay SDK not available: ${e.message}"))
        }
    }
}
