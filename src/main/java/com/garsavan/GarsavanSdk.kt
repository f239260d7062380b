package com.garsavan

import android.content.Context
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanAdsInternal
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.mediation.GarsavanCmpFlowSettings
import com.garsavan.internal.backend.model.InitSettingsPayload
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.repository.ConfigInitResult
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger
import java.io.UnsupportedEncodingException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * GarsavanSdk is a public facing object representing the garsavan android sdk.
 */
object GarsavanSdk {
    private const val TAG = "GarsavanSdk"

    /**
     * Read and written only inside the synchronized initialize, so the active-job check and the
     * new launch cannot interleave.
     */
    private var initJob: Job? = null

    /**
     * Volatile because it is written from the init coroutine and read from whichever thread calls
     * initialize.
     */
    @Volatile
    internal var smartFloors: GarsavanSmartFloors? = null

    /**
     * Returns the current analytics entry point of the Garsavan SDK.
     * Throws an error if Garsavan is not initialized.
     */
    @JvmStatic
    val analytics: GarsavanAnalytics
        get() {
            // The backing getter throws UninitializedPropertyAccessException before
            // initialization; it is rewrapped so callers get a clear message naming the required
            // call.
            return try {
                _analytics
            } catch (e: UninitializedPropertyAccessException) {
                throw IllegalStateException(
                    "`GarsavanSdk.Analytics` cannot be accessed before initialization. Please call `GarsavanSdk.initialize()` first.",
                    e
                )
            }
        }

    /**
     * Returns the current ads entry point of the Garsavan SDK.
     * Throws an error if Garsavan is not initialized.
     */
    @JvmStatic
    val ads: GarsavanAds
        get() {
            // Same translation as analytics; ads also need a prior initialize call with
            // mediationInfo for full setup.
            return try {
                _ads
            } catch (e: UninitializedPropertyAccessException) {
                throw IllegalStateException(
                    "`GarsavanSdk.Ads` cannot be accessed before initialization. Please call `GarsavanSdk.initialize()` first with a valid `GarsavanMediationInfo`.",
                    e
                )
            }
        }

    /**
     * The internal ads entry point (with extra methods).
     */
    private val _ads: GarsavanAdsInternal
        get() = DependencyContainer.garsavanAds

    /**
     * Returns the current analytics entry point of the Garsavan SDK.
     * Throws an error if Garsavan is not initialized.
     */
    private val _analytics: GarsavanAnalytics
        get() = DependencyContainer.analytics

    /**
     * Initializes the Garsavan SDK without CMP flow settings.
     *
     * @throws IllegalArgumentException if the ApiKey is empty or if AppId is empty
     */
    @Throws(UnsupportedEncodingException::class)
    @JvmStatic
    @Synchronized
    fun initialize(
        context: Context,
        initConfig: GarsavanInitConfig,
        mediationInfo: GarsavanMediationInfo?,
        callback: GarsavanInitCallback?,
    ) {
        // Delegates with no CMP settings, which the shared path treats the same as a non-MAX
        // setup.
        initialize(context, initConfig, mediationInfo, callback, null, null)
    }

    /**
     * Initializes the Garsavan SDK with the provided configuration.
     *
     * This method sets up the SDK components including network communication,
     * authentication, and user group assignment. It performs validation of the
     * provided configuration parameters and handles the initialization process
     * asynchronously for network-based operations.
     *
     * @param context Application context
     * @param initConfig Garsavan configuration containing:
     *        - ApiKey: Your Garsavan api Key
     *        - AppId: Your Garsavan appId Key
     * @param mediationInfo Mediation info; when null, the SDK is initialized in analytics-only mode
     * @param callback Receives the initialization response
     * @param cmpFlowSettings Optional CMP flow settings configured at the ad-unit level.
     *                        Only supported when GarsavanMediationType is set to `MAX` in [mediationInfo].
     * @param onCmpFlowComplete Callback invoked with the MAX CMP flow completion status.
     *                          Only supported when GarsavanMediationType is set to `MAX` in [mediationInfo].
     *
     * @throws IllegalArgumentException if the ApiKey is empty or if AppId is empty
     */
    @Throws(UnsupportedEncodingException::class)
    @JvmStatic
    @Synchronized
    fun initialize(
        context: Context,
        initConfig: GarsavanInitConfig,
        mediationInfo: GarsavanMediationInfo?,
        callback: GarsavanInitCallback?,
        cmpFlowSettings: GarsavanCmpFlowSettings?,
        onCmpFlowComplete: ((String?) -> Unit)?,
    ) {
        // Passes a null Unity SDK version, which is the value used for direct Android callers.
        initialize(context, initConfig, mediationInfo, callback, cmpFlowSettings, onCmpFlowComplete, null)
    }

