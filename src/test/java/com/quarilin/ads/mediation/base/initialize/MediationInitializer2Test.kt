package com.quarilin.ads.mediation.base.initialize

import android.content.Context
import com.yandex.mobile.ads.impl.bz0
import com.yandex.mobile.ads.impl.ep0
import com.yandex.mobile.ads.impl.hu1
import com.yandex.mobile.ads.impl.qk
import com.yandex.mobile.ads.impl.qx0
import com.yandex.mobile.ads.impl.zu1
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

// A network adapter that initializes when its network data holds an app id; it notes each call's app id.
class AppIdAdapter : qx0.AdapterInitializer {
    /**
     * Succeeds only when an app_id is present. Without one it fails with code 3. The value, or
     * "none", is noted either way.
     */
    override fun initialize(context: Context, networkData: Map<String, String>): MediatedAdapterInitializationResult {
        calls += networkData["app_id"] ?: "none"
        return if (networkData.containsKey("app_id")) MediatedAdapterInitializationResult.Success
        else MediatedAdapterInitializationResult.Failure(3, "no app id")
    }

    companion object {
        /**
         * Shared by every instance of the adapter and cleared before each test.
         */
        val calls: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    }
}

@RunWith(RobolectricTestRunner::class)
class MediationInitializer2Test {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val adapter = AppIdAdapter::class.java.name

    /**
     * The network in qk.MediationData has no data and runs when biddingInit is set, noted as
     * "none". The bz0 entries run when mediationInit is set: one with app_id "mediation" and one
     * naming a class that does not exist.
     */
    private fun configuration(biddingInit: Boolean, mediationInit: Boolean) = hu1(
        qk(
            qk.MediationData(listOf(qk.Placement(listOf(qk.Network(adapter, emptyMap()))))),
            listOf(
                qk.Format(
                    listOf(
                        bz0(adapter, mapOf("app_id" to "mediation"), null, null, null, null, null),
                        bz0("com.example.MissingAdapter", emptyMap(), null, null, null, null, null)
                    )
                )
            )
        ),
        biddingInit,
        mediationInit
    )

    /**
     * runBlocking returns only after the coroutines launched in its scope end, so every adapter
     * has run by then.
     */
    private fun initialize(configuration: hu1) = runBlocking {
        MediationInitializer2(zu1()).initialize(context, configuration, this)
    }

    @Before
    fun newProcess() {
        // Each test starts as a fresh process would: both once-per-process flags pending again.
        for (name in listOf("biddingInitPending", "mediationInitPending")) {
            // The flags are static fields reached by reflection by name. Renaming them breaks this
            // reset.
            val field = MediationInitializer2::class.java.getDeclaredField(name)
            field.isAccessible = true
            (field.get(null) as AtomicBoolean).set(true)
        }
        AppIdAdapter.calls.clear()
    }

    @Test
    fun initializesBiddingAndMediationAdaptersAndLogsEachResult() {
        initialize(configuration(biddingInit = true, mediationInit = true))

        // Compared as sets, so the order in which the two kinds run is not asserted.
        assertEquals(setOf("none", "mediation"), AppIdAdapter.calls.toSet())
        assertEquals(
            setOf(
                "AppIdAdapter initialization failed with error code 3 and message no app id",
                "AppIdAdapter initialized successfully",
                "MissingAdapter initialization failed because adapter is null"
            ),
            ShadowLog.getLogsForTag(ep0.TAG).map { it.msg }.toSet()
        )
    }

    @Test
    fun eachKindInitializesOncePerProcessAndOnlyWhenEnabled() {
        initialize(configuration(biddingInit = false, mediationInit = true))
        assertEquals(listOf("mediation"), AppIdAdapter.calls)

        // A disabled kind left its flag pending; the one already run does not run again.
        initialize(configuration(biddingInit = true, mediationInit = true))
        initialize(configuration(biddingInit = true, mediationInit = true))
        // The second call runs bidding once, noted as "none". The third adds nothing for either
        // kind.
        assertEquals(listOf("mediation", "none"), AppIdAdapter.calls)
    }
}
