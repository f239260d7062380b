package com.garsavan

/**
 * Smart Floors status: the user group and whether the user is a forced holdout. None of its members are nullable.
 */
data class GarsavanSmartFloors(
    val userGroup: GarsavanUserGroup,
    val isForcedHoldout: Boolean = false,
    @Deprecated("Use userGroup and isForcedHoldout instead")
    val isSuccess: Boolean = !isForcedHoldout
)
