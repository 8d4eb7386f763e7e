package com.dordalix.voxera.nativepreview

/**
 * Reordering these constants changes their ordinal values and compareTo results.
 */
enum class NativeEntry { LOADING, WELCOME, PHONE, HOME }
