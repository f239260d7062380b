package com.garsavan.internal.coroutines

/**
 * Named like the type so call sites read as a constructor; the naming lint is suppressed for that.
 */
@Suppress("FunctionNaming")
internal fun DispatcherProvider(): DispatcherProvider = DispatcherProviderImpl()
