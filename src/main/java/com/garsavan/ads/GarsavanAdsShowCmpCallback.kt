package com.garsavan.ads

/**
 * Interface definition for callbacks invoked during the lifecycle of showing CMP dialogs.
 */
interface GarsavanAdsShowCmpCallback {
    /**
     * The only parameter is an error message; null when the flow completed without an error.
     */
    fun onComplete(errorMessage: String?)
}
