/*
 * Starts adapter initialization for mediated networks from an SDK configuration, as two
 * independent jobs launched in the caller's scope. Each job gathers adapter entries, maps them
 * through the shared adapter mapper, and initializes every mapped entry in its own child
 * coroutine. Companion flags let each job run once per process, whatever the number of instances
 * or calls.
 */
package com.quarilin.ads.mediation.base.initialize

import android.content.Context
import com.yandex.mobile.ads.impl.bz0
import com.yandex.mobile.ads.impl.ep0
import com.yandex.mobile.ads.impl.hu1
import com.yandex.mobile.ads.impl.ik1
import com.yandex.mobile.ads.impl.ny0
import com.yandex.mobile.ads.impl.pk
import com.yandex.mobile.ads.impl.qk
import com.yandex.mobile.ads.impl.qx0
import com.yandex.mobile.ads.impl.rx0
import com.yandex.mobile.ads.impl.zu1
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

class MediationInitializer2(
    private val sdkEnvironmentModule: zu1,
    private val biddingNetworksProvider: pk,
    private val prefetchedMediationNetworkMapper: ik1,
    private val paramsParser: ny0,
    private val adapterMapper: rx0,
    private val mediatedAdapterInitializerProvider: qx0
) {

    /**
     * The three helpers are created fresh, and the private constructor below derives the mapper
     * and initializer provider from the new parser.
     */
    constructor(sdkEnvironmentModule: zu1) : this(sdkEnvironmentModule, pk(), ik1(), ny0())

    // Adapter mapper and initializer provider share the same params parser.
    private constructor(
        sdkEnvironmentModule: zu1,
        biddingNetworksProvider: pk,
        prefetchedMediationNetworkMapper: ik1,
        paramsParser: ny0
    ) : this(
        sdkEnvironmentModule,
        biddingNetworksProvider,
        prefetchedMediationNetworkMapper,
        paramsParser,
        rx0(paramsParser),
        qx0(paramsParser)
    )

    // Each kind of initialization runs at most once per process.
    private companion object {
        // True means not yet started; living in the companion, the flags are shared by every
        // instance.
        val biddingInitPending = AtomicBoolean(true)
        val mediationInitPending = AtomicBoolean(true)
    }

    /**
     * Returns right after launching. If l() returns null, nothing is launched and no flag changes.
     */
    fun initialize(context: Context, sdkConfiguration: hu1, coroutineScope: CoroutineScope) {
        sdkConfiguration.l()?.let { biddingData ->
            if (sdkConfiguration.Z()) {
                // Conditions are checked per call, so a call where Z() is false leaves the bidding
                // flag set for a later call.
                coroutineScope.launch {
                    initializeBiddingNetworks(context, biddingData)
                }
            }
            if (sdkConfiguration.h0()) {
                coroutineScope.launch {
                    initializeMediationNetworks(context, biddingData)
                }
            }
        }
    }

    private suspend fun initializeBiddingNetworks(context: Context, biddingData: qk) {
        // The first caller atomically flips true to false and continues; any concurrent or later
        // caller returns. The flag is cleared before any work, so a failed run is not repeated.
        if (!biddingInitPending.getAndSet(false)) {
            return
        }

        val mediationData = biddingData.d()
        // If d() or e() returns null, the list is empty and no adapter starts; placements holding
        // 2 and 3 networks give 5 entries.
        val biddingNetworks = buildList {
            mediationData?.e()?.forEach { placement ->
                addAll(placement.e())
            }
        }

        // Only two values per network are set; the other five slots stay null.
        val mappedAdapters = biddingNetworks.map { network ->
            bz0(network.d(), network.e(), null, null, null, null, null)
        }
        val adaptersData = adapterMapper.a(mappedAdapters)
        // Waits for every child, and one failing child does not cancel its siblings.
        supervisorScope {
            adaptersData.forEach { adapterData ->
                launch {
                    initializeMediatedAdapter(context, adapterData)
                }
            }
        }
    }

    private suspend fun initializeMediationNetworks(context: Context, biddingData: qk) {
        if (!mediationInitPending.getAndSet(false)) {
            return
        }
        val formats = biddingData.c()
        val imNetworks = buildList {
            formats.forEach { format ->
                addAll(format.f())
            }
        }

        val adaptersData = adapterMapper.a(imNetworks)
        supervisorScope {
            adaptersData.forEach { adapterData ->
                launch {
                    initializeMediatedAdapter(context, adapterData)
                }
            }
        }
    }

    private suspend fun initializeMediatedAdapter(
        context: Context,
        adapterData: bz0
    ) {
        val adapterName = paramsParser.b(adapterData)
        val adapterInitializer = mediatedAdapterInitializerProvider.a(
            context,
            adapterData,
            sdkEnvironmentModule
        )
        // With no initializer the call is skipped and initResult is null, handled by the last
        // branch.
        val initResult = adapterInitializer?.initialize(context, adapterData.i())
        when (initResult) {
            is MediatedAdapterInitializationResult.Success -> {
                ep0.a("$adapterName initialized successfully")
            }

            is MediatedAdapterInitializationResult.Failure -> {
                ep0.b(
                    "$adapterName initialization failed with error code ${initResult.errorCode} " +
                        "and message ${initResult.errorMessage}"
                )
            }

            null -> {
                ep0.b("$adapterName initialization failed because adapter is null")
            }
        }
    }
}
