/*
 * Renders the encrypted conversation and drives its polling, sending and read-marking. All screen
 * state lives in remembered MutableStates created once per composition and passed by reference
 * into helpers declared elsewhere (findRecipient, refreshConversation, sendComposed), which fill
 * recipient, secured, messages and chatHistory. There are three stages: without a session only a
 * notice shows; with no recipient, a number field and the contact list lead to findRecipient; once
 * a recipient is set, a loop polls every three seconds, repeating setup until secured turns true
 * and then refreshing the history. An active call replaces the conversation view, and the Composer
 * switches between text entry, reaction chips and delete confirmation according to the pending
 * compose action.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Six reaction strings offered as chips when the compose action is REACTION; the chosen one is
 * sent as the message body.
 */
private val REACTIONS = listOf("\ud83d\udc4d", "\u2764\ufe0f", "\ud83d\ude02", "\ud83d\ude2e", "\ud83d\ude22", "\ud83d\ude4f")

/**
 * The encrypted conversation: without a recipient, a number field and the phone's contacts to
 * start a chat; then the history as bubbles and the composer. action (reply, edit, delete or react
 * on a message) arrives from the inbox; once it is sent onActionHandled is called. draft prefills
 * the composer (forward). Attachments, voice/video notes and calls hook in where marked.
 */
