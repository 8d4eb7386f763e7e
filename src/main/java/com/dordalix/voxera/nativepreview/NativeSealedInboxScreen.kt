/*
 * Shows the conversation list and, once one is picked, that conversation's history, all driven
 * from a few remembered states. A LaunchedEffect keyed on the session and the refresh counter
 * loads items on the IO dispatcher, so bumping refresh after a sync or a mark-read reloads
 * everything. selectedUser holds only a user id, and the detail is looked up in the current items
 * on each recomposition, so a reload updates the open conversation. A second effect marks the open
 * conversation read while the screen is resumed. The list view filters the loaded items by the
 * unread chip and the search text.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The received-messages list of the chats tab: one card per confirmed Aegis V3 conversation, with
 * search, an all/unread filter and "sync now". A selected conversation shows its history read-only;
 * reply, edit, delete and react open the conversation with a NativeChatComposeAction, forward opens
 * a new chat with the text as draft. onOpenCalls and onContinueConversationAction are the call
 * entries of the conversation (NativeConversationHub routes both to it).
 */
@Composable
fun NativeSealedInboxScreen(
    onOpenChats: () -> Unit,
    onContinueConversation: (String?) -> Unit,
    onOpenCalls: (String?) -> Unit,
    onContinueConversationAction: (String?, NativeCallPacket?) -> Unit,
    onOpenConversationAction: (String?, NativeChatComposeAction?) -> Unit,
    onOpenChat: (String?) -> Unit,
) {
    val locale = LocalVoxeraLocale.current
    val app = LocalContext.current.applicationContext
    val session = NativeQaSession.value
    val scope = rememberCoroutineScope()
    // A counter whose only job is to key the loading effect; incrementing it from any callback
    // reruns loadConversationItems.
    val refresh = remember { mutableIntStateOf(0) }
    // An empty string means no status line is shown anywhere on the screen.
    val status = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // marking disables the manual mark-read button while a mark runs, just as busy disables the
    // sync button.
    val marking = remember { mutableStateOf(false) }
    // null means not loaded yet and shows the loading text, while an empty list means a finished
    // load with no conversations.
    var items by remember { mutableStateOf<List<ConversationItem>?>(null) }
    var query by remember { mutableStateOf("") }
    var unreadOnly by remember { mutableStateOf(false) }
    var selectedUser by remember { mutableStateOf<String?>(null) }
    // Read as state so the mark-read effect restarts when the app goes to the background or comes
    // back to the foreground.
    val lifecycle by LocalLifecycleOwner.current.lifecycle.currentStateAsState()

    // Returning here skips both effects as well, so loading and marking happen only while a
    // session exists.
    if (session == null) {
        Text(NativeSealedInboxText.text(locale, "login"), Modifier.padding(16.dp))
        return
    }

    // onFailure leaves items untouched, so after a failed reload the previous list stays visible
    // under the verify_failed status.
    LaunchedEffect(session, refresh.intValue) {
        val loaded = withContext(Dispatchers.IO) { loadConversationItems(app, session, locale) }
        loaded
            .onSuccess { items = it }
            .onFailure { status.value = NativeSealedInboxText.text(locale, "verify_failed") }
    }
    // If a reload drops that user, selected becomes null and the list view shows again, although
    // selectedUser still holds the old id.
    val selected = items?.firstOrNull { it.userId == selectedUser }

    // A conversation open on screen in the foreground is marked read once its messages are shown.
    LaunchedEffect(selected?.userId, selected?.unreadQueueIds, lifecycle) {
        val conversation = selected ?: return@LaunchedEffect
        // The decision combines foreground state, whether a session still exists, whether the
        // selection still matches this conversation, and the unread count.
        if (nativeSealedConversationMayMarkRead(
                lifecycle.isAtLeast(Lifecycle.State.RESUMED),
                NativeQaSession.value != null,
                selectedUser,
                conversation.userId,
                conversation.unread,
            )
        ) {
            // At most 200 queue ids go out per attempt, and any thrown error counts as not marked.
            // For example, with 450 unread ids the first pass sends 200; a success bumps refresh,
            // and if the reload changes unreadQueueIds this effect runs again for the next batch.
            val marked = runCatching {
                markConversationReadIfCurrent(session, app, conversation, conversation.unreadQueueIds.take(200))
            }.getOrDefault(false)
            if (marked) refresh.intValue += 1
        }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp)) {
        // The detail view replaces the list entirely, and return@Column skips the buttons, search
        // and filters below it.
        if (selected != null) {
            // Clearing only the id goes back to the list; the loaded items are kept.
            TextButton(onClick = { selectedUser = null }) { Text(NativeSealedInboxText.text(locale, "back_all")) }
            // marking is set before the coroutine starts, so the button is disabled at once. Reply
            // and the actions pass the conversation's phone, which may be null, and forward passes
            // only the message text.
            SealedConversationDetail(
                selected,
                locale,
                markBusy = marking.value,
                onMarkRead = {
                    marking.value = true
                    scope.launch { markConversationReadAndRefresh(app, session, selected, refresh, locale, status, marking) }
                },
                onReply = { onContinueConversation(selected.phone) },
                onAction = { action -> onOpenConversationAction(selected.phone, action) },
                onForward = { text -> onOpenChat(text) },
            )
            // Without a phone number the reply button is disabled, so this line explains why.
            if (selected.phone == null) Text(NativeSealedInboxText.text(locale, "reply_help"), style = MaterialTheme.typography.bodySmall)
            if (status.value.isNotEmpty()) Text(status.value, style = MaterialTheme.typography.bodySmall)
            return@Column
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onOpenChats) { Text(NativeSealedInboxText.text(locale, "new_chat")) }
            // busy and the syncing text are set before launching, so a second tap is blocked while
            // runInboxSync works with the same status, refresh and busy states.
            TextButton(
                enabled = !busy.value,
                onClick = {
                    busy.value = true
                    status.value = NativeSealedInboxText.text(locale, "syncing")
                    scope.launch { runInboxSync(app, locale, status, refresh, busy) }
                },
            ) { Text(NativeSealedInboxText.text(locale, "refresh")) }
        }
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            label = { Text(NativeSealedInboxText.text(locale, "search_messages")) },
            leadingIcon = ComposableSingletonsNativeV3InboxScreen.searchIcon,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        val all = items
        // This counts conversations with unread messages, not messages, over all loaded items
        // whatever the search says. For example, unread counts of 5, 0 and 2 give 2.
        val unreadTotal = all.orEmpty().count { it.unread > 0 }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = !unreadOnly, onClick = { unreadOnly = false }, label = { Text(NativeSealedInboxText.text(locale, "all")) })
            FilterChip(
                selected = unreadOnly,
                onClick = { unreadOnly = true },
                label = { Text(NativeSealedInboxText.format(locale, "unread_count", "count" to unreadTotal.toString())) },
            )
        }
        if (status.value.isNotEmpty()) Text(status.value, style = MaterialTheme.typography.bodySmall)
        // null and empty are told apart: null is still loading, while empty is a load that found
        // nothing.
        when {
            all == null -> Text(NativeSealedInboxText.text(locale, "status_loading"))
            all.isEmpty() -> Text(NativeSealedInboxText.text(locale, "no_conversations"))
            else -> {
                // The name and message texts match case-insensitively, but the phone number must
                // match as typed. A blank or whitespace-only query lets every item through.
                val needle = query.trim()
                val shown = all
                    .filter { !unreadOnly || it.unread > 0 }
                    .filter { item ->
                        needle.isEmpty() ||
                            item.displayName.contains(needle, ignoreCase = true) ||
                            item.phone?.contains(needle) == true ||
                            item.messages.any { it.text.contains(needle, ignoreCase = true) }
                    }
                // The no-unread text appears only with the unread filter on; a search with no
                // match under All leaves an empty list.
                if (shown.isEmpty() && unreadOnly) Text(NativeSealedInboxText.text(locale, "no_unread"))
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // User ids must be unique within items, because LazyColumn requires distinct
                    // keys.
                    items(shown, key = { it.userId }) { item ->
                        SealedConversationCard(item, locale) { selectedUser = item.userId }
                    }
                }
            }
        }
    }
}

