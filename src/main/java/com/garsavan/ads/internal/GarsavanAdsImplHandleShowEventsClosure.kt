package com.garsavan.ads.internal

import android.os.Handler
import com.garsavan.ads.CallbackDelivery
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.toGarsavanAd
import com.garsavan.ads.internal.adapter.ServedAdSnapshot
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Collects the [ShowEvent]s of a shown ad, tracks them and forwards them to
 * the [GarsavanAdsShowCallback] through [handler].
 *
 * Reward callbacks are gated on `adFormatType` so non-REWARD formats never
 * invoke `onAdRewarded` from a Reward event.
 */
internal class GarsavanAdsImplHandleShowEventsClosure(
    private val handler: Handler,
    private val adsImpl: GarsavanAdsImpl,
    private val callback: GarsavanAdsShowCallback,
    private val adFormatType: GarsavanAdFormatType,
    private val isHoldout: Boolean,
    private val servedAd: ServedAdSnapshot?,
) : FlowCollector<ShowEvent> {

        /**
         * Every app callback is posted through handler, so the emitting thread never runs app
         * code, except NATIVE_THREAD revenue delivery.
         */
        override suspend fun emit(event: ShowEvent) {
            // Events are handled one at a time in emission order; each branch only launches or
            // posts, except NATIVE_THREAD revenue, which calls into the app right here.
            when (event) {
                is ShowEvent.Success -> handler.post { callback.onAdShowSuccess(event.garsavanAd.toGarsavanAd()) }

                is ShowEvent.Clicked -> {
                    // Read once, so the click tracking and the posted callback use the same ad
                    // object.
                    val ad = event.garsavanAd
                    // Click tracking runs on the SDK scope so a slow track never delays the
                    // emitting flow or the onAdClicked post.
                    adsImpl.scope.launch(block = GarsavanAdsImplLogAdClickedEventClosure(adsImpl, ad, isHoldout))
                    // Nothing orders this post against the click tracking launched above.
                    handler.post { callback.onAdClicked(ad.toGarsavanAd()) }
                }

                is ShowEvent.Revenue -> {
                    // Revenue tracking is launched before the callback, so it is recorded even if
                    // the app handler throws.
                    adsImpl.scope.launch(
                        block = GarsavanAdsImplLogEstimatedAdRevenueEventClosure(event, adsImpl, adFormatType, servedAd, isHoldout),
                    )
                    // The delivery mode is read per event, so a change to
                    // GarsavanAds.revenueCallbackDelivery takes effect on the next Revenue event.
                    when (GarsavanAds.revenueCallbackDelivery) {
                        // An exception from the app here is thrown on the handler's thread and
                        // never reaches this collector.
                        CallbackDelivery.MAIN_THREAD -> handler.post {
                            callback.onAdRevenuePaid(event.garsavanAd.toGarsavanAd())
                        }
                        CallbackDelivery.NATIVE_THREAD -> {
                            // Delivered on the calling thread; an exception thrown
                            // by the app handler is logged instead of propagated.
                            try {
                                // Runs inside emit, so a slow app handler holds up the emitter and
                                // every later event.
                                callback.onAdRevenuePaid(event.garsavanAd.toGarsavanAd())
                            } catch (t: Throwable) {
                                // Catching Throwable keeps even an Error from the app handler out
                                // of the flow.
                                GarsavanLogger.error(
                                    "GarsavanAds",
                                    "onAdRevenuePaid handler threw during " +
                                        "NATIVE_THREAD delivery: ${t.message}",
                                    t,
                                )
                            }
                        }
                    }
                }

                is ShowEvent.Reward -> {
                    // Reward events are only forwarded for REWARD ads.
                    if (adFormatType == GarsavanAdFormatType.REWARD) {
                        // For any other format the Reward event is dropped with nothing logged.
                        handler.post {
                            callback.onAdRewarded(event.garsavanAd.toGarsavanAd())
                        }
                    }
                }

                is ShowEvent.Hidden -> {
                    val ad = event.garsavanAd
                    // Launched on adsImpl.scope, not as a child of this collector, so the cancel
                    // at the end of this branch does not stop the hidden tracking.
                    adsImpl.scope.launch(block = GarsavanAdsImplLogAdHiddenEventClosure(adsImpl, ad, isHoldout))
                    // The ad is marked consumed before any callback is posted, so the app can
                    // request a new ad from onAdHidden.
                    adsImpl.notifyAdConsumed(adFormatType, ad)
                    // A swapped interstitial also reports a reward when hidden.
                    if (adsImpl.isSwappedInterstitial(adFormatType, ad)) {
                        // Posted before onAdHidden on the same handler, so the app always sees the
                        // reward before the hide.
                        handler.post { callback.onAdRewarded(ad.toGarsavanAd()) }
                    }
                    handler.post { callback.onAdHidden(ad.toGarsavanAd()) }
                    // Hidden is terminal: cancelling the collecting coroutine stops collection,
                    // and later events for this ad are never delivered.
                    currentCoroutineContext().cancel()
                }

                is ShowEvent.Failed -> {
                    val ad = event.garsavanAd
                    // Like the hidden tracking, this job is not a child of the collector and
                    // survives the cancel below.
                    adsImpl.scope.launch(
                        block = GarsavanAdsImplLogAdShowFailedEventClosure(adsImpl, ad, adFormatType, isHoldout, event),
                    )
                    // A failed show consumes the ad too, so the same ad cannot be shown again
                    // after a failure.
                    adsImpl.notifyAdConsumed(adFormatType, ad)
                    // In holdout mode the original error is passed through; otherwise
                    // a copy without its ad unit id is delivered.
                    handler.post {
                        callback.onAdShowFailed(
                            ad.toGarsavanAd(),
                            if (isHoldout) event.error else event.error.copy(adUnitId = null),
                        )
                    }
                    // Failed is terminal like Hidden; no further events reach the callback after
                    // onAdShowFailed.
                    currentCoroutineContext().cancel()
                }
            }
        }
    }
