/*
 * Reports a failed LevelPlay interstitial display by emitting a ShowEvent.Failed on the ad's show
 * flow. The event pairs an ad description with an error built from the captured LevelPlay error.
 */
package com.garsavan.ads.internal.adapter.levelplay

import com.garsavan.ads.internal.adapter.ShowEvent
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import kotlinx.coroutines.CoroutineScope

internal class LevelPlayInterstitialAdCreateListenerOnAdDisplayFailedClosure(
    private val ad: LevelPlayInterstitialAd,
    private val info: LevelPlayAdInfo,
    private val error: LevelPlayAdError
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The error conversion is keyed by the ad's unit id. The request and load ids are read
        // from the ad when this block runs, not when it was built.
        ad.showFlow.emit(
            ShowEvent.Failed(
                garsavanAd = info.toGarsavanAdInternal(ad._requestId, ad._adLoadId, ad.adFormat, ad.overrideBidFloor),
                error = error.toGarsavanAdError(ad.adUnitId)
            )
        )
    }
}
