/*
 * Keeps SMS rows in a list for the life of the provider instance that install registers under the
 * "sms" authority. receive writes through the content resolver, so install must run first. insert
 * assigns ids and fills in type and date defaults. query refuses callers without READ_SMS, filters
 * by the URI's last segment and sorts only by date.
 */
package com.dordalix.voxera.nativepreview

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.Telephony
import org.robolectric.Robolectric

/**
 * The phone's SMS store for tests (authority "sms"): messages are inserted the way the phone's SMS
 * app writes them (content://sms/inbox, content://sms/sent) and read back only with READ_SMS, newest
 * first when asked by date.
 */
class DeviceSmsStore : ContentProvider() {
    /**
     * Rows are only appended, so a row's id is its position plus one.
     */
    private val rows = mutableListOf<ContentValues>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        // The id is taken before the append, so the first row gets 1; the URI returned below uses
        // the size after the append, which is the same number.
        row.put(Telephony.Sms._ID, rows.size + 1L)
        if (!row.containsKey(Telephony.Sms.TYPE)) {
            row.put(Telephony.Sms.TYPE, if (uri.lastPathSegment == "sent") Telephony.Sms.MESSAGE_TYPE_SENT else Telephony.Sms.MESSAGE_TYPE_INBOX)
        }
        if (!row.containsKey(Telephony.Sms.DATE)) row.put(Telephony.Sms.DATE, System.currentTimeMillis())
        rows += row
        return ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, rows.size.toLong())
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        // Tests must grant READ_SMS first; otherwise every query throws.
        if (context!!.checkCallingOrSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("Permission Denial: reading SMS requires android.permission.READ_SMS")
        }
        val columns = projection ?: arrayOf(Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE)
        // An inbox URI returns only INBOX rows; any other URI returns every row.
        val inboxOnly = uri.lastPathSegment == "inbox"
        var found = rows.filter { !inboxOnly || it.getAsInteger(Telephony.Sms.TYPE) == Telephony.Sms.MESSAGE_TYPE_INBOX }
        // Only an order that starts with the date column sorts, and "date DESC" puts the newest
        // first; anything else keeps insertion order.
        if (sortOrder?.startsWith(Telephony.Sms.DATE) == true) {
            found = found.sortedBy { it.getAsLong(Telephony.Sms.DATE) }
            if (sortOrder.endsWith("DESC")) found = found.reversed()
        }
        // Values follow the projection's order, and a column that a row lacks comes back null.
        return MatrixCursor(columns).apply { found.forEach { row -> addRow(columns.map { row.get(it) }) } }
    }

    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        fun install() = Robolectric.setupContentProvider(DeviceSmsStore::class.java, "sms")

        /** A message arriving on the phone. */
        fun receive(context: Context, from: String, body: String, at: Long) {
            // Inserting through the inbox URI gives the row the INBOX type.
            context.contentResolver.insert(Telephony.Sms.Inbox.CONTENT_URI, ContentValues().apply {
                put(Telephony.Sms.ADDRESS, from)
                put(Telephony.Sms.BODY, body)
                put(Telephony.Sms.DATE, at)
            })
        }
    }
}
