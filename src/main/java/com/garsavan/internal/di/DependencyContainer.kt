package com.garsavan.internal.di

import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import com.applovin.sdk.AppLovinSdk
import com.garsavan.GarsavanAnalytics
import com.garsavan.GarsavanInitConfig
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdsInternal
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.internal.ConsentSnapshotProvider
import com.garsavan.ads.internal.GarsavanAdsImpl
import com.garsavan.ads.internal.PrivacySettings
import com.garsavan.ads.internal.adapter.AdInstanceManagerImpl
import com.garsavan.ads.internal.adapter.ContinuousLoadingStrategy
import com.garsavan.ads.internal.adapter.FullscreenAdapter
import com.garsavan.ads.internal.adapter.FullscreenAdapterImpl
import com.garsavan.ads.internal.adapter.MediationInitializer
import com.garsavan.ads.internal.adapter.applovin.AppLovinAdReviewReporter
import com.garsavan.ads.internal.adapter.applovin.ApplovinFunctions
import com.garsavan.ads.internal.adapter.applovin.ApplovinInitializer
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayInitializer
import com.garsavan.ads.internal.service.FullscreenAdLoader
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.internal.AnalyticsImpl
import com.garsavan.internal.ApplicationLifecycleObserver
import com.garsavan.internal.backend.ConfigApiClient
import com.garsavan.internal.backend.EventsApiClient
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.debug.AxiomDebugLogClient
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.debug.RemoteDebugLogImpl
import com.garsavan.internal.debug.UserSampler
import com.garsavan.internal.initialization.ProdOrDevEnvironment
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.repository.ConfigCache
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.repository.ConfigRepositoryImpl
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.service.CachedGaidProvider
import com.garsavan.internal.service.DefaultGaidProvider
import com.garsavan.internal.service.DeviceInfoProvider
import com.garsavan.internal.service.SessionManager
import com.garsavan.internal.service.SystemTimeProvider
import com.garsavan.internal.service.TestUserChecker
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.storage.InMemoryLocalStorage
import com.garsavan.internal.storage.LocalStorage
import com.garsavan.internal.storage.LocalStorageImpl
import com.garsavan.internal.util.GarsavanLogger
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * Dependency injection container for the Garsavan SDK.
 *
 * Dependencies are grouped by lifecycle:
 * - **Analytics core** (eager in [init]): [sdkScope], [eventRepository], [eventsApiClient], etc.
 * - **Ads components** (eager in [initializeAdsComponents], only when [init] gets `mediationInfo`).
 *   A standalone-analytics partner
 *   that later adds ads triggers this path on its second [init] call via the upgrade branch.
 *
 */
internal object DependencyContainer {
    private const val TAG = "DependencyContainer"

    /**
     * Percentage of users sampled for remote debug logging.
     * Can be forced on a device via `adb shell setprop debug.garsavan.remote_log_force true`
     * (checked at init).
     */
    private val REMOTE_DEBUG_SAMPLE_PERCENT: Int = 1
    private const val PROPERTY_REMOTE_DEBUG_LOG_FORCE: String = "debug.garsavan.remote_log_force"

    // App-scoped coroutine scope for background work (session start/end, retries)
    // Uses SupervisorJob so individual child failures don't cancel the scope
    val sdkScope: CoroutineScope = CoroutineScope(DispatcherProvider().io + SupervisorJob())
    // Dedicated scope for ads operations (SDK init, loads, mediator shows), separate from sdkScope.
    val adsScope: CoroutineScope = CoroutineScope(DispatcherProvider().io + SupervisorJob())
    // Provides current time in epoch millis (used for session tracking, event timestamps)
    val timeProvider: TimeProvider by lazy { SystemTimeProvider() }
    // Tracks app foreground/background transitions for session lifecycle
    val applicationLifecycleObserver: ApplicationLifecycleObserver by lazy {
        ApplicationLifecycleObserver(
            scope = sdkScope,
            lifecycle = ProcessLifecycleOwner.get().lifecycle,
        )
    }
    val testUserChecker: TestUserChecker by lazy { TestUserChecker() }
    // Application context, set on the first init
    lateinit var context: Context
        private set
    // Config received during the first init
    private var storedConfig: GarsavanInitConfig? = null
    val internalUserId: String? get() = storedConfig?.internalUserId
    private var unitySdkVersion: String? = null
    // Endpoint resolved from the app id during init
    lateinit var baseEndpoint: String
        private set
    // Device info and GAID, created during init
    lateinit var deviceInfoProvider: DeviceInfoProvider
        private set
    // Persistent key-value storage backed by DataStore, with an in-memory fallback
    lateinit var storage: LocalStorage
        private set

