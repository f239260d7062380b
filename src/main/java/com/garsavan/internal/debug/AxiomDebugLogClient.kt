/*
 * Posts a debug-log JSON body to an ingest endpoint built from baseUrl and dataset, and reports
 * the outcome as a Boolean instead of throwing. It relies on BaseApiClient for the HTTP client and
 * content type, with fixed connect, request and socket timeouts.
 */
package com.garsavan.internal.debug

import com.garsavan.internal.backend.BaseApiClient
import com.garsavan.internal.backend.TimeoutConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

internal class AxiomDebugLogClient(
  private val baseUrl: String,
  private val dataset: String,
  private val token: String,
  engine: HttpClientEngine = OkHttp.create()
) : BaseApiClient(
  engine = engine,
  timeoutConfig =
    TimeoutConfig(
      connectMs = 30_000,
      requestMs = 60_000,
      socketMs = 120_000
    )
),
  DebugLogClient {

  /**
   * Network errors, serialization errors and non-2xx statuses all yield false. Cancellation is
   * rethrown so that the calling coroutine still stops.
   */
  override suspend fun send(jsonBody: String?): Boolean =
    try {
      val response =
        client.post("$baseUrl/v1/ingest/$dataset") {
          headers {
            append(HttpHeaders.Authorization, "Bearer $token")
          }
          contentType(contentType)
          setBody(jsonBody)
        }

      response.status.isSuccess()
    } catch (e: CancellationException) {
      throw e
    } catch (_: Throwable) {
      false
    }
}
