package com.garsavan.ads.internal.adapter

import com.garsavan.ads.internal.model.AdUnit

/** Orders ad units by effective bid floor (override if set), ascending. */
internal class ContinuousLoadingStrategyCompanionElectFallbackInlinedSortedByClosure : Comparator<AdUnit> {
    override fun compare(a: AdUnit, b: AdUnit): Int {
        // An override takes precedence over the base floor, so a unit with override 0.5 and floor
        // 2.0 sorts as 0.5.
        val aFloor = a.overrideBidFloor ?: a.bidFloor
        val bFloor = b.overrideBidFloor ?: b.bidFloor
        return aFloor.compareTo(bFloor)
    }
}
