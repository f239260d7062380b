package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.internal.backend.model.InitOutcome
import kotlinx.coroutines.CoroutineScope

/**
 * Fires the optional `trackSequentialCall` callback for a mediation initialization error with the
 * ad format name, the error message, the current init outcome, the holdout flag and the mediator name.
 */
internal class GarsavanAdsImplCheckAndHandleMediationInitializationErrorClosure(
    private val trackSequentialCall: (suspend (String, String?, InitOutcome?, Boolean, String?) -> Unit)?,
    private val adFormatType: GarsavanAdFormatType,
    private val errorMsg: String,
    private val garsavanAdsImpl: GarsavanAdsImpl,
    private val isHoldout: Boolean,
) : suspend (CoroutineScope) -> Unit {

    /**
     * The scope argument is unused; the closure only needs to run in a coroutine so the suspend
     * callback can be called.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // A null callback makes this a no-op. Init outcome and mediator name are read now, at run
        // time, not when the closure was built.
        trackSequentialCall?.invoke(
            adFormatType.name,
            errorMsg,
            garsavanAdsImpl.configRepository.initOutcome,
            isHoldout,
            garsavanAdsImpl.mediatorName,
        )
    }
}
