/*
 * Extends the public ads API with an init call returning a coroutine Job.
 */
package com.garsavan.ads

import com.garsavan.internal.repository.ConfigInitResult
import kotlinx.coroutines.Job

interface GarsavanAdsInternal: GarsavanAds {
    fun init(configResult: Result<ConfigInitResult>, userId: String): Job
}
