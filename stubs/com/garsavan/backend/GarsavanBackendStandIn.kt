// Stand-in for the Garsavan backend (config `init` and `fetchStrategy`, event `ingest`) and for the remote
// debug-log ingest, which can't be had here: a small HTTP server on loopback (JDK com.sun.net.httpserver),
// started by the example and the tests. It answers from its own data (for each app: its API key, holdout
// share, ad units and floors), can be told to fail, and keeps what it receives.
package com.garsavan.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class GarsavanBackendStandIn : AutoCloseable {

    /** An ad unit of an app, in one format (`interstitial`, `rewarded`, `banner`, `mrec`, `appOpen`). */
    data class AdUnit(
        val format: String,
        val adUnitId: String,
        val mediator: String,
        val bidFloor: Double,
        val isFallback: Boolean = false,
    )

    /** What the backend knows of one app. A user is in holdout when its bucket (0-99) is below [holdoutPercent]. */
    data class App(
        val apiKey: String,
        val holdoutPercent: Int,
        val adUnits: List<AdUnit> = emptyList(),
        val swapRvInter: Boolean = false,
    )

    /** A request as it reached the server, with the status it was answered. */
    data class Received(val path: String, val query: Map<String, String>, val headers: Map<String, String>, val body: String, val status: Int)

    private val apps = ConcurrentHashMap<String, App>()
    private val debugLogKeys = ConcurrentHashMap<String, String>()
    private val received = CopyOnWriteArrayList<Received>()
    private var failPrefix = ""
    private var failCount = 0
    private var failStatus = 0
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val executor: ExecutorService = Executors.newFixedThreadPool(4)

    /** Base URL of the config and ingest API, and of the debug-log ingest. */
    val endpoint: String get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    /** Every request received, in order. */
    val requests: List<Received> get() = received.toList()

    /** Every event received on the ingest, as sent (one flat object each), read off the accepted requests. */
    val events: List<JsonObject>
        get() = accepted { it.path == "/ingest/v1/events" }.flatMap { Json.parseToJsonElement(it.body).jsonObject["events"] as JsonArray }.map { it.jsonObject }

    /** The `data` objects (`service`, `severity`, `payload`) of every debug log received, read off the accepted requests. */
    val debugLogs: List<JsonObject>
        get() = accepted { it.path.startsWith("/v1/ingest/") }.flatMap { Json.parseToJsonElement(it.body) as JsonArray }.map { it.jsonObject.getValue("data").jsonObject }

    private fun accepted(path: (Received) -> Boolean) = received.filter { it.status == 200 && path(it) }

    fun addApp(appId: String, app: App) = apply { apps[appId] = app }

    /** Accepts debug logs for [dataset] when they carry [token]. */
    fun addDebugLogDataset(dataset: String, token: String) = apply { debugLogKeys[dataset] = token }

    /** The next [count] requests whose path starts with [pathPrefix] are answered [status]. */
    @Synchronized
    fun failNext(count: Int, status: Int = 503, pathPrefix: String = "/") {
        failPrefix = pathPrefix
        failCount = count
        failStatus = status
    }

    fun start(): GarsavanBackendStandIn = apply {
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server.executor = executor
        server.start()
    }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val headers = exchange.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.joinToString(",") }
        val body = exchange.requestBody.readBytes().decodeToString()
        val (status, answer) = when {
            takeFailure(path) -> failStatus to buildJsonObject { put("error", "failure asked for by the test") }
            exchange.requestMethod != "POST" -> 405 to problem("POST only")
            else -> runCatching { route(path, query, headers, body) }.getOrElse { 400 to problem("bad request: ${it.message}") }
        }
        received += Received(path, query, headers, body, status)
        val bytes = answer.toString().encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    @Synchronized
    private fun takeFailure(path: String): Boolean {
        if (failCount <= 0 || !path.startsWith(failPrefix)) return false
        failCount--
        return true
    }

    private fun route(path: String, query: Map<String, String>, headers: Map<String, String>, body: String): Pair<Int, JsonObject> {
        val parts = path.trim('/').split('/')
        return when {
            parts.size == 5 && path.startsWith("/smartfloors/v1/apps/") -> withApp(parts[3], headers) { app ->
                val request = Json.parseToJsonElement(body).jsonObject
                val userId = requireNotNull(request["userId"]?.jsonPrimitive?.contentOrNull) { "userId missing" }
                when (parts[4]) {
                    "init" -> 200 to initResponse(app, userId)
                    "fetchStrategy" -> 200 to strategyResponse(app)
                    else -> 404 to problem("no such call")
                }
            }
            path == "/ingest/v1/events" -> withApp(query["appId"].orEmpty(), headers) {
                val events = Json.parseToJsonElement(body).jsonObject["events"] as JsonArray
                events.forEach { it.jsonObject } // each event an object, as `events` reads them
                200 to buildJsonObject { put("accepted", events.size) }
            }
            parts.size == 3 && path.startsWith("/v1/ingest/") -> {
                val token = debugLogKeys[parts[2]]
                if (token == null || headers["authorization"] != "Bearer $token") {
                    401 to problem("bad dataset or token")
                } else {
                    val logs = Json.parseToJsonElement(body) as JsonArray
                    logs.forEach { it.jsonObject.getValue("data").jsonObject } // as `debugLogs` reads them
                    200 to buildJsonObject { put("ingested", logs.size) }
                }
            }
            else -> 404 to problem("no such path")
        }
    }

    private fun withApp(appId: String, headers: Map<String, String>, answer: (App) -> Pair<Int, JsonObject>): Pair<Int, JsonObject> {
        val app = apps[appId] ?: return 404 to problem("unknown app $appId")
        if (headers["x-api-key"] != app.apiKey) return 401 to problem("bad API key")
        return answer(app)
    }

    private fun initResponse(app: App, userId: String) = buildJsonObject {
        put("inHoldout", Math.floorMod(userId.hashCode(), 100) < app.holdoutPercent)
        val settings = buildJsonObject {
            put("autoRetryHighCpm", false)
            put("backToBackHighCpm", false)
        }
        put("applovin", settings)
        put("levelplay", settings)
        put("adUnitsRegistered", byFormat(app) { unit ->
            buildJsonObject {
                put("mediator", unit.mediator)
                put("adUnitId", unit.adUnitId)
                put("isFallback", unit.isFallback)
            }
        })
    }

    private fun strategyResponse(app: App) = buildJsonObject {
        put("settings", buildJsonObject {
            FORMATS.filter { format -> app.adUnits.any { it.format == format } }.forEach { format ->
                put(format, buildJsonObject {
                    put("lowCpmShowPercentage", 0.0)
                    put("cooldownSeconds", 20)
                    put("swapRvInter", app.swapRvInter)
                })
            }
        })
        put("adUnits", byFormat(app) { unit ->
            buildJsonObject {
                put("adUnitId", unit.adUnitId)
                put("mediator", unit.mediator)
                put("isFallback", unit.isFallback)
                put("bidFloor", unit.bidFloor)
                put("inCooldownGroup", false)
            }
        })
    }

    private fun byFormat(app: App, entry: (AdUnit) -> JsonObject) = buildJsonObject {
        FORMATS.forEach { format ->
            put(format, buildJsonArray { app.adUnits.filter { it.format == format }.forEach { add(entry(it)) } })
        }
    }

    private fun problem(message: String) = buildJsonObject { put("error", message) }

    private companion object {
        val FORMATS = listOf("interstitial", "rewarded", "banner", "mrec", "appOpen")
    }
}
