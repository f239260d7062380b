package com.garsavan.ads.internal.adapter.levelplay

import com.garsavan.ads.internal.adapter.ShowEvent
import com.unity3d.mediation.impression.LevelPlayImpressionData
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend block that reports impression revenue on the ad's show flow; impression data may be
 * null.
 */
internal class LevelPlayInterstitialAdImpressionDataListenerOnImpressionSuccessClosure1x1(
    private val ad: LevelPlayInterstitialAd,
    private val impressionData: LevelPlayImpressionData?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The nullable impression data goes straight to toGarsavanAdInternal, so null handling rests
        // there.
        ad.showFlow.emit(
            ShowEvent.Revenue(
                ad = impressionData.toGarsavanAdInternal(
                    ad._requestId,
                    ad._adLoadId,
                    ad.adFormat,
                    ad.overrideBidFloor
                ),
            )
        )
    }
}
