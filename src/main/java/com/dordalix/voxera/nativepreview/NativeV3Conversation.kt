package com.dordalix.voxera.nativepreview

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/*
 * The steps of a 1:1 Aegis V3 conversation as NativeV3InboxScreen runs them: find the recipient by
 * phone number, set the session up with each of its devices, send chat events, receive and read.
 * Status texts are the Spanish literals NativeV3InboxText.status translates.
 */

internal const val V3_STATUS_PREPARING = "Preparando Aegis V3..."
internal const val V3_STATUS_UNAVAILABLE = "Destinatario no disponible o no registrado."
internal const val V3_STATUS_ACTIVE = "Canal cifrado Aegis V3 activo."
internal const val V3_STATUS_INVALID = "Mensaje no válido: revisa el texto o la reacción."
internal const val V3_STATUS_AUTHENTICATING = "Autenticando dispositivos."
internal const val V3_STATUS_SESSION = "Sesión no renovada. Envío bloqueado."

internal fun v3ErrorStatus(reason: String) = "Aegis V3: $reason"

/** The recipients of a discoverV3Recipients answer; entries that don't validate are left out. */
internal fun parseV3Recipients(json: JSONObject): List<ChatRecipient> {
    require(json.optInt("protocolVersion") == 3)
    val rows = json.optJSONArray("recipients") ?: return emptyList()
    return (0 until rows.length()).mapNotNull { index ->
        runCatching {
            val row = rows.getJSONObject(index)
            val user = row.getString("userId")
            require(Regex("^[0-9a-fA-F-]{36}$").matches(user))
            val devices = row.getJSONArray("devices")
            val list = (0 until devices.length()).map { position ->
                val device = devices.getJSONObject(position)
                val id = device.getInt("deviceId")
                val identity = device.getString("identityKey")
                // Only the encoding is checked here; the key is pinned and verified by the handshake.
                AegisV3Crypto.decodeCanonical(identity, 32).fill(0)
                require(id in 1..127)
                ChatDevice(id, identity)
            }
            require(list.isNotEmpty() && list.map { it.id }.distinct().size == list.size)
            ChatRecipient(row.getString("phone"), user, list)
        }.getOrNull()
    }
}

/** The account registered for an E.164 number, or null when the number has no registered device. */
internal suspend fun discoverRecipient(
    api: VoxeraApiGateway,
    session: VoxeraApiGateway.Session,
    phone: String,
): NativeOperation<ChatRecipient?> = withContext(Dispatchers.IO) {
    when (val found = discoverSearchedRecipients(api, session, phone)) {
        is NativeOperation.Success -> runCatching {
            NativeOperation.Success(parseV3Recipients(found.value).firstOrNull { it.phone == phone && it.user != session.userId })
        }.getOrElse { NativeOperation.Rejected("v3_discovery_invalid") }
        is NativeOperation.Rejected -> found
        is NativeOperation.Unavailable -> found
    }
}

/**
 * One pass of setting the session up with every device of the recipient: answers the handshake
 * packets waiting from it, and sends a hello where no session exists (unless the peer's hello is
 * being answered). Success(true) once every device has a confirmed session.
 */
internal suspend fun secureRecipient(
    app: Context,
    session: VoxeraApiGateway.Session,
    recipient: ChatRecipient,
): NativeOperation<Boolean> = withContext(Dispatchers.IO) {
    var confirmed = 0
    for (device in recipient.devices) {
        val handshake = AegisV3StagingHandshakeCoordinator(app, device.id, recipient.user, device.identity)
        if (!isSessionEstablished(handshake, session, device)) {
            when (val processed = processHandshake(handshake, session)) {
                is NativeOperation.Success -> Unit
                is NativeOperation.Rejected -> return@withContext processed
                is NativeOperation.Unavailable -> return@withContext processed
            }
        }
        if (isSessionEstablished(handshake, session, device)) {
            confirmed += 1
            continue
        }
        val answering = AegisV3HandshakeStore.shared(app)
            .findOpen(session.userId, session.deviceId, recipient.user, device.id)
            ?.optString("role") == "responder"
        if (!answering) {
            when (val begun = beginHandshake(handshake, session, device)) {
                is NativeOperation.Success -> Unit
                is NativeOperation.Rejected -> return@withContext begun
                is NativeOperation.Unavailable -> return@withContext begun
            }
        }
    }
    NativeOperation.Success(confirmed == recipient.devices.size)
}

/** The recipient with the devices it has confirmed sessions with, as the conversation screen holds it. */
internal fun confirmedRecipient(app: Context, session: VoxeraApiGateway.Session, phone: String, user: String): ChatRecipient? {
    val devices = AegisV3HandshakeStore.shared(app).confirmedPeers(session.userId, session.deviceId)
        .filter { it.userId == user }
        .map { ChatDevice(it.deviceId, it.identityKey) }
    return if (devices.isEmpty()) null else ChatRecipient(phone, user, devices)
}

/**
 * Encodes the composed event (text, or reply/edit/delete/reaction on action's target) and sends it
 * to every confirmed device of the recipient.
 */
