package com.garsavan.internal.debug

/**
 * Remote debug log for sampled or forced users. Callers name the arguments
 * `event`, `message`, `throwable` and `data` (or pass them by position).
 */
internal interface RemoteDebugLog {

    enum class Severity { DEBUG, INFO, WARN, ERROR }

    fun info(event: String, message: String, data: Map<String, Any?> = emptyMap())

    fun debug(event: String, message: String, data: Map<String, Any?> = emptyMap())

    /**
     * Only warn and error take a throwable; info and debug never carry a stack trace.
     */
    fun warn(event: String, message: String, throwable: Throwable? = null, data: Map<String, Any?> = emptyMap())

    fun error(event: String, message: String, throwable: Throwable? = null, data: Map<String, Any?> = emptyMap())

    /** Used for users outside the sample: drops every log. */
    object Noop : RemoteDebugLog {
        // Overrides cannot declare default arguments in Kotlin, so callers of Noop get the
        // interface's defaults, such as an empty data map.
        override fun info(event: String, message: String, data: Map<String, Any?>) = Unit
        override fun debug(event: String, message: String, data: Map<String, Any?>) = Unit
        override fun warn(event: String, message: String, throwable: Throwable?, data: Map<String, Any?>) = Unit
        override fun error(event: String, message: String, throwable: Throwable?, data: Map<String, Any?>) = Unit
    }
}
