/*
 * Outcome type: a success carrying a value, or rejected or unavailable with a reason.
 */
package com.dordalix.voxera.nativepreview

sealed interface NativeOperation<out T> {
    data class Success<T>(val value: T) : NativeOperation<T>
    data class Rejected(val reason: String) : NativeOperation<Nothing>
    data class Unavailable(val reason: String) : NativeOperation<Nothing>
}
