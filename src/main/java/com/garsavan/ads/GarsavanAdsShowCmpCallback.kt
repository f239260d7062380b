package com.garsavan.ads

/**
 * Interface definition for callbacks invoked during the lifecycle of showing CMP dialogs.
 */
interface GarsavanAdsShowCmpCallback {
    /**
     * The only parameter is an error message, given as a non-null String.
     */
    fun onComplete(errorMessage: String)
}
