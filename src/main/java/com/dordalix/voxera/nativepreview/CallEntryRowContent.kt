/*
 * Renders one call-history row: a round 48dp badge holding the contact photo or a tinted call-type
 * icon, a text column with name or number, call type, date and duration, and two action buttons.
 * The entry and optional contact match flow into Content, which must be invoked inside a
 * ColumnScope because it is declared as an extension on it. Both buttons route through
 * openOrReport, which starts an intent and, if that throws, writes the key "no_phone_app" into the
 * statusKey state supplied by the caller.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date

/**
 * Holds everything one row needs; statusKey is the only mutable input, and only the button
 * callbacks write to it.
 */
private class CallEntryRowContent(
    private val callTint: Color,
    private val call: NativeCallEntry,
    private val context: Context,
    private val match: NativeContactMatch?,
    private val callIcon: ImageVector,
    private val locale: String,
    private val statusKey: MutableState<String>
) {
    @Composable
fun ColumnScope.Content() {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The badge background is the call tint at 14% alpha, so the icon drawn in
                        // full tint stands out against it.
                        Surface(
                            modifier = Modifier.size(48.dp),
                            shape = CircleShape,
                            color = callTint.copy(alpha = 0.14f)
                        ) { CallIconContent(match, callIcon, callTint) }
                        // weight(1f) gives the text column all leftover width, which keeps the
                        // action buttons pinned to the row's end.
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // The title falls back in steps: contact name, then the raw number,
                            // then for a blank number the localized "private_number" text; with no
                            // match and phone "" the row reads as a private number.
                            Text(match?.displayName ?: call.phone.ifBlank { NativeCallHistoryText.text(locale, "private_number") }, style = MaterialTheme.typography.titleMedium)
                            // The number gets its own line only when the title shows a contact
                            // name, otherwise it would appear twice.
                            if (match != null && call.phone.isNotBlank()) Text(call.phone, style = MaterialTheme.typography.bodySmall)
                            Text(NativeCallHistoryText.callType(locale, call.kind), style = MaterialTheme.typography.bodySmall)
                            // Uses the default locale's SHORT date and time pattern, not the
                            // locale parameter.
                            Text(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(call.dateMillis)), style = MaterialTheme.typography.labelSmall)
                            // Zero-length calls show no duration; a 95-second call passes "95" as
                            // the seconds argument, unconverted.
                            if (call.durationSeconds > 0L) Text(NativeCallHistoryText.format(locale, "duration", "seconds" to call.durationSeconds.toString()), style = MaterialTheme.typography.labelSmall)
                        }
                        // Call actions are only offered when the number contains at least one digit
                        if (call.phone.any { it.isDigit() }) {
                            IconButton(onClick = { startCall(context, call, statusKey) }) { CallActionIcon(locale) }
                            IconButton(onClick = { openCallDetails(context, call, statusKey) }) {
                                CallDetailsIcon()
                            }
                        }
                    }
    }
}

/** The contact's photo when the number has one, else the call-type icon in the call tint. */
@Composable
private fun CallIconContent(match: NativeContactMatch?, icon: ImageVector, tint: Color) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        val avatar = match?.avatar
        // The avatar is read once into a local so the null check covers the Image call.
        if (avatar != null) Image(avatar, match.displayName, Modifier.fillMaxSize().clip(CircleShape))
        else Icon(icon, contentDescription = null, tint = tint)
    }
}

@Composable
private fun CallActionIcon(locale: String) {
    Icon(Icons.Filled.Call, contentDescription = NativeCallHistoryText.text(locale, "dial"))
}

@Composable
private fun CallDetailsIcon() {
    // No content description is given, so the details button has no spoken label.
    Icon(Icons.Filled.Info, contentDescription = null)
}

/** Hands the number to the phone app's dialer (no CALL_PHONE); without a phone app the status says so. */
private fun startCall(context: Context, call: NativeCallEntry, statusKey: MutableState<String>) {
    // ACTION_DIAL only pre-fills the dialer; the user still presses call.
    openOrReport(context, Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", call.phone, null)), statusKey)
}

/** Shows the number's saved contact, or offers to save it, in the contacts app. */
private fun openCallDetails(context: Context, call: NativeCallEntry, statusKey: MutableState<String>) {
    openOrReport(context, Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.fromParts("tel", call.phone, null)), statusKey)
}

/**
 * Any Exception, such as no activity handling the intent, is reduced to the status key; the dial
 * and contacts actions report the same key.
 */
private fun openOrReport(context: Context, intent: Intent, statusKey: MutableState<String>) {
    try {
        context.startActivity(intent)
    } catch (_: Exception) {
        statusKey.value = "no_phone_app"
    }
}
