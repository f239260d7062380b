/*
 * Abstracts sending one debug-log JSON body and returns whether delivery succeeded.
 */
package com.garsavan.internal.debug

internal interface DebugLogClient {
  suspend fun send(jsonBody: String?): Boolean
}
