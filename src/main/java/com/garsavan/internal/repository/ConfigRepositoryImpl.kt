/*
 * Loads the ad configuration at startup and keeps it current for the rest of the session. init()
 * calls the init API once under a deadline. If that fails it falls back to the cached init
 * response, and if there is no cache it forces HOLDOUT. applyInitResponse then stores the holdout
 * flag, outcome, ad units and mediation settings that the read-only properties expose, and a TRIAL
 * start may also seed a cached strategy at once. Later, refreshCache() reuses or refetches the
 * init response, fetches a new strategy, writes the cache and adopts the strategy in memory when
 * the session is TRIAL. Every network call passes through guardedApiCall, which turns offline,
 * failed and thrown results into null.
 */
package com.garsavan.internal.repository

import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.internal.model.Strategy
import com.garsavan.internal.backend.ConfigApiClient
import com.garsavan.internal.backend.RequestPolicy
import com.garsavan.internal.backend.model.AdUnitsRegistered
import com.garsavan.internal.backend.model.ConfigDeviceInfo
import com.garsavan.internal.backend.model.ConfigInitRequest
import com.garsavan.internal.backend.model.ConfigInitResponse
import com.garsavan.internal.backend.model.FetchStrategyRequest
import com.garsavan.internal.backend.model.FetchStrategyResponse
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.backend.model.MediationSettings
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.initialization.InitResponse
import com.garsavan.internal.service.DeviceInfoProvider
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.GarsavanLogger
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

/**
 * isNetworkAvailable, uniqueIdGenerator and remoteDebugLog are lambdas, so each call reads a
 * current value; the default uniqueIdGenerator builds a new generator for every id.
 */
