package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.internal.backend.model.InitOutcome
import kotlinx.coroutines.CoroutineScope

/**
 * Fires the optional `trackAdShowFailed` callback for a mediation initialization error with the
 * ad format name, the error message, the current init outcome and the holdout flag.
 */
internal class GarsavanAdsImplTrackAdShowFailedClosure(
    private val trackAdShowFailed: (suspend (String, String?, InitOutcome?, Boolean) -> Unit)?,
    private val adFormatType: GarsavanAdFormatType,
    private val errorMsg: String,
    private val garsavanAdsImpl: GarsavanAdsImpl,
    private val isHoldout: Boolean,
) : suspend (CoroutineScope) -> Unit {

    /**
     * The scope argument is unused. Unlike the sequential-call variant, no mediator name is passed
     * here.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // A null callback makes this a no-op; the init outcome is read when the closure runs.
        trackAdShowFailed?.invoke(
            adFormatType.name,
            errorMsg,
            garsavanAdsImpl.configRepository.initOutcome,
            isHoldout,
        )
    }
}
