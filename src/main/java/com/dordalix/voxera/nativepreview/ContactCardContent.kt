package com.dordalix.voxera.nativepreview

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The body of a contact card in the new-chat list: the saved name and number. */
@Composable
internal fun ContactCardContent(contact: NativePhoneContact) {
    Column(Modifier.padding(12.dp)) {
        Text(contact.displayName, style = MaterialTheme.typography.titleSmall)
        Text(contact.phone, style = MaterialTheme.typography.bodySmall)
    }
}