    lateinit var sessionManager: SessionManager
        private set
    lateinit var connectivityMonitor: ConnectivityMonitor
        private set

    lateinit var eventsApiClient: EventsApiClient
        private set

    lateinit var eventRepository: EventRepository
        private set

    val uniqueIdGenerator: UniqueIdGenerator by lazy { UniqueIdGenerator() }

    lateinit var interstitialAdLoader: FullscreenAdLoader
        private set
    lateinit var rewardedAdLoader: FullscreenAdLoader
        private set
    lateinit var garsavanAds: GarsavanAdsInternal
    lateinit var applovinFunctions: GarsavanApplovinFunctions
    val applovinInitializer: ApplovinInitializer by lazy {
        // The context is passed as a lambda because this lazy may be created before init assigns
        // the lateinit context. It is read only when invoked.
        ApplovinInitializer(applovinSdkProvider, { context })
    }
    lateinit var analytics: GarsavanAnalytics
    lateinit var fullscreenAdapter: FullscreenAdapter
        private set
    lateinit var mediationInitializer: MediationInitializer
        private set

    /**
     * Reads the lateinit context on every call, so invoking it before init throws
     * UninitializedPropertyAccessException.
     */
    private val applovinSdkProvider: () -> AppLovinSdk = { AppLovinSdk.getInstance(context) }

    lateinit var configRepository: ConfigRepository
        private set
    lateinit var configApiClient: ConfigApiClient
        private set
    var mediationType: GarsavanMediationInfo.GarsavanMediationType? = null
        private set
    val privacySettings: PrivacySettings by lazy { PrivacySettings() }
    // Foreground-activity provider for SDK-initiated ad impression beacons.
    // Defaults to the auto-registered ActivityLifecycleCallbacks below when null.
    var currentActivityProvider: (() -> android.app.Activity?)? = null
    // Most-recently-resumed Activity tracked via ActivityLifecycleCallbacks (registered in init()).
    private var trackedActivityRef: WeakReference<android.app.Activity>? = null

