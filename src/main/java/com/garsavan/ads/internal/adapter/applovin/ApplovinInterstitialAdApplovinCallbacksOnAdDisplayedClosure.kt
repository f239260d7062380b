/*
 * Wraps a displayed callback as a suspend function of a CoroutineScope. When invoked, it converts
 * the captured MaxAd using the interstitial's request id, load id and bid floor as they are at
 * that moment, then emits the result on its showFlow.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.applovin.mediation.MaxAd
import com.garsavan.ads.internal.adapter.ShowEvent
import kotlinx.coroutines.CoroutineScope

// Emits a successful show event for the displayed ad.
internal class ApplovinInterstitialAdApplovinCallbacksOnAdDisplayedClosure(
    private val interstitialAd: ApplovinInterstitialAd,
    private val maxAd: MaxAd
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Success carries only the converted ad, while the failure event also carries a converted
        // error.
        interstitialAd.showFlow.emit(
            ShowEvent.Success(
                maxAd.toGarsavanAdInternal(
                    interstitialAd.requestId,
                    interstitialAd.adLoadId,
                    interstitialAd.overrideBidFloor
                )
            )
        )
    }
}
