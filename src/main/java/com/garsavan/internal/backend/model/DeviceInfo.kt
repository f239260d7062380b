/*
 * Serializable device details; every field lacks a default, so input must supply all four.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfo(val store: AppStoreType, val timezone: String, val locale: String, val appVersion: String)
