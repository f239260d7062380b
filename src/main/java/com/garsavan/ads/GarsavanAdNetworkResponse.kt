/*
 * Records one network's result within a waterfall: load state, adapter versions, bidding, latency
 * and an optional error.
 */
package com.garsavan.ads

data class GarsavanAdNetworkResponse(
    val adLoadState: String,
    val networkName: String,
    val adapterClassName: String,
    val adapterVersion: String,
    val sdkVersion: String,
    val initializationStatus: Int,
    val isBidding: Boolean,
    val latencyMillis: Long,
    val errorCode: Int?,
    val errorMessage: String?
)
