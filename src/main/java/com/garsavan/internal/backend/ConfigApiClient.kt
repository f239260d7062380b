/*
 * Sends the Init and Fetch Strategy POST requests for one app and turns each outcome into a
 * Result. Both methods follow the same path: switch to the IO dispatcher, post the request body
 * with the API key header, content type and a RequestPolicy, then either decode the body with the
 * inherited json or return a failure. Non-success statuses and thrown exceptions are also reported
 * to the remote debug log, whose supplier is called again for every report. Cancellation is
 * rethrown so that coroutine cancellation still propagates.
 */
package com.garsavan.internal.backend

import com.garsavan.internal.backend.model.ConfigInitRequest
import com.garsavan.internal.backend.model.ConfigInitResponse
import com.garsavan.internal.backend.model.FetchStrategyRequest
import com.garsavan.internal.backend.model.FetchStrategyResponse
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.util.GarsavanLogger
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext

/**
 * HTTP client for the Config API.
 *
 * Init and Fetch Strategy share a base URL and the API key header. Init defaults to
 * [FAST_POLICY]; Fetch Strategy is a background refresh and defaults to [BACKGROUND_POLICY].
 */
internal class ConfigApiClient(
    private val apiKey: String,
    private val appId: String,
    private val baseEndpoint: String,
    engine: HttpClientEngine = OkHttp.create(),
    private val remoteDebugLog: () -> RemoteDebugLog = { RemoteDebugLog.Noop },
) : BaseApiClient(engine) {

    companion object {
        private const val TAG = "ConfigApiClient"
        internal const val API_KEY_HEADER = "X-API-KEY"

        /**
         * Default policy for the startup-path Init call.
         */
        internal val FAST_POLICY = RequestPolicy(10_000L, 5_000L, 3)

        /**
         * Default policy for the background Fetch Strategy refresh.
         */
        internal val BACKGROUND_POLICY = RequestPolicy(45_000L, 45_000L, 1)
    }

    // Both URLs are built once, at construction, by joining baseEndpoint and appId verbatim, so
    // baseEndpoint is expected to have no trailing slash.
    private val initUrl = "$baseEndpoint/smartfloors/v1/apps/$appId/init"
    private val fetchStrategyUrl = "$baseEndpoint/smartfloors/v1/apps/$appId/fetchStrategy"

    // Runs on the IO dispatcher and never throws except on cancellation: HTTP errors, transport
    // errors and decode errors all come back as Result.failure.
    suspend fun fetchInit(
        request: ConfigInitRequest,
        policy: RequestPolicy = FAST_POLICY,
    ): Result<ConfigInitResponse> = withContext(DispatcherProvider().io) {
        GarsavanLogger.info(TAG, "Calling Init: $initUrl")
        try {
            // contentType, client and applyPolicy come from BaseApiClient, so timeouts and retries
            // for this call are whatever applyPolicy derives from policy.
            val response = client.post(initUrl) {
                contentType(contentType)
                header(API_KEY_HEADER, apiKey)
                setBody(request)
                applyPolicy(policy)
            }

            if (!response.status.isSuccess()) {
                // The error body is read only for the local log; the remote log gets just the
                // numeric status code.
                val body = response.bodyAsText()
                GarsavanLogger.warn(TAG, "Init failed with status ${response.status}: $body")
                remoteDebugLog().error(
                    event = "config_init_http_error",
                    message = "Config Init returned non-success status",
                    data = mapOf("status" to response.status.value),
                )
                // Returning early skips decoding, so a 4xx or 5xx body is never parsed as a
                // ConfigInitResponse.
                return@withContext Result.failure(Exception("Init failed: HTTP ${response.status}"))
            }

            val body = response.bodyAsText()
            GarsavanLogger.info(TAG, "Init response: $body")
            // A malformed or mismatched body throws here and is handled by the generic Exception
            // branch below, not by the status check.
            val decoded = json.decodeFromString(ConfigInitResponse.serializer(), body)
            Result.success(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            remoteDebugLog().error(
                event = "config_init_exception",
                message = "Config Init request threw",
                throwable = e,
            )
            // The Result returned by handleApiException is the value of the whole withContext
            // block.
            handleApiException(e, TAG)
        }
    }

    // Mirrors fetchInit step for step but uses its own URL, event names and response serializer,
    // and it defaults to BACKGROUND_POLICY.
    suspend fun fetchStrategy(
        request: FetchStrategyRequest,
        policy: RequestPolicy = BACKGROUND_POLICY,
    ): Result<FetchStrategyResponse> = withContext(DispatcherProvider().io) {
        GarsavanLogger.info(TAG, "Calling Fetch Strategy: $fetchStrategyUrl")
        try {
            val response = client.post(fetchStrategyUrl) {
                contentType(contentType)
                header(API_KEY_HEADER, apiKey)
                setBody(request)
                applyPolicy(policy)
            }

            if (!response.status.isSuccess()) {
                val body = response.bodyAsText()
                GarsavanLogger.warn(TAG, "Fetch Strategy failed with status ${response.status}: $body")
                remoteDebugLog().error(
                    event = "config_fetch_strategy_http_error",
                    message = "Fetch Strategy returned non-success status",
                    data = mapOf("status" to response.status.value),
                )
                return@withContext Result.failure(Exception("Fetch Strategy failed: HTTP ${response.status}"))
            }

            val body = response.bodyAsText()
            GarsavanLogger.info(TAG, "Fetch Strategy response: $body")
            // Decode failures fall through to the Exception branch and are logged as
            // config_fetch_strategy_exception.
            val decoded = json.decodeFromString(FetchStrategyResponse.serializer(), body)
            Result.success(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            remoteDebugLog().error(
                event = "config_fetch_strategy_exception",
                message = "Fetch Strategy request threw",
                throwable = e,
            )
            handleApiException(e, TAG)
        }
    }
}
