/*
 * Reports each creative id along two independent paths: an event is logged in a coroutine on the
 * injected scope, while the app listener gets a public ad copy posted through a newly created
 * handler, with neither path waiting for the other.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.toGarsavanAd
import com.garsavan.ads.internal.repository.logAdReviewCreativeIdGeneratedEvent
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.util.AndroidHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Bridges AppLovin's ad-review creative id generation into the event emission path
 * ([logAdReviewCreativeIdGeneratedEvent]) and forwards it to the registered [listener]
 * through a handler obtained from [AndroidHandler].
 */
internal class AppLovinAdReviewReporter(
    private val eventRepository: EventRepository,
    private val scope: CoroutineScope,
    private val isHoldout: () -> Boolean,
    private val initOutcome: () -> InitOutcome?,
    private val mediatorCountryCodeProvider: () -> String,
) {
    @Volatile
    var listener: ((String, GarsavanAd) -> Unit)? = null

    fun report(creativeId: String, ad: GarsavanAdInternal) {
        scope.launch {
            // The three supplier lambdas are called inside the coroutine, so the logged values are
            // those current when it runs, not when report was called.
            eventRepository.logAdReviewCreativeIdGeneratedEvent(
                ad.requestId,
                ad.adLoadId,
                ad.adUnitId,
                ad.adFormat,
                ad.networkName,
                creativeId,
                isHoldout(),
                initOutcome(),
                mediatorCountryCodeProvider(),
            )
        }
        val publicAd = ad.toGarsavanAd()
        AndroidHandler.createHandler().post {
            // The listener is read only when the post runs; if it is null then, the callback is
            // dropped.
            listener?.invoke(creativeId, publicAd)
        }
    }
}
