/*
 * Builds one ktor HttpClient per instance that encodes and decodes JSON bodies, enforces timeouts,
 * can retry failed calls and logs traffic through GarsavanLogger. Subclasses send requests through
 * client, can override settings for a single request with applyPolicy, and turn caught exceptions
 * into a failed Result with handleApiException. The retry constants in the companion object feed
 * both the client-wide retry setup and the per-request one.
 */
package com.garsavan.internal.backend

import com.garsavan.internal.util.GarsavanLogger
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.retry
import io.ktor.client.plugins.timeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import java.net.SocketTimeoutException
import kotlinx.serialization.json.Json

/**
 * Common HTTP client setup for Garsavan backend services.
 * Subclasses extend this to define service-specific endpoints.
 */
internal abstract class BaseApiClient(
    engine: HttpClientEngine,
    timeoutConfig: TimeoutConfig = TimeoutConfig(),
    enableRetries: Boolean = true
) {
    protected val contentType: ContentType = ContentType.Application.Json

    /**
     * Unknown response fields are ignored, and defaulted properties are still written. Null-valued
     * properties are left out of encoded bodies instead of being written as null.
     */
    protected val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
        explicitNulls = false
    }

    protected val client: HttpClient = HttpClient(engine) {
        if (enableRetries) {
            install(HttpRequestRetry) {
                // Three retries follow the first attempt, so a request can be sent up to four
                // times. Thrown exceptions, timeouts included, and server error responses all
                // count as retryable.
                maxRetries = RETRY_ATTEMPTS
                retryOnException(retryOnTimeout = true)
                retryOnServerErrors()
                // Delays double from 500 ms up to a 5_000 ms cap, so later retries never
                // wait longer than five seconds.
                exponentialDelay(baseDelayMs = RETRY_DELAY_BASE, maxDelayMs = RETRY_DELAY_MAX)
                // Retried requests carry retryCount in an x-retry-count header, so the server can
                // tell a resend from a first send.
                modifyRequest { request ->
                    request.headers.append("x-retry-count", retryCount.toString())
                }
            }
        }
        install(ContentNegotiation) {
            json(json)
        }
        install(HttpTimeout) {
            connectTimeoutMillis = timeoutConfig.connectMs
            socketTimeoutMillis = timeoutConfig.socketMs
            requestTimeoutMillis = timeoutConfig.requestMs
        }

        install(Logging) {
            logger = object : Logger {
                override fun log(message: String) {
                    GarsavanLogger.debug(TAG, message)
                }
            }
            level = LogLevel.ALL
            // LogLevel.ALL logs headers and bodies, so the values of the API key and Authorization
            // headers are masked in the output. The name match ignores case.
            sanitizeHeader { header ->
                header.equals("x-api-key", ignoreCase = true) ||
                header.equals(HttpHeaders.Authorization, ignoreCase = true)
            }
        }

    }

    /**
     * Overrides the client-wide request timeout, socket timeout and retry settings for one
     * request, while the connect timeout keeps its client value. A policy with maxRetries of 0
     * sends the request only once.
     */
    protected fun HttpRequestBuilder.applyPolicy(policy: RequestPolicy) {
        timeout {
            requestTimeoutMillis = policy.requestTimeoutMs
            socketTimeoutMillis = policy.socketTimeoutMs
        }
        retry {
            maxRetries = policy.maxRetries
            retryOnException(retryOnTimeout = true)
            retryOnServerErrors()
            exponentialDelay(
                baseDelayMs = RETRY_DELAY_BASE,
                maxDelayMs = RETRY_DELAY_MAX
            )
        }
    }

    /**
     * Logs and returns a failure Result for exceptions while sending requests.
     */
    protected fun <T> handleApiException(e: Exception, tag: String): Result<T> {
        // A request, socket or connect timeout is logged as a warning without a stack trace, and
        // any other exception is logged as an error with one. Either way the same exception comes
        // back wrapped in Result.failure. For example, a ConnectTimeoutException gives a warning
        // and a failure holding that exception.
        when (e) {
            is HttpRequestTimeoutException,
            is SocketTimeoutException,
            is ConnectTimeoutException -> {
                GarsavanLogger.warn(tag, "Request timed out: ${e.message}")
            }

            else -> {
                GarsavanLogger.error(tag, "Error sending a request. ${e.message}", e)
            }
        }
        return Result.failure(e)
    }

    companion object {
        private const val TAG = "BaseApiClient"
        private const val RETRY_ATTEMPTS = 3
        private const val RETRY_DELAY_BASE = 500L
        private const val RETRY_DELAY_MAX = 5_000L
    }
}
