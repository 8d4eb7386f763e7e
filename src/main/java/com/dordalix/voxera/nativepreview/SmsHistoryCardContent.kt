/*
 * Renders one SMS history row: a circular avatar tinted by scam risk, the sender with a short
 * time, a two-line body preview and a category line. Category and risk are derived from the
 * message body. Text comes from the localization lambdas, keyed by locale.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SmsHistoryCardContent(
    private val sms: NativeSmsEntry,
    private val match: NativeContactMatch?,
    private val locale: String,
    private val threadCount: Int,
    // Localization helpers owned by the enclosing screen.
    private val t: (String, String) -> String,
    private val categoryLabel: (String, String) -> String
) {
    /**
     * As a ColumnScope extension, this can only be called inside a Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Recomputed only when sms.id or sms.body changes, so recomposition doesn't reclassify
            // the body.
            val category = remember(sms.id, sms.body) { NativeSmsClassifier.category(sms.body) }
            // Only the exact string "high" counts as high risk; any other result gets the primary
            // tint.
            val highRisk = remember(sms.id, sms.body) { NativeScamRules.risk(sms.body) == "high" }
            Surface(
                modifier = Modifier.size(48.dp),
                shape = CircleShape,
                color = if (highRisk) MaterialTheme.colorScheme.error.copy(alpha = .14f) else MaterialTheme.colorScheme.primary.copy(alpha = .14f),
            ) {
                NativeSmsAvatar(highRisk, match, sms)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                    // Falls back from contact name to the address, then to the localized
                    // unknown_sender text if the address is blank.
                    val displayName = match?.displayName ?: sms.address.ifBlank { t(locale, "unknown_sender") }
                    Text(displayName, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    // Uses the device's default locale and time zone, not the locale parameter.
                    Text(java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(java.util.Date(sms.timestamp)), style = MaterialTheme.typography.labelSmall)
                }
                // The raw address is shown only when a contact name replaced it above.
                if (match != null) Text(sms.address, style = MaterialTheme.typography.labelSmall)
                Text(nativeSmsListPreview(sms.body, locale), maxLines = 2, style = MaterialTheme.typography.bodyMedium)
                // Count is appended only for threads of 2 or more, e.g. "label · 3".
                Text(categoryLabel(locale, category) + if (threadCount > 1) " · $threadCount" else "", style = MaterialTheme.typography.labelSmall, color = if (highRisk) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
