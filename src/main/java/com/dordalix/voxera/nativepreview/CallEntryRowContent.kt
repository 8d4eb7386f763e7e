package com.dordalix.voxera.nativepreview

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date

/**
 * Renders one call-history row: a tinted icon badge, the text details, and call/details actions
 * when the number has a digit.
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
                        // The badge reuses the call tint at 14% alpha, so the icon inside stays
                        // readable against it.
                        Surface(
                            modifier = Modifier.size(48.dp),
                            shape = CircleShape,
                            color = callTint.copy(alpha = 0.14f)
                        ) { CallIconContent(match, callIcon, callTint) }
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // A contact name wins over the raw number; a blank number with no
                            // contact shows the localized private-number label.
                            Text(match?.displayName ?: call.phone.ifBlank { NativeCallHistoryScreenT(locale, "private_number") }, style = MaterialTheme.typography.titleMedium)
                            // The number moves to a second line only when a contact name took the
                            // title.
                            if (match != null && call.phone.isNotBlank()) Text(call.phone, style = MaterialTheme.typography.bodySmall)
                            Text(NativeCallHistoryText.callType(locale, call.kind), style = MaterialTheme.typography.bodySmall)
                            // Uses the JVM default locale, not the locale string passed in, for
                            // short date and time.
                            Text(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(call.dateMillis)), style = MaterialTheme.typography.labelSmall)
                            // Zero-length calls show no duration line.
                            if (call.durationSeconds > 0L) Text(NativeCallHistoryScreenF(locale, "duration", "seconds" to call.durationSeconds.toString()), style = MaterialTheme.typography.labelSmall)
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
