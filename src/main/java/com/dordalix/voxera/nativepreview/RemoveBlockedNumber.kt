/*
 * Removes a value from the block store, suspending while the write runs on IO.
 */
package com.dordalix.voxera.nativepreview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removeBlockedNumber(blockStore: NativeCallBlockStore, value: String) {
    withContext(Dispatchers.IO) { blockStore.remove(value) }
}
