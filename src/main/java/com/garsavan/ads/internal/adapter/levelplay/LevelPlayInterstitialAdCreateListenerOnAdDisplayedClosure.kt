/*
 * Reports a successful interstitial display by emitting a ShowEvent.Success on the ad's show flow.
 * The event carries only the ad description built from the captured LevelPlay info and the ad's
 * identifiers.
 */
package com.garsavan.ads.internal.adapter.levelplay

import com.garsavan.ads.internal.adapter.ShowEvent
import com.unity3d.mediation.LevelPlayAdInfo
import kotlinx.coroutines.CoroutineScope

internal class LevelPlayInterstitialAdCreateListenerOnAdDisplayedClosure(
    private val ad: LevelPlayInterstitialAd,
    private val info: LevelPlayAdInfo
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        ad.showFlow.emit(
            ShowEvent.Success(
                garsavanAd = info.toGarsavanAdInternal(ad._requestId, ad._adLoadId, ad.adFormat, ad.overrideBidFloor),
            )
        )
    }
}
