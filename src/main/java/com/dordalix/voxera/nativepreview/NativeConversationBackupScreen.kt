/*
 * Builds, checks and shows conversation backups for the signed-in account and device. buildBackup
 * reads the received and sent history of confirmed peers from the handshake store and turns it
 * into a format-1 JSON document as UTF-8 bytes. readArchive checks such bytes and parses them back
 * into peer and message lists, and readLimited reads a picked document into memory under a size
 * cap. The screen keeps selection, password and pending-request state and starts the system save
 * or open pickers. Each picker callback consumes its pending request once and passes the URI to
 * runBackupExport, openBackupArchive or restoreArchive in a coroutine, which report back through
 * the shared status and busy state.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fails with IllegalArgumentException "vxb_peer_not_confirmed" when requested is empty or names
 * any user with no confirmed peer entry. Peers are written in sorted id order. Each peer's
 * messages are received history from every confirmed device, then sent history, with no merge by
 * time.
 */
internal fun buildBackup(context: Context, owner: String, device: Int, requested: Set<String>, scope: String): ByteArray {
    val store = AegisV3HandshakeStore.shared(context)
    // A user can have several confirmed entries, one per device, so the grouping keeps all of them
    // and the loop below reads each device's history.
    val confirmed = store.confirmedPeers(owner, device).groupBy { it.userId }
    require(requested.isNotEmpty() && confirmed.keys.containsAll(requested)) { "vxb_peer_not_confirmed" }
    val phoneIndex = NativeConversationPhoneIndex(context)
    val photoLookup = NativeContactPhotoLookup(context)
    val conversations = JSONArray()
    // Sorting gives the same conversation order for the same request set, whatever order the Set
    // iterates in.
    for (peer in requested.sorted()) {
        val messages = JSONArray()
        for (confirmedPeer in confirmed.getValue(peer)) {
            val received = store.readConversationHistoryForPeer(owner, device, peer, confirmedPeer.deviceId)
            try {
                for (record in received) {
                    // A missing receive time is written as JSON null, and readArchive later reads
                    // that as no time.
                    messages.put(
                        JSONObject()
                            .put("id", record.queueId)
                            .put("direction", "in")
                            .put("text", decodeSealedInboxUtf8(record.plaintext))
                            .put("read", record.isRead)
                            .put("time", record.receivedAtMs ?: JSONObject.NULL)
                    )
                }
            } finally {
                // Wipe decrypted plaintext once it has been copied into the archive.
                received.forEach { it.plaintext.fill(0) }
            }
        }
        // Sent history is read once per peer, not per device, so it follows all received records
        // for that peer.
        val sent = store.readSentHistoryForPeer(owner, device, peer)
        try {
            for (record in sent) {
                messages.put(
                    JSONObject()
                        .put("id", record.clientId)
                        .put("direction", "out")
                        .put("text", decodeSealedInboxUtf8(record.plaintext))
                        .put("accepted", record.serverAccepted)
                        .put("time", record.createdAtMs)
                )
            }
        } finally {
            // Runs even if decoding or JSON building throws part way, so no sent plaintext array
            // is left filled.
            sent.forEach { it.plaintext.fill(0) }
        }
        val phone = phoneIndex.phone(owner, peer)
        // The name falls back from contact display name to phone number to "Voxera " plus the
        // first 8 characters of the peer id. For example, a peer with no indexed phone whose id
        // starts "3f2a9c1b-" becomes "Voxera 3f2a9c1b".
        val name = phone?.let { photoLookup.find(it)?.displayName } ?: phone ?: "Voxera " + peer.take(8)
        conversations.put(
            JSONObject()
                .put("peer", peer)
                .put("name", name)
                .put("phone", phone ?: JSONObject.NULL)
                .put("messages", messages)
        )
    }
    // "format" 1 and "owner" are exactly what readArchive checks on the way back in. The returned
    // array holds the plaintext archive and is not wiped here.
    return JSONObject()
        .put("format", 1)
        .put("owner", owner)
        .put("scope", scope)
        .put("createdAtMs", System.currentTimeMillis())
        .put("conversations", conversations)
        .toString()
        .toByteArray(Charsets.UTF_8)
}

/**
 * Any failed check throws IllegalArgumentException, or JSONException for a missing or wrong-typed
 * field, so a bad archive yields no partial list. Limits: 1 to 250 conversations, unique
 * 36-character peer ids, at most 100000 messages per peer, and text of 1 to 4096 UTF-8 bytes.
 */
