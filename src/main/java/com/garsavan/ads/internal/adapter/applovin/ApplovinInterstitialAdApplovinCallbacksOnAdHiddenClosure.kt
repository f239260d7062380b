/*
 * Wraps a hidden callback as a suspend function of a CoroutineScope. When invoked, it converts the
 * captured MaxAd with the interstitial's current request id, load id and bid floor and emits a
 * Hidden event on the same showFlow.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.applovin.mediation.MaxAd
import com.garsavan.ads.internal.adapter.ShowEvent
import kotlinx.coroutines.CoroutineScope

// Emits a hidden event once the ad is dismissed.
internal class ApplovinInterstitialAdApplovinCallbacksOnAdHiddenClosure(
    private val interstitialAd: ApplovinInterstitialAd,
    private val maxAd: MaxAd
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Built from the same three interstitial fields as the display events, so all of them
        // describe the ad with matching ids.
        interstitialAd.showFlow.emit(
            ShowEvent.Hidden(
                maxAd.toGarsavanAdInternal(
                    interstitialAd.requestId,
                    interstitialAd.adLoadId,
                    interstitialAd.overrideBidFloor
                )
            )
        )
    }
}
