/*
 * Draws a centered SMS avatar: high-risk messages get a security icon in the theme's error color,
 * others a one-character initial.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

@Composable
internal fun NativeSmsAvatar(
    highRisk: Boolean,
    match: NativeContactMatch?,
    sms: NativeSmsEntry,
) {
    run {
        Box(contentAlignment = Alignment.Center) {
            if (highRisk) {
                Icon(
                    imageVector = Icons.Filled.Security,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.error,
                )
            } else {
                // Uses the raw address when no contact matches, keeps only letters and digits, and
                // uppercases the first one; for example "+1 555" gives "1".
                val initial = (match?.displayName ?: sms.address)
                    .filter { it.isLetterOrDigit() }
                    .take(1)
                    .uppercase()
                Text(
                    text = initial.ifBlank { "#" },
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}
