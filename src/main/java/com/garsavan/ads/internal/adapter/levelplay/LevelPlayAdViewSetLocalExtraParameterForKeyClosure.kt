/*
 * Implements the local-extra-parameter setter for LevelPlay ad views as a suspend closure that
 * only logs a warning, since LevelPlay does not support it.
 */
package com.garsavan.ads.internal.adapter.levelplay

import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope

internal class LevelPlayAdViewSetLocalExtraParameterForKeyClosure : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        GarsavanLogger.warn("LevelPlayAdView", "setLocalExtraParameterForKey is not supported on LevelPlay")
    }
}
