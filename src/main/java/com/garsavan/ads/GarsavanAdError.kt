/*
 * Carries one ad failure: a required message, an optional ad unit ID and an optional numeric code
 * that defaults to null.
 */
package com.garsavan.ads

data class GarsavanAdError(
    val message: String,
    val adUnitId: String?,
    val code: Int? = null
)
