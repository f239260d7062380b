/*
 * Single-method callback for the init response, so a lambda can be passed.
 */
package com.garsavan

fun interface GarsavanInitCallback {
    fun onInit(initResponse: GarsavanInitResponse)
}
