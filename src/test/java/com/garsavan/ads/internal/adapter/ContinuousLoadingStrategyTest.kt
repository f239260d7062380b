package com.garsavan.ads.internal.adapter

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.net.ConnectivityManager
import android.net.IConnectivityManager
import android.net.Network
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.applovin.sdk.AppLovinStandIn
import com.garsavan.SdkTestHost
import com.garsavan.ads.GarsavanAdFormatType.INTER
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.ads.internal.model.AdTypeConfig
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.model.Strategy
import com.garsavan.internal.backend.model.AdUnitsRegistered
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.backend.model.MediationSettings
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.repository.ConfigInitResult
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.service.UniqueIdGenerator
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/**
 * The trial user's continuous loading over the MAX stand-in, on virtual time: the waterfall order and the
 * highest-CPM ad, the fallback election, the cooldown group and the backoff between failed rounds.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ContinuousLoadingStrategyTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh manager, strategy and
     * record of loads.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val looper = shadowOf(Looper.getMainLooper())
    private val scope = TestScope()
    private val config = FakeConfig()
    private val manager = AdInstanceManagerImpl(GarsavanMediationType.MAX, context, UniqueIdGenerator(), {}, config)
    /**
     * The strategy's loops run on the TestScope, so their delays pass only when the test advances
     * virtual time.
     */
    private val strategy = ContinuousLoadingStrategy(scope, manager, config, ConnectivityMonitor(context))
    private val loads = mutableListOf<String>()
    private val cooldownSkips = mutableListOf<String>()

    @Before
    fun setUp() {
        // Clears the fills and state left by an earlier test; any unit without a fill set here
        // loads as "no fill".
        AppLovinStandIn.reset()
        AppLovinSdk.getInstance(context).initialize(AppLovinSdkInitializationConfiguration.builder("key", context).build(), null)
        // Runs MAX's initialization callback, which is posted to the main looper, before any ad is
        // asked for.
        looper.idle()
        // Online from the start, so no round waits on connectivity.
        SdkTestHost.setOnline(context, true)
    }

    @After
    fun tearDown() = scope.cancel()

    private fun start(vararg units: AdUnit, publisherAdUnitId: String? = null) {
        // Units are kept in the order given; the tests show the waterfall orders them by floor,
        // not by this list.
        config.strategy = Strategy("request-1", interstitial = AdTypeConfig(units.toList()))
        strategy.startLoading(
            INTER, publisherAdUnitId,
            { ad, _, _, failure -> loads += "${ad.adUnitId} ${if (failure == null) "filled" else "no fill"}" },
            { adUnitId, _, _ -> cooldownSkips += adUnitId },
        )
        settle()
    }

    /** Runs the loops and the MAX stand-in's callbacks until both are idle at the current virtual time. */
    private fun settle() = repeat(10) {
        scope.runCurrent()
        looper.idle()
    }

    private fun advance(millis: Long) {
        scope.advanceTimeBy(millis)
        settle()
    }

    @Test
    fun waterfallGoesDownTheFloorsAndTheHighestCpmAdIsServed() {
        AppLovinStandIn.setFill("mid", 0.006)
        AppLovinStandIn.setFill("low", 0.004)
        AppLovinStandIn.setFill("fallback", 0.001)
        // By floor the waterfall is high (10.0), mid (5.0), low (2.0): high has no fill, mid fills
        // and low is never tried. The flagged fallback loads on its own.
        start(AdUnit("low", bidFloor = 2.0), AdUnit("fallback", bidFloor = 0.5, isFallback = true), AdUnit("high", bidFloor = 10.0), AdUnit("mid", bidFloor = 5.0))
        // The fallback's load can fall anywhere in the sequence, so it is checked apart.
        assertEquals(listOf("high no fill", "mid filled"), loads.filter { !it.startsWith("fallback") })
        assertEquals("fallback filled", loads.single { it.startsWith("fallback") })
        assertEquals("mid", strategy.getLoadedAd(INTER)?.adUnitId)
        val ready = manager.interstitialInstances.values.filter { it.isReady }
        assertEquals(listOf("fallback", "mid"), ready.map { it.adUnitId }.sorted())
        // Ranked by revenue: mid's 0.006 beats the fallback's 0.001.
        assertEquals("mid", manager.findHighestCpmAd(INTER, ready)?.adUnitId)
    }

    @Test
    fun lowestFloorIsTheFallbackAndServesWhenTheWaterfallFails() {
        AppLovinStandIn.setFill("cheap", 0.0008)
        // Neither unit is flagged, so the lowest floor, cheap at 1.0, becomes the fallback.
        start(AdUnit("dear", bidFloor = 9.0), AdUnit("cheap", bidFloor = 1.0))
        // "dear" fails twice, in the first round and the retry after a 0 ms backoff; sorted
        // because the fallback's load interleaves.
        assertEquals(listOf("cheap filled", "dear no fill", "dear no fill"), loads.sorted())
        assertEquals("cheap", strategy.getLoadedAd(INTER)?.adUnitId)
        assertEquals(true, manager.interstitialInstances.getValue("cheap").isFallback)
    }

    @Test
    fun withoutStrategyUnitsThePublishersAdUnitLoads() {
        AppLovinStandIn.setFill("pub-inter", 0.002)
        start(publisherAdUnitId = "pub-inter")
        assertEquals(listOf("pub-inter filled"), loads)
        assertEquals("pub-inter", strategy.getLoadedAd(INTER)?.adUnitId)
    }

    @Test
    fun cooldownGroupIsSkippedUntilItsCooldownEnds() {
        AppLovinStandIn.setFill("fallback", 0.001)
        start(AdUnit("fallback", bidFloor = 0.5, isFallback = true), AdUnit("grouped", bidFloor = 8.0, inCooldownGroup = true))
        // The first round tries the grouped unit; the immediate retry finds the group cooling down and skips it.
        assertEquals(listOf("grouped no fill"), loads.filter { it.startsWith("grouped") })
        assertEquals(listOf("grouped"), cooldownSkips)
        // At 2 s the next round runs; the group is still cooling down, so it is skipped again and
        // not loaded.
        advance(2_000)
        assertEquals(listOf("grouped", "grouped"), cooldownSkips)
        assertEquals(1, loads.count { it.startsWith("grouped") })
    }

    @Test
    fun failedRoundsBackOffExponentially() {
        AppLovinStandIn.setFill("fallback", 0.001)
        start(AdUnit("fallback", bidFloor = 0.5, isFallback = true), AdUnit("high", bidFloor = 8.0))
        val rounds = { loads.count { it == "high no fill" } }
        assertEquals(2, rounds()) // at once, then again after a 0 ms backoff
        // One millisecond short of the 2 s backoff, so no third round yet.
        advance(1_999)
        assertEquals(2, rounds())
        advance(1)
        assertEquals(3, rounds()) // 2 s
        // Each backoff doubles: 0, 2 s, 4 s, then 8 s.
        advance(4_000)
        assertEquals(4, rounds()) // 4 s later
        // Set before the 8 s round so that round fills.
        AppLovinStandIn.setFill("high", 0.01)
        advance(8_000)
        assertEquals("high filled", loads.last())
        assertEquals("high", strategy.getLoadedAd(INTER)?.adUnitId)
    }

    @Test
    fun adWithoutRevenueRanksByItsBidFloor() {
        AppLovinStandIn.setFill("mid", 0.006)
        AppLovinStandIn.setFill("fallback", 0.001)
        start(AdUnit("fallback", bidFloor = 0.5, isFallback = true), AdUnit("mid", bidFloor = 5.0))
        val mid = manager.interstitialInstances.getValue("mid")
        val fallback = manager.interstitialInstances.getValue("fallback")
        // Its floor of 5.0 CPM is 0.005 per impression: above the fallback's 0.001, below mid's 0.006.
        val noRevenue = object : FullscreenAd by mid {
            override val revenue: Double? = null
        }
        // Ranked by its 0.005 floor, it beats the fallback's 0.001.
        assertEquals(noRevenue, manager.findHighestCpmAd(INTER, listOf(fallback, noRevenue)))
        // Mid's revenue of 0.006 beats the 0.005 floor of the same unit.
        assertEquals(mid, manager.findHighestCpmAd(INTER, listOf(noRevenue, mid)))
    }

    @Test
    fun destroyedInterstitialDestroysItsMaxAd() {
        AppLovinStandIn.setFill("mid", 0.006)
        start(AdUnit("mid", bidFloor = 5.0))
        val mid = manager.interstitialInstances.getValue("mid")
        assertTrue(mid.isReady)
        // Destroying must release the MAX ad, so the instance stops reporting ready.
        mid.destroy()
        assertFalse(mid.isReady)
    }

    @Test
    fun offlineMonitorWithoutItsCallbackDoesNotWaitForever() {
        // A service whose every call returns null, used only so a ConnectivityManager can be
        // constructed.
        val service = IConnectivityManager::class.java.let {
            Proxy.newProxyInstance(it.classLoader, arrayOf(it)) { _, _, _ -> null } as IConnectivityManager
        }
        val refusing = object : ConnectivityManager(context, service) {
            // Registration throws, so the monitor never gets a network callback.
            override fun registerDefaultNetworkCallback(networkCallback: NetworkCallback) =
                throw RuntimeException("Too many NetworkRequests filed")

            // No active network, so the monitor starts out offline.
            override fun getActiveNetwork(): Network? = null
        }
        val monitor = ConnectivityMonitor(object : ContextWrapper(context) {
            override fun getSystemService(name: String): Any? =
                if (name == Context.CONNECTIVITY_SERVICE) refusing else super.getSystemService(name)
        })
        val waiting = scope.launch { monitor.awaitConnected() }
        scope.runCurrent()
        // With no callback to wake it, awaitConnected must return rather than suspend forever.
        assertTrue(waiting.isCompleted)
    }

    /**
     * Serves whatever strategy start() sets; init() errors, so any call to it fails the test.
     */
    private class FakeConfig : ConfigRepository {
        override var strategy: Strategy? = null
        /**
         * Never emitted to, so the strategy is only what start() sets.
         */
        override val strategyUpdates = MutableStateFlow(0)
        override val mediationSettings: MediationSettings? = null
        override val registeredAdUnits: AdUnitsRegistered? = null
        override val requestId: String? = "request-1"
        override val isHoldout = false
        override val initOutcome: InitOutcome? = InitOutcome.FRESH
        override suspend fun init(): ConfigInitResult = error("not called")
        override suspend fun refreshCache() = Unit
    }
}
