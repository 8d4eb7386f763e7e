/*
 * Acts as a no-argument callback that selects the given SMS and clears the per-message view state
 * held in shared Compose state holders.
 */
package com.dordalix.voxera.nativepreview

internal class ClearSmsDetails(
    private val sms: NativeSmsEntry,
    private val selected: androidx.compose.runtime.MutableState<NativeSmsEntry?>,
    private val showSensitive: androidx.compose.runtime.MutableState<Boolean>,
    private val remoteSummary: androidx.compose.runtime.MutableState<String>,
    private val familySmsStatus: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selected.value = sms
        // Turns sensitive display off, so each newly selected message starts with sensitive
        // content hidden.
        showSensitive.value = false
        remoteSummary.value = ""
        familySmsStatus.value = ""
    }
}