internal fun readArchive(plain: ByteArray, owner: String): List<BackupArchivePeer> {
    val root = JSONObject(String(plain, Charsets.UTF_8))
    // An archive built for another owner id is rejected even when its JSON is well formed.
    require(root.getInt("format") == 1 && root.getString("owner") == owner) { "vxb_wrong_account_or_format" }
    val conversations = root.getJSONArray("conversations")
    require(conversations.length() in 1..250)
    val seen = LinkedHashSet<String>()
    return (0 until conversations.length()).map { index ->
        val item = conversations.getJSONObject(index)
        val peer = item.getString("peer")
        // The pattern only checks length and the hex-and-hyphen character set. seen.add returns
        // false for a repeated peer, so a duplicate fails the require.
        require(Regex("^[0-9a-fA-F-]{36}$").matches(peer) && seen.add(peer))
        val messages = item.getJSONArray("messages")
        require(messages.length() <= 100000)
        val parsed = (0 until messages.length()).map { messageIndex ->
            val message = messages.getJSONObject(messageIndex)
            val direction = message.getString("direction")
            require(direction == "in" || direction == "out")
            val body = message.getString("text")
            // The limit counts bytes, not characters: 2000 Cyrillic letters are 4000 bytes and
            // pass, but 2100 are 4200 bytes and fail.
            require(body.toByteArray(Charsets.UTF_8).size in 1..4096)
            // Missing "read" or "accepted" becomes false, and a missing, zero or negative time
            // becomes null.
            BackupArchiveMessage(
                direction == "out",
                body,
                message.optBoolean("read"),
                message.optBoolean("accepted"),
                message.optLong("time", 0L).takeIf { it > 0L },
            )
        }
        // "name" must be present, and it is cut to 100 characters.
        BackupArchivePeer(peer, item.getString("name").take(100), parsed)
    }
}

/**
 * Throws "vxb_provider_open_failed" when the provider returns no stream; use closes the stream on
 * every path.
 */
internal fun readLimited(context: Context, uri: Uri): ByteArray =
    checkNotNull(context.contentResolver.openInputStream(uri)) { "vxb_provider_open_failed" }.use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        // The size check comes before each write, so the buffer never holds more than 68,157,440
        // bytes; a file of exactly that size is accepted.
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // A zero-byte read is not end of stream, so the loop just tries again.
            if (read == 0) continue
            // Backup files are capped at 65 MiB.
            require(output.size() + read <= 65 * 1024 * 1024) { "vxb_file_too_large" }
            output.write(buffer, 0, read)
        }
        output.toByteArray()
    }

internal fun backupText(language: String, key: String): String = NativeConversationBackupText.text(language, key)

/**
 * Backup screen: export targets, password entry, opening or restoring archives, and a read-only
 * viewer of the opened archive.
 */