/**
 * One tappable card per conversation, with the avatar when there is one, the name, a one-line
 * preview, and the unread count when it is above zero.
 */
@Composable
private fun SealedConversationCard(item: ConversationItem, locale: String, onOpen: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            item.avatar?.let {
                Image(it, NativeSealedInboxText.text(locale, "photo_desc"), Modifier.size(40.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(item.displayName, style = MaterialTheme.typography.titleMedium)
                // The mine prefix is chosen from the last entry of messages, while the preview
                // text itself comes from item.preview.
                val last = item.messages.lastOrNull()
                Text(
                    (if (last?.outgoing == true) NativeSealedInboxText.text(locale, "mine") else "") + item.preview,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                )
            }
            if (item.unread > 0) Text(item.unread.toString(), color = MaterialTheme.colorScheme.primary)
        }
    }
}

/**
 * Renders the header, the reply and mark-read buttons, and the full history. Each action chip
 * hands onAction a NativeChatComposeAction holding the kind, the target message id and that
 * message's text.
 */
@Composable
private fun SealedConversationDetail(
    item: ConversationItem,
    locale: String,
    markBusy: Boolean,
    onMarkRead: () -> Unit,
    onReply: () -> Unit,
    onAction: (NativeChatComposeAction) -> Unit,
    onForward: (String) -> Unit,
) {
    Text(item.displayName, style = MaterialTheme.typography.titleLarge)
    Text(
        NativeSealedInboxText.format(
            locale,
            "history_summary",
            "count" to item.messages.size.toString(),
            "unread" to item.unread.toString(),
        ),
        style = MaterialTheme.typography.bodySmall,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = onReply, enabled = item.phone != null) { Text(NativeSealedInboxText.text(locale, "reply_encrypted")) }
        // Mark-read appears only while unread is above zero and stays disabled while a mark is
        // running.
        if (item.unread > 0) TextButton(onClick = onMarkRead, enabled = !markBusy) { Text(NativeSealedInboxText.text(locale, "mark_read")) }
    }
    Spacer(Modifier.size(8.dp))
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Message ids must be unique within a conversation, since they are the lazy keys.
        items(item.messages, key = { it.id }) { message ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(10.dp)) {
                    // The quoted original is looked up only among this conversation's loaded
                    // messages. A target not found shows reply_original_missing, and a deleted one
                    // shows the deleted text instead of its content.
                    message.replyTo?.let { target ->
                        val original = item.messages.firstOrNull { it.id == target }
                        Text(
                            original?.let { if (it.deleted) NativeSealedInboxText.text(locale, "deleted") else displayMessage(locale, it.text) } ?: NativeSealedInboxText.text(locale, "reply_original_missing"),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    Text(
                        if (message.deleted) NativeSealedInboxText.text(locale, "deleted") else displayMessage(locale, message.text),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Outgoing messages show accepted or pending according to serverAccepted; the
                    // read flag is consulted only for incoming ones.
                    val state = when {
                        message.outgoing && message.serverAccepted -> NativeSealedInboxText.text(locale, "accepted")
                        message.outgoing -> NativeSealedInboxText.text(locale, "pending_send")
                        message.read -> NativeSealedInboxText.text(locale, "read")
                        else -> NativeSealedInboxText.text(locale, "unread")
                    }
                    // Missing, zero or negative times are left out. The time of day uses the
                    // device's default locale in short form, not the app locale.
                    val time = message.receivedAtMs?.takeIf { it > 0 }?.let { DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(it)) }
                    // listOfNotNull drops a missing time and an empty reaction string, so a bare
                    // incoming message reads as received · unread. Reactions from every key are
                    // concatenated with no separator.
                    Text(
                        listOfNotNull(
                            NativeSealedInboxText.text(locale, if (message.outgoing) "sent" else "received"),
                            time,
                            state,
                            message.reactions.values.flatten().joinToString("").takeIf { it.isNotEmpty() },
                        ).joinToString(" · "),
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // Deleted messages get no action chips at all, not even forward.
                    if (!message.deleted) {
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Reply, react, edit and delete are offered only for structured
                            // messages, while forward appears for every message that is not
                            // deleted.
                            if (message.structured) {
                                AssistChip(
                                    onClick = { onAction(NativeChatComposeAction(NativeChatEventWire.Kind.REPLY, message.id, message.text)) },
                                    label = { Text(NativeSealedInboxText.text(locale, "reply")) },
                                )
                                AssistChip(
                                    onClick = { onAction(NativeChatComposeAction(NativeChatEventWire.Kind.REACTION, message.id, message.text)) },
                                    label = { Text(NativeSealedInboxText.text(locale, "react")) },
                                )
                                if (message.editable) {
                                    AssistChip(
                                        onClick = { onAction(NativeChatComposeAction(NativeChatEventWire.Kind.EDIT, message.id, message.text)) },
                                        label = { Text(NativeSealedInboxText.text(locale, "edit")) },
                                    )
                                }
                                // Delete is limited to outgoing messages, whereas edit depends
                                // only on the editable flag.
                                if (message.outgoing) {
                                    AssistChip(
                                        onClick = { onAction(NativeChatComposeAction(NativeChatEventWire.Kind.DELETE, message.id, message.text)) },
                                        label = { Text(NativeSealedInboxText.text(locale, "delete")) },
                                    )
                                }
                            }
                            AssistChip(onClick = { onForward(message.text) }, label = { Text(NativeSealedInboxText.text(locale, "forward")) })
                        }
                    }
                }
            }
        }
    }
}
