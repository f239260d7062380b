package com.quarilin.example

import android.content.Context
import android.util.Log
import com.quarilin.ads.mediation.base.initialize.MediatedAdapterInitializationResult
import com.quarilin.ads.mediation.base.initialize.MediationInitializer2
import com.yandex.mobile.ads.impl.bz0
import com.yandex.mobile.ads.impl.ep0
import com.yandex.mobile.ads.impl.hu1
import com.yandex.mobile.ads.impl.qk
import com.yandex.mobile.ads.impl.qx0
import com.yandex.mobile.ads.impl.zu1
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

// A mediation network's adapter, bundled with the app: it initializes when its network data holds an app id.
class ExampleNetworkAdapter : qx0.AdapterInitializer {
    override fun initialize(context: Context, networkData: Map<String, String>): MediatedAdapterInitializationResult {
        // A missing app_id is reported as Failure(1, ...) rather than thrown.
        val appId = networkData["app_id"] ?: return MediatedAdapterInitializationResult.Failure(1, "app_id missing")
        println("  ExampleNetworkAdapter: initialized for app $appId")
        return MediatedAdapterInitializationResult.Success
    }
}

// The ad SDK's part: on each start it hands its configuration (bidding placements' networks, ad formats'
// mediation networks) to MediationInitializer2, which initializes their adapters once per process.
@RunWith(RobolectricTestRunner::class)
class MediationInitializerExample {
    @Test
    fun initializeNetworkAdapters() {
        val context: Context = RuntimeEnvironment.getApplication()
        // Adapters are named by class name, so this string has to match the adapter class above.
        val adapter = ExampleNetworkAdapter::class.java.name
        val configuration = hu1(
            qk(
                qk.MediationData(listOf(qk.Placement(listOf(qk.Network(adapter, mapOf("app_id" to "app-42")))))),
                listOf(
                    qk.Format(
                        listOf(
                            bz0(adapter, emptyMap(), null, null, null, null, null),
                            bz0("com.quarilin.example.NotBundledAdapter", emptyMap(), null, null, null, null, null)
                        )
                    )
                )
            ),
            true,
            true
        )
        // Counts log lines already printed, so each start prints only the lines it added.
        var logged = 0
        // Two starts in one process: with adapters set up once per process, the second start
        // should add no log lines.
        for (start in 1..2) {
            println("SDK start $start:")
            runBlocking { MediationInitializer2(zu1()).initialize(context, configuration, this) }
            val logs = ShadowLog.getLogsForTag(ep0.TAG)
            logs.drop(logged).forEach { println("  log ${if (it.type == Log.INFO) "I" else "W"}: ${it.msg}") }
            // No new lines under the tag means this start initialized nothing.
            if (logs.size == logged) println("  (nothing initialized)")
            logged = logs.size
        }
    }
}