@Composable
fun NativeConversationBackupScreen() {
    // Local helper that fills named placeholders, e.g. "count" to "3".
    fun backupFormat(language: String, key: String, vararg values: Pair<String, String>): String =
        NativeConversationBackupText.format(language, key, *values)

    // The application context is used because it is passed into IO work and coroutines that can
    // outlive this composition.
    val context = LocalContext.current.applicationContext
    val locale = LocalVoxeraLocale.current
    val session = NativeQaSession.value
    val coroutineScope = rememberCoroutineScope()
    val peers = remember { mutableStateOf<List<BackupPeer>>(emptyList()) }
    val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Mode is one of "one", "group" or "all"; any other value is treated as "all" when computing
    // targets.
    val mode = remember { mutableStateOf("all") }
    val password = remember { mutableStateOf("") }
    // The pending request and pending password keep the typed password as a CharArray while the
    // picker is open, so the text field can be cleared first.
    val pendingExport = remember { mutableStateOf<BackupExportRequest?>(null) }
    val pendingRestorePassword = remember { mutableStateOf<CharArray?>(null) }
    val pendingReplaceExisting = remember { mutableStateOf(false) }
    // Keyed on user id, so switching accounts starts from an empty restored list.
    val restoredIds = remember(session?.userId) { mutableStateOf<List<String>>(emptyList()) }
    val archive = remember { mutableStateOf<List<BackupArchivePeer>>(emptyList()) }
    val viewedPeer = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Keyed on locale, so changing language resets the status line to the initial text.
    val status = remember(locale) { mutableStateOf(backupText(locale, "status_initial")) }
    // On account or device change, drops any open archive and zero-fills pending password arrays.
    // The password String can only be dropped, not wiped.
    LaunchedEffect(session?.userId, session?.deviceId) {
        archive.value = emptyList()
        viewedPeer.value = null
        password.value = ""
        pendingExport.value?.pass?.fill('\u0000')
        pendingExport.value = null
        pendingRestorePassword.value?.fill('\u0000')
        pendingRestorePassword.value = null
    }

    // Loads peers off the main thread; a load failure leaves the old peer list and only updates
    // the status.
    LaunchedEffect(session?.userId, session?.deviceId) {
        val qa = session
        if (qa == null) {
            peers.value = emptyList()
            return@LaunchedEffect
        }
        val result = withContext(Dispatchers.IO) { loadBackupPeers(context, qa, locale) }
        // Drop the result if the account or device changed while loading.
        if (NativeQaSession.value?.userId == qa.userId && NativeQaSession.value?.deviceId == qa.deviceId) {
            result
                .onSuccess { current -> peers.value = current }
                .onFailure { status.value = backupText(locale, "verify_failed") }
        }
    }
    // The user id is checked again after the IO call, so a slow result for an earlier account is
    // dropped, success or failure.
    LaunchedEffect(session?.userId) {
        val userId = session?.userId ?: run {
            restoredIds.value = emptyList()
            return@LaunchedEffect
        }
        withContext(Dispatchers.IO) { listRestoredIds(context, userId) }
            .onSuccess {
                val active = NativeQaSession.value
                if (active?.userId != userId) return@LaunchedEffect
                restoredIds.value = it
            }
            .onFailure {
                val active = NativeQaSession.value
                if (active?.userId != userId) return@LaunchedEffect
                status.value = backupText(locale, "restored_list_failed")
            }
    }
    // The pending export is read and cleared before anything else, so each request is used at most
    // once. On cancel its password is zero-filled; on success the request, password included, goes
    // to runBackupExport.
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        val request = pendingExport.value
        pendingExport.value = null
        if (uri == null || request == null) {
            request?.pass?.fill('\u0000')
            status.value = backupText(locale, "backup_cancelled")
            return@rememberLauncherForActivityResult
        }
        busy.value = true
        coroutineScope.launch { runBackupExport(request, context, uri, locale, status, busy) }
    }
    // Both restore flags are reset right away, so the next open starts read-only unless "restore"
    // sets the flag again.
    val openLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        val passwordChars = pendingRestorePassword.value
        pendingRestorePassword.value = null
        val replaceExisting = pendingReplaceExisting.value
        pendingReplaceExisting.value = false
        // session is the value captured when this screen last composed; a null session cancels and
        // wipes the password.
        if (uri == null || passwordChars == null || session == null) {
            passwordChars?.fill('\u0000')
            status.value = backupText(locale, "open_cancelled")
            return@rememberLauncherForActivityResult
        }
        busy.value = true
        coroutineScope.launch {
            openBackupArchive(passwordChars, session, context, uri, replaceExisting, archive, viewedPeer, restoredIds, locale, status, busy)
        }
    }
    // "one" keeps at most the first selected id, "group" keeps the whole selection, and "all"
    // takes every loaded peer whatever is checked.
    val targets = when (mode.value) {
        "one" -> selected.value.take(1).toSet()
        "group" -> selected.value
        else -> peers.value.map { it.user }.toSet()
    }
    // Group mode needs at least two targets; the other modes need one.
    val canCreate = targets.isNotEmpty() && (mode.value != "group" || targets.size >= 2)
    // The field already caps input at 128 characters, so in practice only the 12-character minimum
    // can fail.
    val passwordValid = password.value.length in 12..128
    val canSave = !busy.value && canCreate && passwordValid
    // Restore needs a session and a valid password but no targets, since the archive decides its
    // peers.
    val canRestore = !busy.value && session != null && passwordValid
    val canOpenLocal = !busy.value && session != null
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(backupText(locale, "title"), style = MaterialTheme.typography.titleLarge)
        Text(backupText(locale, "crypto_notice"))
        Text(backupText(locale, "destination"))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Picking single-contact mode trims an existing selection down to its first item.
            FilterChip(
                selected = mode.value == "one",
                onClick = {
                    mode.value = "one"
                    selected.value = selected.value.take(1).toSet()
                },
                label = { Text(backupText(locale, "mode_contact")) },
            )
            FilterChip(
                selected = mode.value == "group",
                onClick = { mode.value = "group" },
                label = { Text(backupText(locale, "mode_selected")) },
            )
            FilterChip(
                selected = mode.value == "all",
                onClick = { mode.value = "all" },
                label = { Text(backupText(locale, "mode_all")) },
            )
        }
        if (mode.value != "all") {
            Text(backupText(locale, if (mode.value == "group") "select_two" else "select_one"))
            peers.value.forEach { peer ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Checkbox(
                        checked = peer.user in selected.value,
                        onCheckedChange = { checked ->
                            selected.value = if (checked) {
                                // In single-contact mode, checking a box replaces the selection
                                // instead of adding to it.
                                if (mode.value == "one") setOf(peer.user) else selected.value + peer.user
                            } else selected.value - peer.user
                        },
                    )
                    Text(peer.label, Modifier.weight(1f).padding(top = 12.dp))
                }
            }
        }
        // The count shows the computed targets, so in "all" mode it is the number of loaded peers.
        Text(backupFormat(locale, "selected_count", "count" to "${targets.size}"))
        Text(backupText(locale, "groups_notice"))
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it.take(128) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(backupText(locale, "password")) },
            visualTransformation = PasswordVisualTransformation(),
        )
        // Any older pending password is wiped before the new request replaces it. The file name
        // stamp is eight ASCII digits, year, month, day, because the format uses Locale.US.
        Button(
            onClick = {
                val qa = session ?: return@Button
                pendingExport.value?.pass?.fill('\u0000')
                pendingExport.value = BackupExportRequest(qa.userId, qa.deviceId, targets, mode.value, password.value.toCharArray())
                password.value = ""
                val stamp = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
                saveLauncher.launch("Voxera-Backup-$stamp.vxb")
            },
            enabled = canSave,
        ) { Text(backupText(locale, "save")) }
        HorizontalDivider()
        Text(backupText(locale, "existing_title"), style = MaterialTheme.typography.titleMedium)
        Text(backupText(locale, "readonly_notice"))
        // Same flow as restore below, but with pendingReplaceExisting false, which asks
        // openBackupArchive for a view-only open.
        Button(
            onClick = {
                pendingRestorePassword.value?.fill('\u0000')
                pendingRestorePassword.value = password.value.toCharArray()
                password.value = ""
                pendingReplaceExisting.value = false
                openLauncher.launch(arrayOf("*/*"))
            },
            enabled = canRestore,
        ) { Text(backupText(locale, "open_backup")) }
        // Sets pendingReplaceExisting to true, the only difference from the open button above.
        OutlinedButton(
            onClick = {
                pendingRestorePassword.value?.fill('\u0000')
                pendingRestorePassword.value = password.value.toCharArray()
                password.value = ""
                pendingReplaceExisting.value = true
                openLauncher.launch(arrayOf("*/*"))
            },
            enabled = canRestore,
        ) { Text(backupText(locale, "restore")) }
        Text(status.value)
        if (restoredIds.value.isNotEmpty()) {
            Text(backupFormat(locale, "restored_count", "count" to "${restoredIds.value.size}"), style = MaterialTheme.typography.titleMedium)
            // Each stored backup id opens its local copy through restoreArchive; the label shows
            // the first 12 characters of the id.
            restoredIds.value.forEach { backupId ->
                OutlinedButton(
                    onClick = {
                        val qa = session ?: return@OutlinedButton
                        busy.value = true
                        coroutineScope.launch { restoreArchive(qa, context, backupId, archive, viewedPeer, locale, status, busy) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canOpenLocal,
                ) { Text(backupFormat(locale, "open_local", "id" to backupId.take(12))) }
            }
        }
        if (archive.value.isNotEmpty()) {
            Text(backupFormat(locale, "archive_count", "count" to "${archive.value.size}"))
            // Closing clears the archive and the expanded peer, so no message text stays on
            // screen.
            TextButton(
                onClick = {
                    archive.value = emptyList()
                    viewedPeer.value = null
                },
            ) { Text(backupText(locale, "close_archive")) }
            // Tapping a peer expands it, and tapping it again collapses it; only one peer is
            // expanded at a time.
            archive.value.forEach { peer ->
                OutlinedButton(
                    onClick = { viewedPeer.value = if (viewedPeer.value == peer.user) null else peer.user },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(backupFormat(locale, "message_count", "name" to peer.name, "count" to "${peer.messages.size}")) }
                if (viewedPeer.value == peer.user) {
                    peer.messages.forEach { message ->
                        Text(backupText(locale, if (message.own) "mine" else "received") + message.body)
                        // Own messages show server acceptance and received messages show read
                        // state, the flags written by buildBackup.
                        val state = when {
                            message.own && message.accepted -> "accepted"
                            message.own -> "pending"
                            message.read -> "read"
                            else -> "unread"
                        }
                        Text(backupText(locale, state), style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
        // The limitations notice is always shown last, whatever the archive state.
        Text(backupText(locale, "limitations"), style = MaterialTheme.typography.bodySmall)
    }
}
