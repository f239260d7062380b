/*
 * Wraps a repository tracking call as a four-argument suspend function value, so code expecting
 * such a lambda can report ad shows that failed because initialization went wrong.
 */
package com.garsavan.ads.internal

import com.garsavan.ads.internal.repository.trackAdShowFailedDueToInitializationError
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.repository.EventRepository

/**
 * Reference to [trackAdShowFailedDueToInitializationError] bound to an
 * [EventRepository].
 */
internal class GarsavanAdsImplShowAdClosure(
    private val receiver: EventRepository,
) : suspend (String, String?, InitOutcome?, Boolean) -> Unit {

    /**
     * Forwards all four arguments unchanged to the repository and returns what that call returns.
     */
    override suspend fun invoke(
        adFormat: String,
        errorMsg: String?,
        initOutcome: InitOutcome?,
        isHoldout: Boolean,
    ) = receiver.trackAdShowFailedDueToInitializationError(adFormat, errorMsg, initOutcome, isHoldout)
}
