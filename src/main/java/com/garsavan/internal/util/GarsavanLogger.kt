package com.garsavan.internal.util

import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlin.concurrent.thread

/**
 * SDK logging utility with tag management and stack tracing.
 *
 * Provides logging methods with automatic tag formatting, method name prefixing,
 * and listener support. Logging can be enabled via system property for ADB debugging.
 */
object GarsavanLogger {
    private const val TAG = "Garsavan"

    private val uiHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    private val adb: Adb by lazy { AdbImpl() }
    /**
     * A copy-on-write set, so adding or removing from another thread while a log call iterates it
     * is safe.
     */
    private val listeners = java.util.concurrent.CopyOnWriteArraySet<LoggerListener>()

    /**
     * Checks if logging is enabled via ADB system property or runtime flag.
     *
     * @return True if logging is enabled
     */
    private val isLoggingEnabled: Boolean
        get() {
            // The property check runs on a background thread, so until it finishes only the
            // runtime flag can enable logging.
            return adb.isLogsPropertyEnabled || enableLogs
        }

    /**
     * Runtime flag to enable or disable logging.
     */
    @JvmStatic
    @Volatile
    var enableLogs = false

    /**
     * Adds a listener to receive log events.
     *
     * @param loggerListener The listener to add
     */
    @JvmStatic
    fun addListener(loggerListener: LoggerListener) {
        listeners.add(loggerListener)
    }

    /**
     * Removes a logger listener.
     *
     * @param loggerListener The listener to remove
     */
    @JvmStatic
    fun removeListener(loggerListener: LoggerListener) {
        listeners.remove(loggerListener)
    }

    /**
     * Debug-level logging.
     *
     * @param tag Custom tag for the log entry
     * @param msg Log message
     * @param forceLogging Force logging even if disabled
     */
    fun debug(
        tag: String = TAG,
        msg: String,
        forceLogging: Boolean = false,
    ) {
        if (!isLoggingEnabled && !forceLogging) {
            return
        }
        Log.d(postfixWithTagName(tag), prefixWithMethodName(msg))
    }

    /**
     * Info-level logging.
     *
     * @param tag Custom tag for the log entry
     * @param msg Log message
     * @param forceLogging Force logging even if disabled
     */
    @JvmStatic
    fun info(
        tag: String,
        msg: String,
        forceLogging: Boolean = false,
    ) {
        if (!isLoggingEnabled && !forceLogging) {
            return
        }
        val updatedTag = postfixWithTagName(tag)
        val updatedMsg = prefixWithMethodName(msg)
        Log.i(updatedTag, updatedMsg)

        // Also send the info log to any listeners
        fireListeners(updatedTag, updatedMsg)
    }

    /**
     * Warning-level logging.
     *
     * @param tag Custom tag for the log entry
     * @param msg Log message
     * @param exception Optional throwable to log
     * @param forceLogging Force logging even if disabled
     */
    fun warn(
        tag: String = TAG,
        msg: String,
        exception: Throwable? = null,
        forceLogging: Boolean = false,
    ) {
        if (!isLoggingEnabled && !forceLogging) {
            return
        }
        val updatedTag = postfixWithTagName(tag)
        val updatedMsg = prefixWithMethodName(msg)
        Log.w(updatedTag, updatedMsg, exception)

        // Also send the warning log to any listeners
        fireListeners(updatedTag, updatedMsg)
    }

    /**
     * Error-level logging.
     *
     * @param tag Custom tag for the log entry
     * @param msg Log message
     * @param exception Optional throwable to log
     * @param forceLogging Force logging even if disabled
     */
    fun error(
        tag: String = TAG,
        msg: String,
        exception: Throwable? = null,
        forceLogging: Boolean = false,
    ) {
        if (!isLoggingEnabled && !forceLogging) {
            return
        }
        val updatedTag = postfixWithTagName(tag)
        val updatedMsg = prefixWithMethodName(msg)
        Log.e(updatedTag, updatedMsg, exception)

        // Also send the error log to any listeners
        fireListeners(updatedTag, updatedMsg)
    }

    /**
     * Info log without forced logging.
     *
     * @param tag Custom tag
     * @param msg Log message
     */
    @JvmStatic
    fun info(
        tag: String,
        msg: String,
    ) {
        info(tag, msg, false)
    }

    /**
     * Temporary debug logging with special tag.
     *
     * @param msg Log message
     * @param throwable Optional throwable to log
     */
    @JvmStatic
    fun tlog(
        msg: String,
        throwable: Throwable? = null,
    ) {
        // Only frames from com.garsavan classes are kept, trimming library and framework frames from
        // the printed trace.
        val updatedStackTrace =
            throwable?.stackTrace?.filter {
                it.className.startsWith("com.garsavan")
            }?.toTypedArray()
        // Replaces the caller's throwable stack trace in place for this log only; the full trace is
        // put back afterwards for the caller.
        val originalStackTrace = throwable?.stackTrace
        throwable?.stackTrace = updatedStackTrace
        // This path ignores the enable flags and always logs.
        Log.i("==tlog==", prefixWithMethodName(msg), throwable)
        originalStackTrace?.let { throwable?.stackTrace = it }
    }

    /**
     * Quick temporary debug logging.
     *
     * @param msg Log message
     */
    @JvmStatic
    fun tlog(msg: String) {
        tlog(msg = msg, null)
    }