    @Synchronized
    @Throws(UnsupportedEncodingException::class)
    internal fun initialize(
        context: Context,
        initConfig: GarsavanInitConfig,
        mediationInfo: GarsavanMediationInfo?,
        callback: GarsavanInitCallback?,
        cmpFlowSettings: GarsavanCmpFlowSettings? = null,
        onCmpFlowComplete: ((String?) -> Unit)? = null,
        unitySdkVersion: String? = null,
    ) {
        // 1. VALIDATE PARAMETER
        checkInitParameters(initConfig.apiKey, initConfig.appId)

        // Any failure here is logged and rethrown, so a broken container stops initialization
        // before any callback is invoked or a job is started.
        try {
            // 2. SETUP LOGIC & ANALYTICS
            DependencyContainer.init(context, initConfig, mediationInfo, unitySdkVersion)
        } catch (e: Throwable) {
            GarsavanLogger.error(
                TAG,
                "DependencyContainer.init failed: ${e::class.simpleName}: ${e.message}",
                e,
                forceLogging = true,
            )
            throw e
        }

        // Resolve final user ID: the stored user ID takes priority over initConfig;
        // fall back to initConfig only when none is available.
        val resolvedInternalUserId =
            DependencyContainer.internalUserId ?: initConfig.internalUserId

        // Reset CMP flow settings; they are only applied for MAX mediation.
        DependencyContainer.applovinInitializer.cmpFlowSettings = null
        DependencyContainer.applovinInitializer.onCmpFlowComplete = null
        // Settings are applied only for MAX; for any other mediation type, or null mediationInfo,
        // the values passed in are ignored.
        if (mediationInfo?.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            DependencyContainer
                .applovinInitializer
                .cmpFlowSettings = cmpFlowSettings
            DependencyContainer
                .applovinInitializer
                .onCmpFlowComplete = onCmpFlowComplete
        }

        // If mediationInfo is null, we do not initialize ads.
        // We simply return an InitResponse without smart floors.
        if (mediationInfo == null) {
            GarsavanLogger.info(
                TAG,
                "SDK initialized in analytics-only mode (no mediationInfo provided)",
            )
            callback?.onInit(GarsavanInitResponse(null, resolvedInternalUserId))
            return
        }

        // Check if initialization is already in progress
        initJob?.let { job ->
            if (job.isActive) {
                GarsavanLogger.info(TAG, "SDK initialization already in progress")
                return
            }
        }

        // Check if smartFloors is already set (already initialized)
        smartFloors?.let { existingFloors ->
            GarsavanLogger.info(TAG, "SDK already initialized")
            val initResponse =
                GarsavanInitResponse(existingFloors, resolvedInternalUserId)
            callback?.onInit(initResponse)
            return
        }

        // Created on the calling thread so callbacks are posted back there rather than run on the
        // coroutine's thread.
        val handler = AndroidHandler.createHandler()
        val initStartTime = DependencyContainer.timeProvider.currentTimeMillis()
        // Launched on the SDK scope so the caller returns at once; any earlier active job makes a
        // repeated call a no-op until this one finishes.
        initJob =
            DependencyContainer.sdkScope.launch {
                try {
                    // 1. PERFORM CONFIG INITIALIZATION
                    val configInitResult =
                        initialize(initConfig, DependencyContainer.configRepository)
                    val coreInitializationEndTime = DependencyContainer.timeProvider.currentTimeMillis()
                    // Covers only the config fetch; the total duration measured after the ads job
                    // completes also includes ads initialization.
                    val coreInitializationLatencyMs = coreInitializationEndTime - initStartTime

                    // 2. READ USER GROUP
                    val initResponse = configInitResult.initResponse
                    val userGroup = initResponse.userGroup
                    val isForcedHoldout = configInitResult.isForcedHoldout

                    // 3. CREATE SMART FLOORS INSTANCE AND INITIALIZE ADS
                    val floors = GarsavanSmartFloors(userGroup, isForcedHoldout)
                    // Published before the ads submodule starts, so anything reading smartFloors
                    // during ads init already sees the floors.
                    smartFloors = floors

                    val sdkInitializeStatus =
                        GarsavanInitResponse(
                            floors,
                            resolvedInternalUserId,
                        )

                    // 4. INITIALIZE ADS SUBMODULE
                    val initJobInstance: Job =
                        _ads.init(Result.success(configInitResult), resolvedInternalUserId)

                    // 5. WAIT FOR ADS INITIALIZATION TO COMPLETE
                    initJobInstance.join()
                    val initEndTime = DependencyContainer.timeProvider.currentTimeMillis()
                    val duration = initEndTime - initStartTime
                    GarsavanLogger.info(
                        TAG,
                        "SDK initialization completed in ${duration}ms",
                    )

                    handler.post {
                        callback?.onInit(sdkInitializeStatus)
                    }

                    // Emit event asynchronously (fire-and-forget) - don't block
                    DependencyContainer.sdkScope.launch {
                        emitSdkInitializeCompletedEvent(configInitResult, duration, coreInitializationLatencyMs)
                    }
                } catch (e: Exception) {
                    GarsavanLogger.error(
                        TAG,
                        "Unexpected error during initialization: ${e.message}",
                        e,
                    )

                    // Log failure event
                    DependencyContainer.eventRepository.logSdkInitializeFailedEvent(
                        e.message ?: "Unexpected error",
                    )
                    DependencyContainer.remoteDebugLog.error(
                        "sdk_initialize_unexpected_error",
                        "Unexpected error during SDK initialization",
                        throwable = e,
                    )

                    // Fall back to forced holdout floors
                    val floors =
                        GarsavanSmartFloors(GarsavanUserGroup.HOLDOUT, isForcedHoldout = true)
                    // Stored so later initialize calls return these holdout floors rather than
                    // retrying the config fetch.
                    smartFloors = floors
                    val initResponse = GarsavanInitResponse(floors, resolvedInternalUserId)
                    handler.post {
                        callback?.onInit(initResponse)
                    }
                }
            }
    }

