/*
 * Optional per-ad-format settings; any field missing from serialized input stays null.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
data class AdFormatSettings(
    val lowCpmShowPercentage: Float? = null,
    val cooldownSeconds: Int? = null,
    val swapRvInter: Boolean? = null
){
    /**
     * Empty companion lets extension functions be declared on AdFormatSettings itself.
     */
    companion object
}
