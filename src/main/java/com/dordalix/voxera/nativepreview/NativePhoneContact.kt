/*
 * Immutable pair of a contact's display name and phone.
 */
package com.dordalix.voxera.nativepreview

internal data class NativePhoneContact(val displayName: String, val phone: String)
