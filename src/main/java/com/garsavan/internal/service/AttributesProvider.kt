/*
 * Declares suspend operations to fetch environment attributes, record activity time and refresh
 * the session.
 */
package com.garsavan.internal.service

import com.garsavan.internal.backend.model.EnvironmentAttributes

internal interface AttributesProvider {
  suspend fun get(): EnvironmentAttributes
  suspend fun updateActivityTime()
  suspend fun refreshSession()
}
