package com.quarilin.ads.mediation.base.initialize

// What a mediated network adapter's initialization gives back to MediationInitializer2.
sealed class MediatedAdapterInitializationResult {
    data object Success : MediatedAdapterInitializationResult()

    /**
     * errorMessage may be null; every failure carries a code.
     */
    data class Failure(val errorCode: Int, val errorMessage: String?) : MediatedAdapterInitializationResult()
}
