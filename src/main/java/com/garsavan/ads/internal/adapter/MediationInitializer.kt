package com.garsavan.ads.internal.adapter

import kotlinx.coroutines.flow.StateFlow

internal interface MediationInitializer {

    /**
     * Read synchronously, so a value must be available before initialization completes.
     */
    val countryCode: String

    /**
     * Read-only public flow indicating if the mediation SDK has been successfully initialized.
     */
    val initializationState: StateFlow<Boolean>

    /**
     * Updates the country code used for mediation.
     */
    fun updateCountryCode(country: String) { }

    /**
     * Performs the mediation SDK initialization.
     *
     * @return [Result] encapsulating the success or failure of the operation.
     */
    suspend fun initializeSdk(key: String, userId: String): Result<Unit>
}
