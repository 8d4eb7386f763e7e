/*
 * Searches contacts for the sought value on the IO dispatcher and stores the match, or null, in
 * the contact state. It then sets a found or missing status text and clears the busy flag.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ContactLookupSubmission(
    private val contactLookup: NativeContactPhotoLookup,
    private val sought: String,
    private val contactState: MutableState<NativeContactMatch?>,
    private val locale: String,
    private val contactStatusState: MutableState<String>,
    private val contactBusyState: MutableState<Boolean>,
) {
    suspend fun run() {
        contactState.value = withContext(Dispatchers.IO) {
            ContactPhotoSearch(
                contactLookup = contactLookup,
                sought = sought,
            ).fetch()
        }
        // Reads back the state just written, so a null match gives the missing text.
        contactStatusState.value = if (contactState.value == null) nativeDialerText(locale, "contact_missing") else nativeDialerText(locale, "contact_found")
        contactBusyState.value = false
    }
}
