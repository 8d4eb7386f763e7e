/*
 * Reads the device's Contacts provider in two ways: it matches a typed query to a saved contact's
 * name and thumbnail, and it lists the saved phone numbers, removing duplicates by digits and
 * sorting by name. Both entry points check READ_CONTACTS first and return null or an empty list
 * without it. A thumbnail that fails to load leaves the match without an avatar instead of failing
 * the lookup.
 */
package com.dordalix.voxera.nativepreview

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.ContactsContract
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.ContextCompat

/**
 * Reads the device's contacts: the name and photo saved for a phone number or e-mail address, and
 * the list of saved phone numbers. Without READ_CONTACTS nothing is read.
 */
internal class NativeContactPhotoLookup(context: Context) {
    private val app = context.applicationContext
    private val phones = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
    private val emails = ContactsContract.CommonDataKinds.Email.CONTENT_URI

    /**
     * Returns the first row that matches. A query containing '@' is compared as a trimmed address,
     * ignoring case. Any other query is compared by digits through sameNumber: '+1 555 123 4567'
     * gives 15551234567, which ends with the 10 digits of '555 123 4567', so the two match.
     */
    fun find(query: String): NativeContactMatch? {
        val sought = query.trim()
        if (!allowed() || sought.isEmpty()) return null
        val email = '@' in sought
        val digits = sought.filter(Char::isDigit)
        // A number query needs at least three digits; '12' returns null without querying.
        if (!email && digits.length < 3) return null
        val column = if (email) ContactsContract.CommonDataKinds.Email.ADDRESS else ContactsContract.CommonDataKinds.Phone.NUMBER
        val projection = arrayOf(ContactsContract.Contacts.DISPLAY_NAME, column, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI)
        app.contentResolver.query(if (email) emails else phones, projection, null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                // Columns follow the projection order: 0 display name, 1 number or address, 2
                // thumbnail URI.
                val value = cursor.getString(1) ?: continue
                val same = if (email) value.trim().equals(sought, ignoreCase = true) else sameNumber(value.filter(Char::isDigit), digits)
                if (!same) continue
                // A blank or missing display name falls back to the stored number or address.
                val name = cursor.getString(0)?.takeIf { it.isNotBlank() } ?: value
                return NativeContactMatch(name, cursor.getString(2)?.let(::photo))
            }
        }
        return null
    }

    fun listPhones(): List<NativePhoneContact> {
        if (!allowed()) return emptyList()
        val projection = arrayOf(ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER)
        val found = mutableListOf<NativePhoneContact>()
        app.contentResolver.query(phones, projection, null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                val phone = cursor.getString(1)?.takeIf { it.isNotBlank() } ?: continue
                found += NativePhoneContact(cursor.getString(0)?.takeIf { it.isNotBlank() } ?: phone, phone)
            }
        }
        // Entries with the same digits keep only the first one seen, so '+1 555-0100' and
        // '+15550100' give one row; the sort ignores case.
        return found.distinctBy { it.phone.filter(Char::isDigit) }.sortedBy { it.displayName.lowercase() }
    }

    private fun allowed() =
        ContextCompat.checkSelfPermission(app, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

    /** Numbers match when equal, or when one ends with the other's last seven or more digits (national vs E.164). */
    private fun sameNumber(a: String, b: String): Boolean =
        a == b || (minOf(a.length, b.length) >= 7 && (a.endsWith(b) || b.endsWith(a)))

    /**
     * Any failure to open or decode the thumbnail yields null rather than an exception.
     */
    private fun photo(uri: String) = runCatching {
        app.contentResolver.openInputStream(Uri.parse(uri))?.use(BitmapFactory::decodeStream)?.asImageBitmap()
    }.getOrNull()
}
