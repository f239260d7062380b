/*
 * Supplies the SDK's coroutine dispatchers by reading each one from kotlinx.coroutines Dispatchers
 * on every property access, so nothing is cached here.
 */
package com.garsavan.internal.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Default dispatcher provider that wraps the standard Kotlin Coroutines dispatchers.
 */
internal class DispatcherProviderImpl : DispatcherProvider {

    override val main: CoroutineDispatcher
        get() = Dispatchers.Main

    /**
     * Main.immediate runs work in place when already on the main thread instead of re-dispatching
     * it.
     */
    override val mainImmediate: CoroutineDispatcher
        get() = Dispatchers.Main.immediate

    override val default: CoroutineDispatcher
        get() = Dispatchers.Default

    override val io: CoroutineDispatcher
        get() = Dispatchers.IO

    override val unconfined: CoroutineDispatcher
        get() = Dispatchers.Unconfined
}
