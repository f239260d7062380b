package com.garsavan.ads.internal.adapter

import com.garsavan.ads.internal.model.AdUnit

/** Orders ad units by effective bid floor (override if set), descending. */
internal class ContinuousLoadingStrategyCompanionPartitionAdUnitsInlinedSortedByDescendingClosure : Comparator<AdUnit> {
    override fun compare(a: AdUnit, b: AdUnit): Int {
        val aFloor = a.overrideBidFloor ?: a.bidFloor
        val bFloor = b.overrideBidFloor ?: b.bidFloor
        // Arguments are swapped relative to the ascending comparator, so the highest effective
        // floor comes first.
        return bFloor.compareTo(aFloor)
    }
}
