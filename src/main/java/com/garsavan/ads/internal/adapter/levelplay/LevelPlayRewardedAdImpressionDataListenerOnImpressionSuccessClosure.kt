/*
 * Coroutine body for an impression: the impression data, tagged with the ad's request and load
 * ids, format and bid floor, becomes one Revenue event on the same show flow that carries the
 * rewarded ad's display and reward events.
 */
package com.garsavan.ads.internal.adapter.levelplay

import com.garsavan.ads.internal.adapter.ShowEvent
import com.unity3d.mediation.impression.LevelPlayImpressionData
import kotlinx.coroutines.CoroutineScope

internal class LevelPlayRewardedAdImpressionDataListenerOnImpressionSuccessClosure(
    private val ad: LevelPlayRewardedAd,
    private val impressionData: LevelPlayImpressionData,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ad.showFlow.emit(
            ShowEvent.Revenue(
                impressionData.toGarsavanAdInternal(ad._requestId, ad._adLoadId, ad.adFormat, ad.overrideBidFloor)
            ),
        )
    }
}
