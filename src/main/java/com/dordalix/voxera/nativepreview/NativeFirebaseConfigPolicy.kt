package com.dordalix.voxera.nativepreview

/**
 * Accepts a Firebase configuration only when every expected value is non-blank
 * and matches the corresponding actual value.
 */
internal object NativeFirebaseConfigPolicy {
    fun accepts(
        expectedAppId: String,
        expectedApiKey: String,
        expectedProjectId: String,
        expectedSenderId: String,
        actualAppId: String?,
        actualApiKey: String?,
        actualProjectId: String?,
        actualSenderId: String?
    ): Boolean {
        // A blank expected value rejects outright, so an equally blank actual value can never
        // pass.
        if (expectedAppId.isBlank()) return false
        if (expectedApiKey.isBlank() || expectedProjectId.isBlank() || expectedSenderId.isBlank()) {
            return false
        }
        // A null actual value fails here, since every expected value is non-blank by now.
        return actualAppId == expectedAppId &&
            actualApiKey == expectedApiKey &&
            actualProjectId == expectedProjectId &&
            actualSenderId == expectedSenderId
    }
}
