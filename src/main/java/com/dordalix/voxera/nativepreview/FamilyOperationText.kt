/*
 * Turns a NativeOperation outcome into display text and writes the status and busy states that
 * screens read.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableState

/** okText for a Success, otherwise the reason the operation carries. */
fun errorText(operation: NativeOperation<*>, okText: String): String = when (operation) {
    is NativeOperation.Success -> okText
    is NativeOperation.Rejected -> operation.reason
    is NativeOperation.Unavailable -> operation.reason
}

/**
 * Assigning value makes any composable that reads this state recompose.
 */
fun setStatus(status: MutableState<String>, value: String) {
    status.value = value
}

fun setBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}
