/*
 * Adds a number to the block store off the main thread. It then updates the Compose state for the
 * confirmation dialog and the status text, but only while the same call is still selected.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun confirmNativeCallBlock(
    call: NativeCallEntry,
    locale: String,
    blockStore: NativeCallBlockStore,
    international: String,
    selectedCall: MutableState<NativeCallEntry?>,
    localBlockRevision: MutableIntState,
    confirmBlock: MutableState<Boolean>,
    detailStatus: MutableState<String?>,
    blockBusy: MutableState<Boolean>
) {
    try {
        withContext(Dispatchers.IO) { blockStore.add(international) }
        // This step skips the UI updates if the user picked another call during the write; the
        // stored block still stands.
        if (selectedCall.value == call) {
            localBlockRevision.intValue++
            confirmBlock.value = false
            detailStatus.value = NativeCallSecurityText.text(locale, "block_added")
        }
    } catch (error: CancellationException) {
        // This is rethrown so that coroutine cancellation is not swallowed by the generic catch as
        // a failure.
        throw error
    } catch (_: Exception) {
        if (selectedCall.value == call) detailStatus.value = NativeCallSecurityText.text(locale, "block_failed")
    } finally {
        if (selectedCall.value == call) blockBusy.value = false
    }
}
