package com.garsavan

/**
 * Enum to describe what user group we are in, according to Smart Floors.
 */
enum class GarsavanUserGroup {
    /**
     * A null group is also treated as holdout by isHoldout().
     */
    TRIAL, HOLDOUT
}
