package com.garsavan.ads

import kotlinx.coroutines.Job

interface GarsavanAdsInternal: GarsavanAds {
    /**
     * The returned Job lets callers wait for initialisation to finish or cancel it.
     */
    fun init(configResult: Any, userId: String): Job
}
