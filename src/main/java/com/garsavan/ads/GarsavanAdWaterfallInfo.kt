/*
 * Groups one waterfall's name, test name and latency with its per-network responses.
 */
package com.garsavan.ads

data class GarsavanAdWaterfallInfo(
    val name: String,
    val testName: String,
    val latencyMillis: Long,
    val networkResponses: List<GarsavanAdNetworkResponse>
)
