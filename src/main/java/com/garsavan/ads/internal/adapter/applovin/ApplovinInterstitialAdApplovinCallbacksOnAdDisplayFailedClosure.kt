/*
 * Wraps a display-failure callback as a suspend function of a CoroutineScope. The MaxAd and
 * MaxError are captured when it is built, but the interstitial's request id, load id and bid floor
 * are read only when it is invoked, and both are then emitted on the interstitial's showFlow.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.garsavan.ads.internal.adapter.ShowEvent
import kotlinx.coroutines.CoroutineScope

// Emits a failed show event carrying the converted error.
internal class ApplovinInterstitialAdApplovinCallbacksOnAdDisplayFailedClosure(
    private val interstitialAd: ApplovinInterstitialAd,
    private val maxAd: MaxAd,
    private val error: MaxError
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The error is converted using the interstitial's ad unit id rather than anything taken
        // from the MaxAd.
        interstitialAd.showFlow.emit(
            ShowEvent.Failed(
                maxAd.toGarsavanAdInternal(
                    interstitialAd.requestId,
                    interstitialAd.adLoadId,
                    interstitialAd.overrideBidFloor
                ),
                error.toGarsavanAdError(interstitialAd.adUnitId)
            )
        )
    }
}
