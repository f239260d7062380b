package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * Sealed, so serialized subclasses are limited to this module.
 */
@Serializable
sealed class AdEvent: BaseEvent(){
    abstract val adLoadId: String?
    abstract val cpmFloorAdUnitId: String?
    abstract val requestId: String?
    abstract val adSource: String?
    abstract val creativeId: String?
    abstract val mediationCountryCode: String?
    /**
     * Nullable, so an event can carry no holdout value at all.
     */
    abstract val isHoldout: Boolean?
    abstract val adFormat: String
    abstract val initOutcome: InitOutcome?
}
