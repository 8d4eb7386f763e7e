package com.dordalix.voxera.nativepreview

/**
 * Reordering these constants changes their ordinal values and compareTo results.
 */
enum class NativeEntry { LOADING, WELCOME, PHONE, HOME }

/**
 * Coarse launch state: LOADING until the stored session has been restored, HOME with a session,
 * otherwise WELCOME until the welcome screen has been seen once, then PHONE (sign-in).
 */
internal fun nativeEntry(restoreFinished: Boolean, authenticated: Boolean, welcomeSeen: Boolean): NativeEntry = when {
    !restoreFinished -> NativeEntry.LOADING
    authenticated -> NativeEntry.HOME
    !welcomeSeen -> NativeEntry.WELCOME
    else -> NativeEntry.PHONE
}
