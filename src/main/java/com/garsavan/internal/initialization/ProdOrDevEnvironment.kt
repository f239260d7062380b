package com.garsavan.internal.initialization

/**
 * The backend environment the SDK talks to. Its base endpoint and the remote debug-log ingest
 * (URL, dataset, token) are settings, read from JVM system properties when used, so a run points
 * them at the backend it has:
 * - `garsavan.endpoint`: base URL of the config and ingest API (required, no trailing slash);
 * - `garsavan.debuglog.url`, `garsavan.debuglog.dataset`, `garsavan.debuglog.token`.
 */
internal enum class ProdOrDevEnvironment {
    /**
     * The only constant, so resolve returns it for every app id.
     */
    PROD;

    /** Base endpoint for [appId]'s config and ingest calls. */
    fun provide(appId: String): String =
        checkNotNull(System.getProperty(PROPERTY_ENDPOINT)) { "$PROPERTY_ENDPOINT is not set" }.trimEnd('/')

    /**
     * Read on every access, so a property set later takes effect on the next read; a trailing
     * slash is stripped.
     */
    val debugLogUrl: String
        get() = System.getProperty(PROPERTY_DEBUG_LOG_URL, DEFAULT_DEBUG_LOG_URL).trimEnd('/')

    /**
     * Falls back to an empty string, never null, when the property is unset.
     */
    val axiomDataset: String
        get() = System.getProperty(PROPERTY_DEBUG_LOG_DATASET, "")

    val axiomToken: String
        get() = System.getProperty(PROPERTY_DEBUG_LOG_TOKEN, "")

    companion object {
        // These names are what a run sets; renaming one leaves the old property unread.
        const val PROPERTY_ENDPOINT = "garsavan.endpoint"
        const val PROPERTY_DEBUG_LOG_URL = "garsavan.debuglog.url"
        const val PROPERTY_DEBUG_LOG_DATASET = "garsavan.debuglog.dataset"
        const val PROPERTY_DEBUG_LOG_TOKEN = "garsavan.debuglog.token"
        private const val DEFAULT_DEBUG_LOG_URL = "https://eu-central-1.aws.edge.axiom.co"

        /** The environment whose endpoint, debug-log dataset and token serve [appId]. */
        fun resolve(appId: String): ProdOrDevEnvironment = PROD
    }
}
