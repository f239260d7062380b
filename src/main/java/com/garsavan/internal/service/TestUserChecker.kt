package com.garsavan.internal.service

import com.garsavan.internal.util.AndroidHandler

/**
 * Reads the test user id from an Android system property.
 */
internal class TestUserChecker {
    val testUserId: String?
        get() {
            val testId = AndroidHandler.getAndroidSystemProperty(TEST_USER_ID_PROP)
            // Blank or missing values both mean no test user.
            return if (testId.isNullOrBlank()) {
                null
            } else {
                testId
            }
        }

    companion object {
        // Android emulator / device system property to identify test users.
        internal const val TEST_USER_ID_PROP = "debug.garsavan.test_user_id"
    }
}
