/*
 * Converts LevelPlay impression data into a ShowEvent.Revenue on the same show flow as the display
 * callbacks. Collectors therefore receive revenue events alongside success and failure events.
 */
package com.garsavan.ads.internal.adapter.levelplay

import com.garsavan.ads.internal.adapter.ShowEvent
import com.unity3d.mediation.impression.LevelPlayImpressionData
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend block that reports impression revenue on the ad's show flow.
 */
internal class LevelPlayInterstitialAdImpressionDataListenerOnImpressionSuccessClosure(
    private val ad: LevelPlayInterstitialAd,
    private val impressionData: LevelPlayImpressionData
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The ad description comes from the impression data rather than a LevelPlayAdInfo. It
        // still takes the ad's request id, load id, format and bid floor as they stand when the
        // block runs.
        ad.showFlow.emit(
            ShowEvent.Revenue(
                garsavanAd = impressionData.toGarsavanAdInternal(
                    ad._requestId,
                    ad._adLoadId,
                    ad.adFormat,
                    ad.overrideBidFloor
                ),
            )
        )
    }
}