@Composable
fun NativeV3InboxScreen(
    replyRequest: Long,
    phone: String?,
    action: NativeChatComposeAction?,
    draft: String?,
    callPacket: NativeCallPacket?,
    onBack: () -> Unit,
    onActionHandled: () -> Unit,
) {
    val locale = LocalVoxeraLocale.current
    val app = LocalContext.current.applicationContext
    // Read on each composition; a null session stops the screen after the header.
    val session = NativeQaSession.value
    val scope = rememberCoroutineScope()
    // remember keeps a single gateway for this composition, shared by the attachment saver and the
    // media row.
    val api = remember { VoxeraApiGateway("https://messaging-gateway.example") }
    // Seeded from phone only on first composition; remember has no key, so later changes to the
    // phone parameter are not picked up.
    val phoneState = remember { mutableStateOf(phone.orEmpty()) }
    val recipient = remember { mutableStateOf("") }
    val searching = remember { mutableStateOf(false) }
    val enrolled = remember { mutableStateOf(false) }
    val secured = remember { mutableStateOf(false) }
    val messages = remember { mutableStateOf<List<NativeChatBubble>>(emptyList()) }
    val chatHistory = remember { mutableStateOf<List<PendingChatMessage>>(emptyList()) }
    val status = remember { mutableStateOf("") }
    // An EDIT action prefills the composer with the message's original text; any other case uses
    // the forwarded draft or an empty field.
    val text = remember { mutableStateOf(if (action?.kind == NativeChatEventWire.Kind.EDIT) action.originalText else draft.orEmpty()) }
    // Working copy of action that the screen clears after a send or cancel; the action parameter
    // itself is read only at first composition.
    val composeAction = remember { mutableStateOf(action) }
    val sending = remember { mutableStateOf(false) }
    val contacts = remember { mutableStateOf<List<NativePhoneContact>>(emptyList()) }
    // Calls: an incoming offer's Answer sets activeCall (NativeV3InboxMessageBubble); callPacket
    // is the packet the inbox opened the chat for. While set, NativeRealtimeCallScreen is shown.
    val activeCall = remember { mutableStateOf(callPacket?.let { NativeCallLaunch(it.id, it.media, it.sdp) }) }
    // Attachments: "Verify and save" sets pendingDownload and launches the saver, which saves the
    // verified attachment into the chosen document.
    val pendingDownload = remember { mutableStateOf<NativeV3AttachmentDescriptor?>(null) }
    val attachmentSaver = rememberNativeV3AttachmentSaver(session, api, pendingDownload, sending, status)

    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp)) {
        Row {
            TextButton(onClick = onBack) { Text(NativeV3InboxText.text(locale, "back")) }
            Text(NativeV3InboxText.text(locale, "title"), style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp))
        }
        // The early return from the Column also skips the effects below, so nothing polls without
        // a session.
        if (session == null) {
            Text(NativeV3InboxText.text(locale, "login_required"))
            return@Column
        }

        LaunchedEffect(session) {
            // Contacts load on IO; any exception while loading yields an empty list.
            contacts.value = withContext(Dispatchers.IO) { runCatching { loadPhoneContacts(app) }.getOrDefault(emptyList()) }
            // Opened for a known number (reply from the inbox): find it right away.
            if (phoneState.value.isNotBlank()) {
                findRecipient(phoneState.value, session, scope, searching, enrolled, api, app, recipient, secured, messages, chatHistory, status)
            }
        }
        // Until every device is confirmed the setup pass is repeated; then new messages are
        // received every few seconds.
        LaunchedEffect(recipient.value, secured.value) {
            // Keyed on recipient and secured, so the effect restarts when either changes, e.g.
            // secured turning true cancels the setup loop and starts the refresh loop.
            if (recipient.value.isEmpty()) return@LaunchedEffect
            while (true) {
                // The wait comes first, so the first pass runs three seconds after the effect
                // starts and each later pass three seconds after the previous one.
                delay(3_000)
                if (!secured.value) {
                    // Skipped while a search is already running, so setup passes don't overlap.
                    if (!searching.value) findRecipient(phoneState.value, session, scope, searching, enrolled, api, app, recipient, secured, messages, chatHistory, status)
                } else {
                    // A tick refreshes only when a confirmed recipient resolves for the current
                    // phone and recipient; otherwise it does nothing.
                    confirmedRecipient(app, session, phoneState.value, recipient.value)?.let {
                        refreshConversation(app, session, it, messages, chatHistory)
                    }
                }
            }
        }

        // A call takes the conversation's place until it ends; the effects above keep receiving.
        activeCall.value?.let { launch ->
            confirmedRecipient(app, session, phoneState.value, recipient.value)?.let { peer ->
                NativeRealtimeCallScreen(launch, peer.user, peer.devices.map { it.id }, peer.phone) { activeCall.value = null }
                // If no confirmed peer resolves, the call screen is not shown and the conversation
                // renders below while activeCall stays set.
                return@Column
            }
        }

        if (status.value.isNotEmpty()) Text(NativeV3InboxText.status(locale, status.value), style = MaterialTheme.typography.bodySmall)

        if (recipient.value.isEmpty()) {
            OutlinedTextField(
                value = phoneState.value,
                onValueChange = { phoneState.value = it.trim() },
                label = { Text(NativeV3InboxText.text(locale, "phone_label")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The number must be a plus sign, a nonzero first digit and 7 to 14 more digits:
            // +12345678 (8 digits) is the shortest accepted, while +0123456789 or 12345678 are
            // refused.
            Button(
                enabled = !searching.value && Regex("^\\+[1-9][0-9]{7,14}$").matches(phoneState.value),
                onClick = { findRecipient(phoneState.value, session, scope, searching, enrolled, api, app, recipient, secured, messages, chatHistory, status) },
            ) {
                ComposableSingletonsNativeV3InboxScreen.searchIcon()
                Text(NativeV3InboxText.text(locale, if (searching.value) "searching" else "search_recipient"))
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each item gets the whole contact list plus its index, and the same state holders
                // as the search button, so picking a contact can start the same lookup.
                items(contacts.value.size) { index ->
                    PhoneContactItem(
                        contacts.value, index, phoneState, session, scope, app, recipient, chatHistory, locale,
                        searching, enrolled, api, secured, messages, status,
                    )
                }
            }
            // Nothing below is shown until a recipient has been found.
            return@Column
        }

        Text(NativeV3InboxText.format(locale, "recipient", "phone" to phoneState.value))
        // The device count shows 0 while no confirmed recipient resolves.
        Text(
            NativeV3InboxText.text(locale, if (secured.value) "device_active" else "device_verifying") + " · " +
                NativeV3InboxText.format(
                    locale,
                    "devices",
                    "count" to (confirmedRecipient(app, session, phoneState.value, recipient.value)?.devices?.size ?: 0).toString(),
                ),
            style = MaterialTheme.typography.bodySmall,
        )
        val listState = rememberLazyListState()
        // Keyed on the list size, so the list jumps to the last bubble when messages are added or
        // removed, but not when an existing one changes.
        LaunchedEffect(messages.value.size) { if (messages.value.isNotEmpty()) listState.scrollToItem(messages.value.size - 1) }
        val bubbles = messages.value
        val bubbleItem = NativeV3InboxScreenBubbleItem(bubbles, locale, activeCall, attachmentSaver, sending, pendingDownload)
        LazyColumn(Modifier.weight(1f), state = listState, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Keys come from each bubble's id, so item state follows the message rather than its
            // position.
            items(bubbles.size, key = NativeV3InboxScreenItemKey({ (it as NativeChatBubble).id }, bubbles)) { index ->
                Column {
                    // chatHistory is read at the same index as messages; getOrNull makes a shorter
                    // history show no quote instead of failing, and a reply target missing from
                    // history shows the missing-original text.
                    chatHistory.value.getOrNull(index)?.replyTo?.let { target ->
                        Text(
                            chatHistory.value.firstOrNull { it.id == target }?.let { displayMessage(locale, it.text) }
                                ?: NativeSealedInboxText.text(locale, "reply_original_missing"),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    bubbleItem(this@items, index)
                    // Choosing an action replaces any pending one; EDIT also loads the original
                    // text into the composer for changing.
                    MessageActions(chatHistory.value.getOrNull(index), locale) { composeAction.value = it; if (it.kind == NativeChatEventWire.Kind.EDIT) text.value = it.originalText }
                }
            }
        }
        Composer(
            locale,
            composeAction.value,
            text,
            sending.value,
            secured.value,
            onCancel = { composeAction.value = null; text.value = "" },
            onSend = { body ->
                val target = confirmedRecipient(app, session, phoneState.value, recipient.value) ?: run {
                    // Without a confirmed recipient the send is refused with the session status,
                    // and sending is never set.
                    status.value = V3_STATUS_SESSION
                    return@Composer
                }
                sending.value = true
                scope.launch {
                    // composeAction.value is read inside the coroutine, i.e. at the moment the
                    // send starts.
                    val sent = sendComposed(app, session, target, body, composeAction.value)
                    // On rejection, V3_STATUS_INVALID is shown as is and other reasons go through
                    // v3ErrorStatus; unavailability always goes through v3ErrorStatus.
                    when (sent) {
                        is NativeOperation.Success -> {
                            status.value = V3_STATUS_ACTIVE
                            text.value = ""
                            // Whether an action was pending is captured before it is cleared, so
                            // onActionHandled fires only for a reply, edit, delete or reaction,
                            // and only after the refresh.
                            val handled = composeAction.value != null
                            composeAction.value = null
                            refreshConversation(app, session, target, messages, chatHistory)
                            if (handled) onActionHandled()
                        }
                        is NativeOperation.Rejected -> status.value = if (sent.reason == V3_STATUS_INVALID) sent.reason else v3ErrorStatus(sent.reason)
                        is NativeOperation.Unavailable -> status.value = v3ErrorStatus(sent.reason)
                    }
                    // All three outcomes fall through to here, so the button is re-enabled after
                    // each completed send.
                    sending.value = false
                }
            },
            onMarkRead = {
                scope.launch {
                    val item = withContext(Dispatchers.IO) {
                        // The conversation list is loaded on IO and matched by recipient user id;
                        // a failed load yields null and the press does nothing.
                        loadConversationItems(app, session, locale).getOrNull()?.firstOrNull { it.userId == recipient.value }
                    }
                    if (item != null && item.unreadQueueIds.isNotEmpty()) {
                        // At most the first 200 unread queue ids are passed, e.g. with 250 unread
                        // only 200 go out; runCatching swallows a failure, and the refresh below
                        // still runs.
                        runCatching { markConversationReadIfCurrent(session, app, item, item.unreadQueueIds.take(200)) }
                        confirmedRecipient(app, session, phoneState.value, recipient.value)?.let {
                            refreshConversation(app, session, it, messages, chatHistory)
                        }
                    }
                }
            },
        )
        // Attachments and voice/video notes end as a descriptor in the composer's text; calls set
        // activeCall.
        NativeV3InboxMediaActions(session, api, locale, text, status, sending, activeCall, callsEnabled = secured.value)
    }
}

/** Reply, react, and for own messages edit and delete, on a structured message. */
@Composable
private fun MessageActions(message: PendingChatMessage?, locale: String, onAction: (NativeChatComposeAction) -> Unit) {
    // Deleted messages and those that are not structured get no actions.
    if (message == null || message.deleted || !message.structured) return
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        TextButton(onClick = { onAction(NativeChatComposeAction(NativeChatEventWire.Kind.REPLY, message.id, message.text)) }) {
            Text(NativeSealedInboxText.text(locale, "reply"))
        }
        TextButton(onClick = { onAction(NativeChatComposeAction(NativeChatEventWire.Kind.REACTION, message.id, message.text)) }) {
            Text(NativeSealedInboxText.text(locale, "react"))
        }
        // Edit appears only for editable messages and delete only for outgoing ones, so the two
        // can differ.
        if (message.editable) {
            TextButton(onClick = { onAction(NativeChatComposeAction(NativeChatEventWire.Kind.EDIT, message.id, message.text)) }) {
                Text(NativeSealedInboxText.text(locale, "edit"))
            }
        }
        if (message.outgoing) {
            TextButton(onClick = { onAction(NativeChatComposeAction(NativeChatEventWire.Kind.DELETE, message.id, message.text)) }) {
                Text(NativeSealedInboxText.text(locale, "delete"))
            }
        }
        // Reactions from every map entry are flattened into one string, in the map's order, and
        // shown only when there is at least one.
        message.reactions.values.flatten().takeIf { it.isNotEmpty() }?.let { Text(it.joinToString(""), Modifier.padding(top = 12.dp)) }
    }
}

/**
 * Shows the pending action's banner, then one of three inputs chosen by the action kind: reaction
 * chips, a delete button that sends an empty body, or the text field with Send and Mark read.
 * Every send control needs secured and not sending, and Send also needs non-blank text.
 */
@Composable
private fun Composer(
    locale: String,
    action: NativeChatComposeAction?,
    text: androidx.compose.runtime.MutableState<String>,
    sending: Boolean,
    secured: Boolean,
    onCancel: () -> Unit,
    onSend: (String) -> Unit,
    onMarkRead: () -> Unit,
) {
    // The banner shows the original message cut to its first 80 characters, with × clearing the
    // action through onCancel.
    action?.let {
        Row {
            Text(
                NativeSealedInboxText.text(
                    locale,
                    when (it.kind) {
                        NativeChatEventWire.Kind.REPLY -> "reply"
                        NativeChatEventWire.Kind.EDIT -> "edit"
                        NativeChatEventWire.Kind.DELETE -> "delete_message"
                        NativeChatEventWire.Kind.REACTION -> "react"
                        // A TEXT action is labelled the same as a reply.
                        NativeChatEventWire.Kind.TEXT -> "reply"
                    },
                ) + ": " + displayMessage(locale, it.originalText).take(80),
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.weight(1f).padding(top = 12.dp),
            )
            TextButton(onClick = onCancel) { Text("×") }
        }
    }
    when (action?.kind) {
        NativeChatEventWire.Kind.REACTION -> Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            REACTIONS.forEach { emoji -> AssistChip(enabled = secured && !sending, onClick = { onSend(emoji) }, label = { Text(emoji) }) }
        }
        // Delete sends an empty body; the screen's onSend passes it to sendComposed together with
        // the pending DELETE action.
        NativeChatEventWire.Kind.DELETE -> Button(enabled = secured && !sending, onClick = { onSend("") }) {
            Text(NativeV3InboxText.text(locale, "confirm_encrypted_delete"))
        }
        else -> {
            OutlinedTextField(
                value = text.value,
                onValueChange = { text.value = it },
                label = { Text(NativeV3InboxText.text(locale, "message_label")) },
                modifier = Modifier.fillMaxWidth(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(enabled = secured && !sending && text.value.isNotBlank(), onClick = { onSend(text.value) }) {
                    Text(NativeV3InboxText.text(locale, if (sending) "sending" else "send_encrypted"))
                }
                // Mark read stays enabled whatever the secured or sending state.
                TextButton(onClick = onMarkRead) { Text(NativeV3InboxText.text(locale, "mark_read")) }
            }
        }
    }
}
