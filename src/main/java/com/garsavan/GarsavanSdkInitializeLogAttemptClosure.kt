package com.garsavan

import com.garsavan.internal.di.DependencyContainer
import kotlinx.coroutines.CoroutineScope

/**
 * Logs the SDK initialize attempt event; the result of the call is ignored.
 */
internal class GarsavanSdkInitializeLogAttemptClosure : suspend (CoroutineScope) -> Unit {
    /**
     * Runs as a coroutine block; the repository call's return value is discarded, so
     * initialization never depends on it.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The scope is unused; the repository comes from the process-wide DependencyContainer, not
        // from a constructor argument.
        DependencyContainer.eventRepository.logSdkInitializeAttemptEvent()
    }
}
