/*
 * Implements the extra-parameter setter for LevelPlay ad views as a suspend closure that only logs
 * a warning, since LevelPlay does not support it.
 */
package com.garsavan.ads.internal.adapter.levelplay

import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope

internal class LevelPlayAdViewSetExtraParameterForKeyClosure : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        GarsavanLogger.warn("LevelPlayAdView", "setExtraParameterForKey is not supported on LevelPlay")
    }
}
