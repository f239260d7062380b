/*
 * Names the two app store kinds as enum constants.
 */
package com.garsavan.internal.backend.model

enum class AppStoreType { AppStore, GooglePlayStore }
