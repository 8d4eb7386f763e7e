/*
 * Wraps one contact lookup, and fetch returns the match for sought or null.
 */
package com.dordalix.voxera.nativepreview

internal class ContactPhotoSearch(
    private val contactLookup: NativeContactPhotoLookup,
    private val sought: String,
) {
    suspend fun fetch(): NativeContactMatch? = contactLookup.find(sought)
}