    /**
     * Emits SDK initialization completed event.
     * @param initializationLatencyMs Total SDK initialization duration in milliseconds
     * @param garsavanInitializationLatencyMs Duration in milliseconds for Garsavan initialization
     */
    private suspend fun emitSdkInitializeCompletedEvent(
        configInitResult: ConfigInitResult,
        initializationLatencyMs: Long,
        garsavanInitializationLatencyMs: Long,
    ) {
        val initResponse = configInitResult.initResponse
        val mediationSettings =
            configInitResult.mediationSettings

        // Null when the config carries no mediation settings, so the event is logged without init
        // settings.
        val initSettingsPayload =
            mediationSettings?.let { settings ->
                val registeredAdUnits =
                    configInitResult.registeredAdUnits

                // Each ad format maps to its registered count, e.g. two interstitial units give
                // "interstitial" to 2; without registered units the map is empty.
                val registeredItemsMap =
                    if (registeredAdUnits != null) {
                        mapOf(
                            "interstitial" to registeredAdUnits.interstitial.size,
                            "rewarded" to registeredAdUnits.rewarded.size,
                            "banner" to registeredAdUnits.banner.size,
                            "mrec" to registeredAdUnits.mrec.size,
                            "appOpen" to registeredAdUnits.appOpen.size,
                        )
                    } else {
                        emptyMap()
                    }

                InitSettingsPayload(
                    autoRetryHighCpm = settings.autoRetryHighCpm,
                    backToBackHighCpm = settings.backToBackHighCpm,
                    adUnitsRegistered = registeredItemsMap,
                )
            }
        DependencyContainer
            .eventRepository
            .logSdkInitializeCompletedEvent(
                isHoldout = initResponse.userGroup == GarsavanUserGroup.HOLDOUT,
                initOutcome = configInitResult.outcome,
                didTimeout = configInitResult.didTimeout,
                settings = initSettingsPayload,
                storedDataTimestamp = if (configInitResult.usedCachedData) configInitResult.cacheTimestamp else null,
                initializationLatencyMs = initializationLatencyMs,
                garsavanInitializationLatencyMs = garsavanInitializationLatencyMs,
            )
    }

    /**
     * Initializes the SDK by performing network initialization and authentication.
     *
     * It executes:
     * 1. [ConfigRepository.init] Performs authentication and retrieves initialization
     *    data including user group assignments
     */
    private suspend fun initialize(
        initConfig: GarsavanInitConfig,
        configRepository: ConfigRepository,
    ): ConfigInitResult {
        // Launched independently on the SDK scope, so it runs alongside the config fetch and is
        // not awaited here.
        DependencyContainer.sdkScope.launch(block = GarsavanSdkInitializeLogAttemptClosure())
        // First, ensure we have valid credentials
        val configInitResult = configRepository.init()
        GarsavanLogger.info(
            TAG,
            """SDK initialized with:
  - API Key: ${initConfig.apiKey.take(
                4,
            )}${"*".repeat((initConfig.apiKey.length - 8).coerceAtLeast(0))}${initConfig.apiKey.takeLast(4)}
  - App ID: ${initConfig.appId}
  - Base Endpoint: ${DependencyContainer.baseEndpoint}
  - User Group: ${configInitResult.initResponse.userGroup}
  - Init Outcome: ${configInitResult.outcome}
  - Recovered From Cache: ${configInitResult.recoveredStrategyFromCache}""",
        )
        return configInitResult
    }

    /**
     * Validates the initialization parameters.
     *
     * @throws IllegalArgumentException if ApiKey is empty
     * @throws IllegalArgumentException if AppId is empty
     */
    private fun checkInitParameters(
        apiKey: String,
        appId: String,
    ) {
        // Only empty strings are rejected; whitespace-only values pass. The check runs before the
        // container is touched, so invalid input changes no state.
        if (apiKey.isEmpty()) {
            GarsavanLogger.error(TAG, "Initialization failed: ApiKey is empty")
            throw IllegalArgumentException("ApiKey must be set before initializing")
        }
        if (appId.isEmpty()) {
            GarsavanLogger.error(TAG, "Initialization failed: AppId is empty")
            throw IllegalArgumentException("AppId must be set before initializing")
        }
    }
}
