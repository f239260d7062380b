@file:JvmName("GarsavanUserGroupKt")

package com.garsavan

/**
 * Convenience functions for checking [GarsavanUserGroup] values.
 */
fun GarsavanUserGroup?.isHoldout() = this == GarsavanUserGroup.HOLDOUT || this == null
