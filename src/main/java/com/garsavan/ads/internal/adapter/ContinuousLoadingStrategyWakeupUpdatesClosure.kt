package com.garsavan.ads.internal.adapter

/**
 * Adds the two update counters together.
 */
internal class ContinuousLoadingStrategyWakeupUpdatesClosure : suspend (Int, Int) -> Int {
    override suspend fun invoke(first: Int, second: Int): Int {
        // Int addition wraps on overflow, so very large counts can come back negative.
        return first + second
    }
}