    /**
     * Gets the current calling method name from the stack trace.
     *
     * @return Formatted method name
     */
    private fun getCallingMethodName(): String {
        val stackTraceElements = getStackTraceElements()
        val lastStackTrace = findMostRelevantStackTrace(stackTraceElements)
        val canonicalClassName = lastStackTrace.className
        // Class lookups here can throw; prefixWithMethodName catches that and logs the bare
        // message.
        Class.forName(canonicalClassName)
        val methodName = lastStackTrace.methodName
        return when (methodName) {
            "invokeSuspend" -> {
                // For coroutine bodies the frame method is always invokeSuspend, so the name comes
                // from the class instead: "a.B$load$1" drops "$1" and yields "load".
                canonicalClassName.replace(Regex("\\$\\d+$"), "").substringAfterLast("$")
            }
            "emit" -> {
                // For flow collectors the frame method is emit; "a.B$load$1$1" yields "load", the
                // text between the first two dollar signs.
                extractBetweenDollars(canonicalClassName)
            }
            else -> methodName
        }
    }

    /**
     * Extracts text between first two dollar signs in a string.
     *
     * @param input Input string
     * @return Extracted text
     */
    private fun extractBetweenDollars(input: String): String {
        val firstDollarIndex = input.indexOf('$')
        // Fails with IllegalStateException when no dollar sign exists; the caller swallows it and
        // keeps the unprefixed message.
        check(firstDollarIndex != -1)

        val secondDollarIndex = input.indexOf('$', firstDollarIndex + 1)
        check(secondDollarIndex != -1)

        return input.substring(firstDollarIndex + 1, secondDollarIndex)
    }

    /**
     * Appends "Garsavan" to tag if not already present.
     *
     * @param tag Original tag
     * @return Updated tag
     */
    private fun postfixWithTagName(tag: String): String {
        var updatedTag = tag
        // Only frames from com.garsavan classes get the suffix, so a caller's tag "Net" becomes
        // "NetGarsavan" while "GarsavanNet" is unchanged.
        if (!updatedTag.contains("Garsavan", ignoreCase = true)) {
            val stackTraceElements = getStackTraceElements()
            val mostRelevantStackTrace = findMostRelevantStackTrace(stackTraceElements)
            val canonicalClassName = mostRelevantStackTrace.className
            val isGarsavanClass = canonicalClassName.startsWith("com.garsavan")
            if (isGarsavanClass) {
                updatedTag += "Garsavan"
            }
        }
        return updatedTag
    }

    /**
     * Prefixes message with calling method name.
     *
     * @param msg Original message
     * @return Updated message with method name
     */
    private fun prefixWithMethodName(msg: String): String {
        var updatedMsg = msg
        try {
            // Any failure while resolving the caller leaves the message unprefixed rather than
            // failing the log call.
            updatedMsg = "[${getCallingMethodName()}] $msg"
        } catch (e: Exception) {
        }
        return updatedMsg
    }

    /**
     * Finds the most relevant stack trace element.
     *
     * @param stackTraceArray Array of stack trace elements
     * @return Most relevant stack trace element
     */
    private fun findMostRelevantStackTrace(stackTraceArray: Array<StackTraceElement>): StackTraceElement {
        for (stackTraceElement in stackTraceArray) {
            // Skips frames belonging to this logger; this::class.java.canonicalName compares
            // against the outer logger class name only.
            if (stackTraceElement.className != this::class.java.canonicalName) {
                return stackTraceElement
            }
        }
        // If every frame belongs to the logger, the first frame is used; an empty array would
        // throw here.
        return stackTraceArray.first()
    }

    /**
     * Retrieves current stack trace elements.
     *
     * @return Array of stack trace elements
     */
    private fun getStackTraceElements(): Array<StackTraceElement> {
        // A fresh Throwable captures the stack at this point, so the first frames are always this
        // logger's own methods.
        return Throwable().stackTrace
    }

    /**
     * Fires log event to registered listeners.
     *
     * @param tag Log tag
     * @param msg Log message
     */
    private fun fireListeners(
        tag: String,
        msg: String,
    ) {
        listeners.forEach { l ->
            uiHandler.post {
                // The tag was already suffixed in the log call, so listeners get the logged tag;
                // listeners always run on the main thread.
                l.onLog(tag, msg)
            }
        }
    }

    /**
     * Interface for ADB system property access.
     */
    interface Adb {
        var isLogsPropertyEnabled: Boolean
    }

    /**
     * Implementation of Adb interface for checking system properties.
     */
    private class AdbImpl : Adb {
        @Volatile override var isLogsPropertyEnabled = false

        init {
            // Reading the property by reflection is moved off the calling thread; the field is
            // volatile so readers see the result once it is set.
            thread {
                isLogsPropertyEnabled = canShowLogs()
            }
        }

        /**
         * Checks if logs are enabled via "debug.garsavan.internal_logging" system property.
         *
         * @return True if logs should be enabled
         */
        private fun canShowLogs(): Boolean {
            val internalShowLogsString =
                AndroidHandler.getAndroidSystemProperty(PROPERTY_GARSAVAN_ENABLE_LOGS)
            // Only the text "true" in any case enables logs; null or any other value yields false.
            return java.lang.Boolean.parseBoolean(internalShowLogsString)
        }

        companion object {
            private const val PROPERTY_GARSAVAN_ENABLE_LOGS = "debug.garsavan.internal_logging"
        }
    }

    /**
     * Interface for listening to log events.
     */
    interface LoggerListener {
        /**
         * Called when a log event is fired.
         *
         * @param tag Log tag
         * @param msg Log message
         */
        fun onLog(
            tag: String,
            msg: String,
        )
    }
}
