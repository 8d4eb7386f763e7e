/*
 * Reads recent SMS entries and, when the contacts permission is granted, pairs each sender address
 * with a contact match. Both are returned inside a Result, so a failed SMS read comes back as a
 * failure instead of being thrown.
 */
package com.dordalix.voxera.nativepreview

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

internal suspend fun loadSmsHistoryOutcome(context: Context): Result<Pair<List<NativeSmsEntry>, Map<String, NativeContactMatch>>> = runCatching {
    val appContext = context.applicationContext
    val entries = nativeReadRecentSms(appContext)
    // A failed contact lookup only leaves the match map empty, and the SMS entries are still
    // returned.
    val contacts = if (ContextCompat.checkSelfPermission(context.applicationContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
        runCatching {
            val lookup = NativeContactPhotoLookup(context.applicationContext)
            // Each distinct non-blank address is looked up once, and addresses with no match are
            // left out of the map.
            entries.map { it.address }.filter { it.isNotBlank() }.distinct().mapNotNull { address -> lookup.find(address)?.let { address to it } }.toMap()
        }.getOrDefault(emptyMap())
    } else {
        emptyMap()
    }
    entries to contacts
}
