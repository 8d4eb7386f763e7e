/*
 * Lists the user's restored backup ids, wrapping any store failure in the Result.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context

internal fun listRestoredIds(context: Context, user: String): Result<List<String>> = runCatching {
    NativeRestoredConversationStore(context).listIds(user)
}
