/*
 * Renders one contact of a lazy list as a full-width elevated card whose body comes from
 * ContactCardContent. Tapping the card hands the contact and all the shared screen state to
 * openContact.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.PhoneContactItem(
    items: List<NativePhoneContact>,
    index: Int,
    phone: MutableState<String>,
    session: VoxeraApiGateway.Session,
    scope: CoroutineScope,
    app: Context,
    recipient: MutableState<String>,
    chatHistory: MutableState<List<PendingChatMessage>>,
    locale: String,
    searching: MutableState<Boolean>,
    enrolled: MutableState<Boolean>,
    api: VoxeraApiGateway,
    secured: MutableState<Boolean>,
    messages: MutableState<List<NativeChatBubble>>,
    status: MutableState<String>
) {
    // index must be within items, or this throws before anything is drawn.
    val contact = items[index]
    // The click lambda captures the contact read during this composition, so it opens the same
    // contact the card shows.
    ElevatedCard(
        onClick = {
            openContact(contact, phone, session, scope, searching, enrolled, api, app, recipient, secured, messages, chatHistory, locale, status)
        },
        modifier = Modifier
            .fillMaxWidth()
    ) { ContactCardContent(contact) }
}