    private val foregroundActivityTracker: android.app.Application.ActivityLifecycleCallbacks =
        object : android.app.Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: android.app.Activity, savedInstanceState: android.os.Bundle?) = Unit

            override fun onActivityStarted(activity: android.app.Activity) = Unit

            override fun onActivityResumed(activity: android.app.Activity) {
                // Weak reference so the container, which lives for the process, never keeps a
                // finished Activity alive.
                trackedActivityRef = WeakReference(activity)
            }

            override fun onActivityPaused(activity: android.app.Activity) {
                // Clears only when the paused activity is the one tracked, so a late pause of an
                // older activity cannot wipe a newer resumed one.
                if (trackedActivityRef?.get() === activity) trackedActivityRef = null
            }

            override fun onActivityStopped(activity: android.app.Activity) = Unit

            override fun onActivitySaveInstanceState(activity: android.app.Activity, outState: android.os.Bundle) = Unit

            override fun onActivityDestroyed(activity: android.app.Activity) = Unit
        }
    // Init guards — controlled by @Synchronized init()
    private var isInitialized = false
    private var isAdsInitialized = false

    var remoteDebugLog: RemoteDebugLog = RemoteDebugLog.Noop
        private set

    private fun createRemoteDebugLog(
        appId: String,
        userId: String,
    ): RemoteDebugLog =
        try {
            // Sampling is keyed on userId, so the same user gets the same decision on every
            // launch. The exact rule depends on UserSampler.
            val sampled = UserSampler.isSampled(userId, REMOTE_DEBUG_SAMPLE_PERCENT)
            // The force property is only consulted for users outside the sample
            val forced =
                !sampled &&
                    java.lang.Boolean.parseBoolean(
                        com.garsavan.internal.util.AndroidHandler.getAndroidSystemProperty(
                            PROPERTY_REMOTE_DEBUG_LOG_FORCE,
                        ),
                    )
            if (forced) {
                GarsavanLogger.warn(TAG, "remoteDebugLog forced via $PROPERTY_REMOTE_DEBUG_LOG_FORCE")
            }
            if (sampled || forced) {
                val env = ProdOrDevEnvironment.resolve(appId)
                RemoteDebugLogImpl(
                    scope = sdkScope,
                    client =
                        AxiomDebugLogClient(
                            baseUrl = env.debugLogUrl,
                            dataset = env.axiomDataset,
                            token = env.axiomToken,
                        ),
                    eventRepository = eventRepository,
                    appId = appId,
                    userId = userId,
                    sdkVersion = "2.5.1",
                    isHoldoutProvider = {
                        if (::configRepository.isInitialized) configRepository.isHoldout else null
                    },
                    timeProvider = { timeProvider.currentTimeMillis() },
                )
            } else {
                RemoteDebugLog.Noop
            }
        } catch (e: Exception) {
            GarsavanLogger.warn(TAG, "remoteDebugLog init failed; using Noop", e)
            RemoteDebugLog.Noop
        }

    // Eagerly initializes core analytics dependencies (session, device, repository, analytics).
    // Accepts an optional mediationInfo to also initialize ads components.
    // - init(context, config, null) → analytics-only (partners who only need analytics)
    // - init(context, config, mediationInfo) → ads + analytics eagerly on background scope
    // Idempotent: guarded by isInitialized and isAdsInitialized flags.
    @Synchronized
    @Throws(UnsupportedEncodingException::class)
    fun init(
        context: Context,
        config: GarsavanInitConfig,
        mediationInfo: GarsavanMediationInfo?,
        // Unity SDK version, passed when the SDK is used from Unity
        unitySdkVersion: String? = null,
    ) {
        // Idempotency decision is made under @Synchronized so racing callers can't both pass `if(!isInitialized)`
        if (isInitialized) {
            // A second init never replaces the first config. The stored config keeps driving
            // endpoints, user id and API key, and a differing config is only logged.
            if (storedConfig != config) {
                GarsavanLogger.error(
                    TAG,
                    "init called with a different GarsavanInitConfig than the original; keeping the original config",
                )
            }
            // Already initialized — if ads weren't included before but are now requested, init ads
            val config = storedConfig
            // Upgrade path: analytics-only first, then a later call with mediationInfo builds the
            // ads components once. A third call with mediationInfo does nothing because
            // isAdsInitialized is already true.
            if (mediationInfo != null && !isAdsInitialized && config != null) {
                GarsavanLogger.info(TAG, "Upgrading from analytics-only to full mode with ads")
                initializeAdsComponents(config, mediationInfo)
                isAdsInitialized = true
            }
            return
        }
        storedConfig = config
        this.unitySdkVersion = unitySdkVersion
        // Log the SDK version
        GarsavanLogger.info(
            TAG,
            unitySdkVersion?.let { "Garsavan SDK: native v2.5.1, unity v$it" }
                ?: "Garsavan SDK: v2.5.1",
        )
        // Only the application context is stored, so the long-lived singleton holds no Activity.
        this.context = context.applicationContext
        baseEndpoint = ProdOrDevEnvironment.resolve(config.appId).provide(config.appId)

        // Register foreground-activity tracking; unregistering first keeps the callbacks
        // from being added twice.
        try {
            val application = context.applicationContext as? android.app.Application
            if (application != null) {
                // The callbacks object is a single fixed instance, so removing it first keeps
                // repeated registration from double-tracking.
                application.unregisterActivityLifecycleCallbacks(foregroundActivityTracker)
                application.registerActivityLifecycleCallbacks(foregroundActivityTracker)
                // Seed with the current Activity if init() happens from a host Activity.
                if (context is android.app.Activity) {
                    // Resume for this Activity may already have fired before registration, so it
                    // is seeded by hand.
                    trackedActivityRef = WeakReference(context)
                }
                if (currentActivityProvider == null) {
                    // A caller-supplied provider set before init is kept; the tracked-activity
                    // fallback is installed only when none exists.
                    currentActivityProvider = { trackedActivityRef?.get() }
                }
            }
        } catch (e: Throwable) {
            GarsavanLogger.warn(TAG, "Failed to register ActivityLifecycleCallbacks: ${e.message}", e)
        }

        // Initialize connectivity monitoring (before session for network state)
        connectivityMonitor = ConnectivityMonitor(this.context)

        // Initialize session manager with persistent storage (fallback: in-memory so SDK stays alive)
        storage =
            try {
                // Built with the caller's context as passed, while other components get the
                // application context.
                LocalStorageImpl(context)
            } catch (e: Exception) {
                GarsavanLogger.error(TAG, "DataStore init failed, falling back to in-memory storage", e)
                InMemoryLocalStorage()
            }
        sessionManager =
            try {
                SessionManager(storage, timeProvider)
            } catch (e: Exception) {
                GarsavanLogger.error(TAG, "SessionManager init failed, falling back to defaults", e)
                // Second fallback: if SessionManager fails even on a working storage, it is
                // rebuilt on fresh in-memory storage. Session state is then not persisted and
                // differs from what eventsApiClient stores.
                SessionManager(InMemoryLocalStorage(), timeProvider)
            }

        eventsApiClient =
            EventsApiClient(
                scope = sdkScope,
                apiKey = config.apiKey,
                baseEndpoint = baseEndpoint,
                timeProvider = timeProvider,
                applicationLifecycleObserver = applicationLifecycleObserver,
                localStorage = storage,
                connectivityMonitor = connectivityMonitor,
                appId = config.appId,
                sdkVersion = "2.5.1",
                userId = config.internalUserId,
                remoteDebugLog = { remoteDebugLog },
            )

        // Must be created before eventRepository and configRepository, which both read from it.
        deviceInfoProvider =
            DeviceInfoProvider(
                context,
                sessionManager, // Must use same instance as EventRepository to share session state
                CachedGaidProvider(DefaultGaidProvider(context), sdkScope),
                unitySdkVersion,
            )

        eventRepository =
            EventRepository(
                eventsApiClient = eventsApiClient,
                appId = config.appId,
                timeProvider = timeProvider,
                userId = config.internalUserId,
                version = "2.5.1",
                attributesProvider = deviceInfoProvider,
                uniqueIdGenerator = uniqueIdGenerator,
            )

        // Built after eventRepository because RemoteDebugLogImpl receives it. Clients created
        // earlier read remoteDebugLog through a provider lambda, so they see this instance rather
        // than the Noop captured at construction time.
        remoteDebugLog = createRemoteDebugLog(config.appId, config.internalUserId)

        analytics = AnalyticsImpl(sdkScope, eventRepository)

        // Standalone analytics mode — no ad SDK init, no ad components
        if (mediationInfo == null) {
            // isInitialized is set only at the end of a successful path. If an exception escapes
            // earlier, a later init call runs the full setup again.
            isInitialized = true
            return
        }

        // Always eagerly initialize ads components when init is called
        initializeAdsComponents(config, mediationInfo)
        isAdsInitialized = true
        // Both flags are set only after initializeAdsComponents returns. If it throws, a retry
        // re-enters the first-init branch.
        isInitialized = true
    }

    /**
     * Initializes all ad-related components. Called from init() — always eager.
     * Background work of the ad components runs on [adsScope].
     */
    private fun initializeAdsComponents(
        config: GarsavanInitConfig,
        mediationInfo: GarsavanMediationInfo,
    ) {
        // Recorded before any component is built, so it reflects the mediator even if a later
        // constructor throws.
        mediationType = mediationInfo.mediationType
        val mediatorName = mediationInfo.mediationType.mediatorName

        // Create the config repository
        configApiClient =
            ConfigApiClient(
                apiKey = config.apiKey,
                appId = config.appId,
                baseEndpoint = baseEndpoint,
                remoteDebugLog = { remoteDebugLog },
            )
        val configCache =
            ConfigCache(
                localStorage = storage,
                timeProvider = timeProvider,
                userId = config.internalUserId,
            )
        configRepository =
            ConfigRepositoryImpl(
                configApiClient = configApiClient,
                cacheManager = configCache,
                mediationType = mediationInfo.mediationType,
                userId = config.internalUserId,
                version = "2.5.1",
                unitySdkVersion = unitySdkVersion,
                timeZone = TimeZone.getDefault(),
                locale = Locale.getDefault(),
                timeProvider = timeProvider,
                deviceInfoProvider = deviceInfoProvider,
                isNetworkAvailable = { connectivityMonitor.isOnline() },
                uniqueIdGenerator = { uniqueIdGenerator() },
                remoteDebugLog = { remoteDebugLog },
            )
        val adReviewReporter =
            AppLovinAdReviewReporter(
                eventRepository = eventRepository,
                scope = adsScope,
                isHoldout = { configRepository.isHoldout },
                initOutcome = { configRepository.initOutcome },
                mediatorCountryCodeProvider = { mediationInitializer.countryCode },
            )

        // Always available - partners can cast if needed
        applovinFunctions =
            ApplovinFunctions(
                context,
                applovinSdkProvider,
                mediationInfo,
                activityProvider = { currentActivityProvider?.invoke() },
                reviewReporter = adReviewReporter,
            )
        val snapshotProvider = ConsentSnapshotProvider(mediationInfo.mediationType, context, privacySettings)
        // One snapshot function is shared by the instance manager, both loaders and GarsavanAdsImpl,
        // so all of them read consent the same way.
        val consentSnapshotProvider = snapshotProvider::snapshot

        // Choose initializers based on mediation type
        mediationInitializer =
            when (mediationInfo.mediationType) {
                // MAX reuses the shared lazy applovinInitializer instead of building a new one
                // each time.
                GarsavanMediationInfo.GarsavanMediationType.MAX -> {
                    applovinInitializer
                }
                GarsavanMediationInfo.GarsavanMediationType.LevelPlay -> {
                    LevelPlayInitializer(
                        context = context,
                        deviceCountryProvider = {
                            deviceInfoProvider.getCountry() ?: ""
                        },
                        remoteDebugLog = { remoteDebugLog },
                    )
                }
            }

        val adInstanceManager =
            AdInstanceManagerImpl(
                mediationInfo.mediationType,
                context = context,
                uniqueIdGenerator = uniqueIdGenerator,
                onCountryReceived = { mediationInitializer.updateCountryCode(it) },
                configRepository = configRepository,
                reviewReporter = adReviewReporter,
                consentSnapshotProvider = consentSnapshotProvider,
                remoteDebugLog = { remoteDebugLog },
            )

        val loadingStrategy =
            ContinuousLoadingStrategy(
                scope = adsScope,
                adInstanceManager = adInstanceManager,
                configRepository = configRepository,
                connectivityMonitor = connectivityMonitor,
            )

        // The adapter and both loaders share one adInstanceManager and loading strategy, so
        // interstitial and rewarded loads run through the same instances.
        fullscreenAdapter =
            FullscreenAdapterImpl(
                adsScope,
                configRepository,
                adInstanceManager,
                loadingStrategy,
            )

        // The interstitial and rewarded loaders differ only in format type and share every other
        // dependency.
        interstitialAdLoader =
            FullscreenAdLoader(
                adsScope,
                eventRepository,
                fullscreenAdapter,
                GarsavanAdFormatType.INTER,
                mediatorCountryCodeProvider = { mediationInitializer.countryCode },
                mediatorName = mediatorName,
                configRepository = configRepository,
                consentSnapshotProvider = consentSnapshotProvider,
            )
        rewardedAdLoader =
            FullscreenAdLoader(
                adsScope,
                eventRepository,
                fullscreenAdapter,
                GarsavanAdFormatType.REWARD,
                mediatorCountryCodeProvider = { mediationInitializer.countryCode },
                mediatorName = mediatorName,
                configRepository = configRepository,
                consentSnapshotProvider = consentSnapshotProvider,
            )

        garsavanAds =
            GarsavanAdsImpl(
                // Application context
                context = context,
                max = applovinFunctions,
                scope = adsScope,
                eventRepository = eventRepository,
                mediationInitializer = mediationInitializer,
                fullscreenAdapter = fullscreenAdapter,
                interstitialAdLoader = interstitialAdLoader,
                rewardedAdLoader = rewardedAdLoader,
                uniqueIdGenerator = uniqueIdGenerator,
                configRepository = configRepository,
                mediationInfo = mediationInfo,
                reviewReporter = adReviewReporter,
                consentSnapshotProvider = consentSnapshotProvider,
            )
    }
}