internal class ConfigRepositoryImpl(
    private val configApiClient: ConfigApiClient,
    private val cacheManager: ConfigCache,
    private val mediationType: GarsavanMediationInfo.GarsavanMediationType,
    private val userId: String,
    private val version: String,
    private val unitySdkVersion: String? = null,
    private val timeZone: TimeZone,
    private val locale: Locale,
    private val timeProvider: TimeProvider,
    private val deviceInfoProvider: DeviceInfoProvider,
    private val isNetworkAvailable: () -> Boolean = { true },
    private val uniqueIdGenerator: () -> String = { UniqueIdGenerator().invoke() },
    private val remoteDebugLog: () -> RemoteDebugLog = { RemoteDebugLog.Noop },
) : ConfigRepository {

    companion object {
        private const val TAG = "ConfigRepository"
    }

    // Counter raised by one each time seedStrategy adopts a strategy; observers react to the
    // number changing, for example from 0 to 1 on a warm start and then from 1 to 2 after a
    // refresh.
    private val _strategyUpdates = MutableStateFlow(0)
    override val strategyUpdates: StateFlow<Int> = _strategyUpdates

    // Lets only one refreshCache body run at a time; a second caller returns at once instead of
    // waiting.
    private val refreshInProgress = AtomicBoolean(false)

    // Starts true, so isHoldout reports HOLDOUT until an init response is applied; the
    // forced-holdout path sets it true again.
    private var holdout: Boolean = true
    // Generated on first read, then fixed for the session.
    private val sessionRequestId: String by lazy { uniqueIdGenerator() }
    // Uses the adopted strategy's own request id, else the session id, so callers get an id both
    // before and after a strategy exists.
    override val requestId: String
        get() = strategy?.requestId ?: sessionRequestId

    // Written by seedStrategy from init or a background refresh; @Volatile makes the new reference
    // visible to readers on other threads.
    @Volatile
    override var strategy: Strategy? = null
        private set

    // Memo for dedup — skip the cache save when the init result is unchanged
    @Volatile
    private var lastCachedInit: ConfigInitResponse? = null

    // Cooldown tracking for strategy refresh
    @Volatile
    private var lastStrategyFetchTime: Long? = null

    // One-shot flag: ensure the background cache refresh after a first-init fallback
    // signals only once per session.
    private var rescueCacheSignalled = false

    // Set only from a fresh API response, never from cache. When init fell back to cache it stays
    // null, and the first refresh fetches init again.
    @Volatile
    private var successfulInitResponse: ConfigInitResponse? = null

    // Holdout and mediation settings extracted from the most recent applied init response.
    // Updated by applyInitResponse().
    override var initOutcome: InitOutcome? = null
        private set

    override var mediationSettings: MediationSettings? = null
        private set

    override var registeredAdUnits: AdUnitsRegistered? = null
        private set

    override val isHoldout: Boolean
        get() = holdout

    // didTimeout is set only when the deadline expired, usedCachedData only on the cache path, and
    // isForcedHoldout only when neither the API nor the cache gave a response.
    override suspend fun init(): ConfigInitResult {
        GarsavanLogger.info(TAG, "Initializing...")

        // apiReturned separates the two ways response can be null: the deadline expiring, or
        // fetchInitOnce finishing with null.
        var timedOut = false
        var apiReturned = false

        val response = withTimeoutOrNull(ConfigRepository.FIRST_INIT_TIMEOUT_MS) {
            fetchInitOnce(ConfigApiClient.FAST_POLICY).also { apiReturned = true }
        }
        // Example: on an offline device fetchInitOnce returns null quickly, so apiReturned is true
        // and timedOut stays false. A call still pending at the deadline leaves apiReturned false,
        // so timedOut is true.
        timedOut = response == null && !apiReturned

        if (timedOut) {
            GarsavanLogger.warn(TAG, "Init API timed out after 5000ms")
        }

        if (response == null) {
            GarsavanLogger.warn(TAG, "Init API unavailable, trying cache")
            val cached = cacheManager.get()
            if (cached == null) {
                GarsavanLogger.warn(TAG, "No valid cache, forcing HOLDOUT")
                remoteDebugLog().error("config_init_forced_holdout", "Config Init API failed and no valid cache; forcing HOLDOUT")
                // Nothing is applied on this path, so mediationSettings and registeredAdUnits keep
                // their previous values, which are null on a first init.
                holdout = true
                initOutcome = InitOutcome.FORCE_HOLDOUT
                return ConfigInitResult(
                    initResponse = InitResponse.Holdout(false, null),
                    usedCachedData = false,
                    cacheTimestamp = null,
                    mediationSettings = null,
                    registeredAdUnits = null,
                    isForcedHoldout = true,
                    didTimeout = timedOut
                )
            }
            GarsavanLogger.info(TAG, "Using cached Init response (timestamp: ${cached.timestamp})")
            // Cached data goes through the same apply step with usedCachedData true, which marks
            // the outcome CACHE and leaves successfulInitResponse unset.
            val result = applyInitResponse(cached.initResponse, true, cached.timestamp, timedOut)
            return result.copy(recoveredStrategyFromCache = seedTrialStrategyFromCache(cached))
        }

        // didTimeout is false here because a non-null response means the call finished inside the
        // deadline.
        val result = applyInitResponse(response, false, null, false)
        // Warm start: the fresh init said TRIAL, so adopt a cached TRIAL strategy if one is
        // available, letting show APIs work before the background refresh runs.
        val seeded = if (!response.inHoldout) seedTrialStrategyFromCache(cacheManager.get()) else false
        return result.copy(recoveredStrategyFromCache = seeded)
    }

    /**
     * One init API attempt, with the device-offline check. A null result means "no usable
     * response" only — callers must not infer a timeout from it. Cancellation propagates so a
     * withTimeoutOrNull deadline is still observable as a timeout.
     */
    private suspend fun fetchInitOnce(policy: RequestPolicy): ConfigInitResponse? =
        guardedApiCall("Device offline, skipping Init API call", "Init API error") {
            configApiClient.fetchInit(buildInitRequest(), policy)
        }

    /**
     * Runs a backend call, mapping an offline device, a failed result and any thrown exception
     * to null. Cancellation is rethrown so withTimeoutOrNull deadlines and overall cancellation
     * keep propagating.
     */
    private suspend fun <T> guardedApiCall(
        offlineLog: String,
        warnPrefix: String,
        call: suspend () -> Result<T>,
    ): T? {
        // Checked before the call, so when offline no request is made and null is returned with
        // only an info log.
        if (!isNetworkAvailable()) {
            GarsavanLogger.info(TAG, offlineLog)
            return null
        }
        return try {
            // A failed Result becomes null without a warning; only thrown exceptions are logged
            // with warnPrefix.
            call().getOrNull()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            GarsavanLogger.warn(TAG, "$warnPrefix: ${e.message}")
            null
        }
    }

    private fun buildInitRequest(): ConfigInitRequest {
        return ConfigInitRequest(
            userId = userId,
            deviceInfo = createDeviceInfo(deviceInfoProvider.getCountry() ?: "")
        )
    }

    private fun buildStrategyRequest(requestId: String, countryCode: String): FetchStrategyRequest {
        return FetchStrategyRequest(
            userId = userId,
            requestId = requestId,
            deviceInfo = createDeviceInfo(countryCode)
        )
    }

    // Stores the values in shared state first and then builds the result from them, so the
    // properties and the returned ConfigInitResult agree.
    private suspend fun applyInitResponse(
        initResponse: ConfigInitResponse,
        usedCachedData: Boolean,
        cacheTimestamp: Long?,
        didTimeout: Boolean
    ): ConfigInitResult {
        if (!usedCachedData) {
            this.successfulInitResponse = initResponse
        }
        holdout = initResponse.inHoldout
        initOutcome = if (usedCachedData) InitOutcome.CACHE else InitOutcome.FRESH
        registeredAdUnits = initResponse.adUnitsRegistered
        mediationSettings = extractMediationSettings(initResponse)

        // inHoldout true gives Holdout and false gives Trial; both carry the cache flag and
        // timestamp.
        val sdkInitResponse = if (initResponse.inHoldout) {
            InitResponse.Holdout(usedCachedData, cacheTimestamp)
        } else {
            InitResponse.Trial(usedCachedData, cacheTimestamp)
        }

        return ConfigInitResult(
            initResponse = sdkInitResponse,
            usedCachedData = usedCachedData,
            cacheTimestamp = cacheTimestamp,
            mediationSettings = mediationSettings,
            registeredAdUnits = registeredAdUnits,
            didTimeout = didTimeout
        )
    }

    // With no previous fetch, a refresh is due at once.
    private fun isStrategyRefreshDue(): Boolean {
        val lastFetch = lastStrategyFetchTime ?: return true
        // Two-minute cooldown between refreshes
        return timeProvider.currentTimeMillis() - lastFetch >= ConfigRepository.STRATEGY_REFRESH_COOLDOWN_MS
    }

    override suspend fun refreshCache() {
        // compareAndSet claims the flag atomically, and the outer finally releases it on every
        // exit, including the cooldown return.
        if (!refreshInProgress.compareAndSet(false, true)) {
            GarsavanLogger.debug(TAG, "Cache refresh already in progress, skipping")
            return
        }
        try {
            if (!isStrategyRefreshDue()) {
                GarsavanLogger.debug(TAG, "Cache refresh skipped - within cooldown period")
                return
            }
            try {
                attemptCacheRefresh()
            } finally {
                // Stamped in finally, so a failed or empty attempt also starts the cooldown, and
                // the next try waits for it.
                lastStrategyFetchTime = timeProvider.currentTimeMillis()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            GarsavanLogger.debug(TAG, "Cache refresh failed (non-blocking): ${e.message}")
        } finally {
            refreshInProgress.set(false)
        }
    }

    private suspend fun attemptCacheRefresh() {
        // Captured before any work, so a first init that came from cache or forced holdout is
        // still known after this refresh runs.
        val wasNotFresh = initOutcome != InitOutcome.FRESH
        // Reuse the init response captured at startup if available; otherwise fetch it from the backend
        val initResponse = successfulInitResponse
            ?: fetchInitOnce(ConfigApiClient.BACKGROUND_POLICY)?.also { successfulInitResponse = it }
            ?: return

        // A strategy is fetched unless both the session and the init response are HOLDOUT.
        val wasTrial = !holdout
        val initInHoldout = initResponse.inHoldout
        // A TRIAL session fetches a strategy whatever the init says. A HOLDOUT session fetches one
        // only when the init response is TRIAL; the strategy is then cached but not adopted,
        // because seeding below needs wasTrial.
        val refreshedStrategy = if (!initInHoldout || wasTrial) {
            // Each refresh uses a new request id, which is saved with the strategy and becomes
            // requestId once seeded.
            val refreshRequestId = uniqueIdGenerator()
            // A response without ad units is treated like a failed fetch.
            fetchStrategyOnce(refreshRequestId)
                ?.takeIf { it.hasAdUnits() }
                ?.let { refreshRequestId to it }
        } else null

        when {
            refreshedStrategy != null -> {
                val (refreshRequestId, refreshedResponse) = refreshedStrategy
                // Saves the init response, the strategy and its request id together, so a warm
                // start reads a matching set.
                cacheManager.save(initResponse, refreshedResponse, refreshRequestId)
                lastCachedInit = initResponse
                // Adopt the refreshed strategy in memory when the session runs as TRIAL.
                if (wasTrial) seedStrategy(refreshRequestId, refreshedResponse)
                GarsavanLogger.info(TAG, "Cache refresh: cache is fresh for next session")
            }
            wasTrial -> {
                // The session is TRIAL but the strategy fetch failed — keep the existing cache
                // entry rather than overwriting it with an init-only entry.
                GarsavanLogger.warn(TAG, "Cache refresh: strategy unavailable, leaving cache for retry")
                return
            }
            else -> {
                // Skip the save when this exact init response was already cached.
                if (initResponse === lastCachedInit) return
                // Reached only in a HOLDOUT session when no usable strategy came back. The
                // identity check compares references, so a refetched but equal response is saved
                // again.
                cacheManager.save(initResponse)
                lastCachedInit = initResponse
                GarsavanLogger.info(TAG, "Cache refresh: cache is fresh for next session")
            }
        }

        // Signal recovery after a first-init fallback. One-shot per session.
        if (wasNotFresh && !rescueCacheSignalled) {
            // The wasTrial branch and the early returns skip this, so the signal fires only after
            // a save, and at most once per session.
            rescueCacheSignalled = true
            remoteDebugLog().info(
                "config_init_cache_refreshed",
                "Background config cache refresh succeeded after first-init fallback"
            )
        }
    }

    /**
     * Warm-start: adopts a cached TRIAL response so show APIs work before the network
     * responds. No-op without a cache, with a cached HOLDOUT init, or when the cache entry
     * has no strategy.
     *
     * @return true when a strategy was seeded.
     */
    private fun seedTrialStrategyFromCache(cached: ConfigCache.CachedData?): Boolean {
        if (cached == null) {
            GarsavanLogger.info(TAG, "Warm start skipped: no cache")
            return false
        }
        if (cached.initResponse.inHoldout) {
            GarsavanLogger.info(TAG, "Warm start skipped: cached init is HOLDOUT")
            return false
        }
        val cachedStrategy = cached.strategyResponse
        if (cachedStrategy != null) {
            // A cache entry without a stored request id reuses the session id.
            val cacheRequestId = cached.strategyRequestId ?: sessionRequestId
            seedStrategy(cacheRequestId, cachedStrategy)
            GarsavanLogger.info(TAG, "Warm start: seeded cached TRIAL strategy (requestId=$cacheRequestId)")
            return true
        } else {
            GarsavanLogger.info(TAG, "Warm start skipped: cache has no strategy")
        }
        return false
    }

    /**
     * Adopts a strategy in memory and notifies strategyUpdates observers.
     */
    private fun seedStrategy(requestId: String, response: FetchStrategyResponse) {
        // strategy is assigned before the counter rises, so an observer reacting to the new count
        // reads the new strategy.
        strategy = Strategy.fromResponse(requestId, response)
        _strategyUpdates.update { it + 1 }
    }

    // The country is read again on each strategy fetch; a null country is again sent as an empty
    // string.
    private suspend fun fetchStrategyOnce(requestId: String): FetchStrategyResponse? =
        guardedApiCall("Device offline, skipping Fetch Strategy API call", "Fetch Strategy error") {
            configApiClient.fetchStrategy(buildStrategyRequest(requestId, deviceInfoProvider.getCountry() ?: ""))
        }

    private fun extractMediationSettings(initResponse: ConfigInitResponse): MediationSettings? {
        // The when covers both mediation types. If the response has no section for the active
        // type, the settings are null.
        return when (mediationType) {
            GarsavanMediationInfo.GarsavanMediationType.MAX -> {
                // A blank or null overrideBidFloorKey falls back to a fixed default key; LevelPlay
                // settings carry no such key.
                initResponse.applovin?.let { applovin ->
                    MediationSettings(
                        autoRetryHighCpm = applovin.autoRetryHighCpm,
                        backToBackHighCpm = applovin.backToBackHighCpm,
                        overrideBidFloorKey = applovin.overrideBidFloorKey?.ifBlank { null } ?: "jC7Fp"
                    )
                }
            }
            GarsavanMediationInfo.GarsavanMediationType.LevelPlay -> {
                initResponse.levelplay?.let { levelplay ->
                    MediationSettings(
                        autoRetryHighCpm = levelplay.autoRetryHighCpm,
                        backToBackHighCpm = levelplay.backToBackHighCpm
                    )
                }
            }
        }
    }

    // Used by both init and strategy requests. It sends the timezone as its ID, the locale as a
    // BCP 47 language tag, and the platform as "android".
    private fun createDeviceInfo(countryCode: String): ConfigDeviceInfo {
        return ConfigDeviceInfo(
            timezone = timeZone.id,
            locale = locale.toLanguageTag(),
            garsavanNativeSdk = version,
            garsavanUnitySdk = unitySdkVersion,
            countryCode = countryCode,
            platform = "android"
        )
    }
}