internal suspend fun sendComposed(
    app: Context,
    session: VoxeraApiGateway.Session,
    recipient: ChatRecipient,
    text: String,
    action: NativeChatComposeAction?,
): NativeOperation<String> = withContext(Dispatchers.IO) {
    val wire = runCatching {
        val event = when (action?.kind) {
            null, NativeChatEventWire.Kind.TEXT -> NativeChatEventWire.create(NativeChatEventWire.Kind.TEXT, text.trim())
            NativeChatEventWire.Kind.DELETE -> NativeChatEventWire.create(NativeChatEventWire.Kind.DELETE, "", action.targetId)
            NativeChatEventWire.Kind.REACTION -> NativeChatEventWire.create(NativeChatEventWire.Kind.REACTION, text, action.targetId)
            else -> NativeChatEventWire.create(action.kind, text.trim(), action.targetId)
        }
        NativeChatEventWire.encode(event)
    }.getOrNull() ?: return@withContext NativeOperation.Rejected(V3_STATUS_INVALID)
    sendOutgoingToRecipient(app, session, recipient, wire)
}

/** Receives what each device of the recipient sent, then reloads the conversation's history. */
internal suspend fun refreshConversation(
    app: Context,
    session: VoxeraApiGateway.Session,
    recipient: ChatRecipient,
    messages: MutableState<List<NativeChatBubble>>,
    chatHistory: MutableState<List<PendingChatMessage>>,
): NativeOperation<Int> = withContext(Dispatchers.IO) {
    var received = 0
    var outcome: NativeOperation<Int>? = null
    for (device in recipient.devices) {
        val messenger = AegisV3EpochMessageCoordinator(app, device.id, recipient.user, device.identity)
        when (val result = receiveEpochMessages(messenger, session)) {
            is NativeOperation.Success -> received += result.value.size
            is NativeOperation.Rejected -> outcome = result
            is NativeOperation.Unavailable -> outcome = result
        }
    }
    val history = loadConversationItems(app, session, "en").getOrNull()
        ?.firstOrNull { it.userId == recipient.user }
        ?.messages.orEmpty()
    chatHistory.value = history
    messages.value = history.map(::nativeChatBubble)
    outcome ?: NativeOperation.Success(received)
}

/**
 * Finds the recipient registered for the number, remembers the number for its account, and sets
 * the session up with its devices. recipient holds the account id once found; secured turns true
 * when every device is confirmed (the screen repeats the pass until then).
 */
internal fun findRecipient(
    number: String,
    session: VoxeraApiGateway.Session,
    scope: CoroutineScope,
    searching: MutableState<Boolean>,
    enrolled: MutableState<Boolean>,
    api: VoxeraApiGateway,
    app: Context,
    recipient: MutableState<String>,
    secured: MutableState<Boolean>,
    messages: MutableState<List<NativeChatBubble>>,
    chatHistory: MutableState<List<PendingChatMessage>>,
    status: MutableState<String>,
) {
    if (searching.value) return
    searching.value = true
    scope.launch {
        try {
            status.value = V3_STATUS_PREPARING
            if (!enrolled.value) {
                when (val enrollment = enrollDevice(app, session)) {
                    is NativeOperation.Success -> enrolled.value = true
                    is NativeOperation.Rejected -> { status.value = v3ErrorStatus(enrollment.reason); return@launch }
                    is NativeOperation.Unavailable -> { status.value = v3ErrorStatus(enrollment.reason); return@launch }
                }
            }
            val found = when (val discovered = discoverRecipient(api, session, number)) {
                is NativeOperation.Success -> discovered.value
                is NativeOperation.Rejected -> { status.value = v3ErrorStatus(discovered.reason); return@launch }
                is NativeOperation.Unavailable -> { status.value = v3ErrorStatus(discovered.reason); return@launch }
            }
            if (found == null) {
                status.value = V3_STATUS_UNAVAILABLE
                return@launch
            }
            // A number once linked to an account can't be moved to another one (the index throws).
            runCatching { withContext(Dispatchers.IO) { recordSearchedRecipient(app, session, found) } }
                .onFailure { status.value = v3ErrorStatus(it.message ?: "v3_contact_identity_mapping_changed"); return@launch }
            recipient.value = found.user
            status.value = "Confirmando sesiones con ${found.devices.size} dispositivo(s)."
            when (val pass = secureRecipient(app, session, found)) {
                is NativeOperation.Success -> if (pass.value) {
                    withContext(Dispatchers.IO) { recordVerifiedRecipient(app, session, found) }
                    secured.value = true
                    status.value = V3_STATUS_ACTIVE
                    refreshConversation(app, session, found, messages, chatHistory)
                } else {
                    status.value = V3_STATUS_AUTHENTICATING
                }
                is NativeOperation.Rejected -> status.value = v3ErrorStatus(pass.reason)
                is NativeOperation.Unavailable -> status.value = v3ErrorStatus(pass.reason)
            }
        } finally {
            searching.value = false
        }
    }
}

/** Opens a chat with a phone contact: its number in E.164, then the same path as a typed number. */
internal fun openContact(
    contact: NativePhoneContact,
    phone: MutableState<String>,
    session: VoxeraApiGateway.Session,
    scope: CoroutineScope,
    searching: MutableState<Boolean>,
    enrolled: MutableState<Boolean>,
    api: VoxeraApiGateway,
    app: Context,
    recipient: MutableState<String>,
    secured: MutableState<Boolean>,
    messages: MutableState<List<NativeChatBubble>>,
    chatHistory: MutableState<List<PendingChatMessage>>,
    locale: String,
    status: MutableState<String>,
) {
    val region = Locale.getDefault().country.ifBlank { "US" }
    val number = NativePhoneInput.normalizeContact(contact.phone, region)
    if (number == null) {
        status.value = V3_STATUS_UNAVAILABLE
        return
    }
    phone.value = number
    findRecipient(number, session, scope, searching, enrolled, api, app, recipient, secured, messages, chatHistory, status)
}
