package com.garsavan.internal.coroutines

import kotlinx.coroutines.CoroutineDispatcher

/**
 * Named like the type so call sites read as a constructor; the naming lint is suppressed for that.
 */
@Suppress("FunctionNaming")
internal fun DispatcherProvider(): DispatcherProvider = DispatcherProviderImpl()

/** The coroutine dispatchers the SDK runs on; [DispatcherProviderImpl] maps them to [kotlinx.coroutines.Dispatchers]. */
internal interface DispatcherProvider {
    val main: CoroutineDispatcher
    val mainImmediate: CoroutineDispatcher
    val default: CoroutineDispatcher
    val io: CoroutineDispatcher
    val unconfined: CoroutineDispatcher
}
