/*
 * Lists, opens and manages end-to-end encrypted version-3 groups on a Compose screen. Server JSON
 * goes through the parse functions, which reject any group that breaks the limits on counts, ids
 * or ownership before the list state is replaced. The composable owns all screen state and hands
 * those MutableState holders to suspend helpers, which write results and status text back into
 * them. Selecting a group runs secureAndRead, which handles the handshake for each peer device and
 * merges decrypted received and sent history into one sorted list. While the handshake store
 * reports a pending group send, new drafts stay blocked.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale

/**
 * If parseV3Group fails for any row, the whole list is rejected. A list of more than 100 rows is
 * rejected before any row is parsed.
 */
private fun parseV3Groups(body: JSONObject): List<V3Group> {
    require(body.getInt("protocolVersion") == 3)
    val values = body.getJSONArray("groups")
    require(values.length() <= 100)
    return (0 until values.length()).map { parseV3Group(values.getJSONObject(it)) }
}

/**
 * Applies the same protocol check as the list, for a response that carries a single group under
 * "group".
 */
internal fun parseV3GroupEnvelope(body: JSONObject): V3Group {
    require(body.getInt("protocolVersion") == 3)
    return parseV3Group(body.getJSONObject("group"))
}

/**
 * Every check is either a require or a JSONObject getter, so malformed input throws instead of
 * producing a partial group.
 */
internal fun parseV3Group(row: JSONObject): V3Group {
    val id = row.getString("id")
    val ownerId = row.getString("ownerId")
    val revision = row.getInt("revision")
    // The pattern checks only length and characters: 36 hex digits or dashes in any order, so
    // where the dashes sit is not enforced.
    require(Regex("^[0-9a-fA-F-]{36}$").matches(id))
    require(Regex("^[0-9a-fA-F-]{36}$").matches(ownerId) && revision > 0)
    val memberValues = row.getJSONArray("members")
    require(memberValues.length() in 1..256)
    val members = (0 until memberValues.length()).map { index ->
        val member = memberValues.getJSONObject(index)
        val userId = member.getString("userId")
        require(Regex("^[0-9a-fA-F-]{36}$").matches(userId))
        val deviceValues = member.getJSONArray("devices")
        // The limit of 127 matches the highest device id. With distinct ids in 1..127, a member
        // can never validly hold more devices than this.
        require(deviceValues.length() <= 127)
        val role = member.getString("role")
        // optString gives an empty string for a missing key, so a missing or blank name becomes
        // null. The UI then shows the first 8 characters of the user id instead.
        val name = member.optString("displayName").takeIf { it.isNotBlank() }
        val devices = (0 until deviceValues.length()).map { deviceIndex ->
            val device = deviceValues.getJSONObject(deviceIndex)
            val deviceId = device.getInt("deviceId")
            val identity = canonicalV3GroupIdentity(device.getString("identityKey"))
            require(deviceId in 1..127)
            V3GroupDevice(deviceId, identity)
        }
        // Device ids must be unique within one member, but the same id may repeat across different
        // members.
        require(devices.map { it.id }.distinct().size == devices.size)
        V3GroupMember(userId, role, name, devices)
    }
    // Each user id may appear only once, so a user cannot be listed as two members.
    require(members.isNotEmpty() && members.map { it.userId }.distinct().size == members.size)
    // The owner id must belong to a listed member whose role is exactly "owner". The myRole value
    // read below is not checked against the members.
    require(members.any { it.userId == ownerId && it.role == "owner" })
    return V3Group(id, row.getString("name"), revision, ownerId, row.getString("myRole"), members)
}
/**
 * Holds all screen state in remembered holders. The status holder is rebuilt with the loading text
 * whenever the language changes. The resume holder is rebuilt when the session user or device
 * changes, and the first effect then reloads it.
 */
@Composable
fun NativeV3GroupsScreen(onBack:()->Unit) {
    // The application context is passed on, so the store and coordinators built from it are not
    // tied to the activity.
    val context=LocalContext.current.applicationContext; val session=NativeQaSession.value
    val gateway=remember{VoxeraApiGateway("https://relay.example")}
    val scope=rememberCoroutineScope(); val language=LocalVoxeraLocale.current; val groups=remember{mutableStateOf(listOf<V3Group>())}
    val selected=remember{mutableStateOf<String?>(null)}; val status=remember(language){mutableStateOf(localText(language,"loading"))}
    val newGroup=remember{mutableStateOf("")}; val invite=remember{mutableStateOf("")}; val draft=remember{mutableStateOf("")}
    val busy=remember{mutableStateOf(false)}; val messages=remember{mutableStateOf(listOf<NativeV3GroupMessage>())}
    val handshakeStore=remember{AegisV3HandshakeStore.shared(context)}; val resume=remember(session?.userId,session?.deviceId){mutableStateOf<AegisV3HandshakeStore.PendingGroupSend?>(null)}
    // active is derived rather than stored. If a refresh drops the selected group, active becomes
    // null and the list view shows again.
    val active=groups.value.firstOrNull{it.id==selected.value}
    // Reads the pending send from the store on the IO dispatcher. Without a session, the banner is
    // cleared.
    LaunchedEffect(session?.userId,session?.deviceId){resume.value=if(session==null)null else withContext(Dispatchers.IO){handshakeStore.pendingGroupSend(session.userId,session.deviceId)}}
    // Runs on first composition and again whenever the access token changes.
    LaunchedEffect(session?.accessToken){refreshGroups(session,gateway,groups,selected,language,status)}
    // Keyed on id and revision, so a refresh that brings a new revision reruns the handshake and
    // history read. Changing the selection cancels a read that is still running.
    LaunchedEffect(active?.id,active?.revision){
        val group=active?:return@LaunchedEffect
        // CancellationException is rethrown so a key change cancels cleanly. Any other failure is
        // shown cut to 140 characters, and the existing messages stay.
        try{secureAndRead(session,context,messages,language,status,group)}catch(cancelled:CancellationException){throw cancelled}catch(failure:Throwable){status.value=failure.message?.take(140)?:localText(language,"channels_pending")}
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),verticalArrangement=Arrangement.spacedBy(10.dp)){
        TextButton(onClick=onBack){Text(localText(language,"back_chat"))}
        Text(localText(language,"title"),style=MaterialTheme.typography.titleLarge); Text(status.value)
        val pendingGroup=resume.value
        if(pendingGroup!=null){
            Text("Mensaje grupal cifrado pendiente: ${pendingGroup.remaining.size} cuenta(s).")
            // Messages are cleared only when switching to the pending group, so tapping while it
            // is already open keeps its history.
            if(groups.value.any{it.id==pendingGroup.groupId}) TextButton(onClick={if(selected.value!=pendingGroup.groupId){selected.value=pendingGroup.groupId;messages.value=emptyList()}}){Text("Abrir y enviar a cuentas faltantes")}
        }
        if(session==null){Text(localText(language,"login"))}
        else if(active!=null){
            TextButton(onClick={selected.value=null;messages.value=emptyList()}){Text(localText(language,"back_groups"))}
            Text(active.name,style=MaterialTheme.typography.titleMedium); Text(localFormat(language,"revision","revision" to active.revision.toString(),"count" to active.members.size.toString()))
            // Rename and invite are offered only when myRole is owner or admin.
            if(active.myRole=="owner"||active.myRole=="admin"){
                OutlinedTextField(newGroup.value,{newGroup.value=it.take(80)},Modifier.fillMaxWidth(),label={Text(localText(language,"new_name"))})
                Row(horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.Top){
                    OutlinedButton(onClick={scope.launch{renameV3GroupAndUpdate(busy,gateway,session,active,newGroup,groups,status)}},enabled=!busy.value&&newGroup.value.isNotBlank()){Text(localText(language,"rename"))}
                    OutlinedButton(onClick={scope.launch{sendInvite(busy,gateway,session,active,language,status)}},enabled=!busy.value){Text(localText(language,"invite"))}
                }
            }
            // A member without a display name is shown by the first 8 characters of their user id.
            active.members.forEach{member->
                Text(localFormat(language,"member_summary","name" to (member.name?:member.userId.take(8)),"role" to visibleRole(language,member.role),"count" to member.devices.size.toString()))
                // Owners and admins see a remove button for every member except themselves.
                if(member.userId!=session.userId&&(active.myRole=="owner"||active.myRole=="admin")){
                    TextButton(onClick={scope.launch{removeGroupMember(busy,gateway,session,active,member,groups,selected,language,status)}},enabled=!busy.value){Text(localText(language,"remove"))}
                }
            }
            // Your own messages get the "me" label. Others are labeled with the first 8 characters
            // of the sender id.
            messages.value.forEach{Text("${if(it.senderUserId==session.userId)localText(language,"me")else it.senderUserId.take(8)}: ${it.content}")}
            // busy is set here directly because resumePendingGroup takes no busy holder. The
            // finally block clears it even on failure or cancellation.
            if(resume.value?.groupId==active.id) OutlinedButton(onClick={scope.launch{busy.value=true;try{resumePendingGroup(session,context,active,handshakeStore,resume,status,messages,language)}finally{busy.value=false}}},Modifier.fillMaxWidth(),enabled=!busy.value){Text("Completar env\u00edo cifrado pendiente")}
            // The draft is disabled while any pending send exists, even one for another group,
            // because resume holds only one pending send.
            OutlinedTextField(draft.value,{draft.value=it.take(1_000)},Modifier.fillMaxWidth(),enabled=resume.value==null,label={Text(localText(language,"group_message"))})
            Button(onClick={scope.launch{sendV3GroupMessage(active,session,context,busy,gateway,draft,handshakeStore,resume,status,messages,language)}},enabled=!busy.value&&draft.value.isNotBlank()&&resume.value==null){Text(localText(language,if(busy.value)"processing" else "send_all_devices"))}
            if(active.myRole!="owner") OutlinedButton(onClick={scope.launch{runRemoveV3GroupMember(busy,gateway,session,active,selected,groups,language,status)}},enabled=!busy.value){Text(localText(language,"leave"))}
        }
        else{
            OutlinedTextField(newGroup.value,{newGroup.value=it.take(80)},Modifier.fillMaxWidth(),label={Text(localText(language,"group_name"))})
            Button(onClick={scope.launch{runCreateV3Group(busy,gateway,session,newGroup,groups,selected,status)}},enabled=!busy.value&&newGroup.value.isNotBlank()){Text(localText(language,"create"))}
            // The text is upper-cased with the root locale, so a typed "i" becomes a plain "I"
            // under every device locale, then cut to 12 characters.
            OutlinedTextField(invite.value,{invite.value=it.uppercase(Locale.ROOT).take(12)},Modifier.fillMaxWidth(),label={Text(localText(language,"invite_code"))})
            // Accept is enabled only for exactly 12 characters from A–Z and 2–9. A code containing
            // a typed 0 or 1 keeps it disabled.
            OutlinedButton(onClick={scope.launch{joinV3GroupAndUpdate(busy,gateway,session,invite,groups,selected,status)}},enabled=!busy.value&&invite.value.matches(Regex("^[A-Z2-9]{12}$"))){Text(localText(language,"accept_invite"))}
            // Tapping a group only sets selected. The effect keyed on active then loads that
            // group's messages.
            groups.value.forEach{group->OutlinedButton(onClick={selected.value=group.id},Modifier.fillMaxWidth()){Text(localFormat(language,"group_summary","name" to group.name,"count" to group.members.size.toString()))}}
        }
    }
}

/**
 * A thin wrapper over NativeV3GroupsText, so call sites pass only the language and key.
 */
internal fun localText(language: String, key: String): String = NativeV3GroupsText.text(language, key)

internal fun localFormat(language: String, key: String, vararg values: Pair<String, String>): String =
    NativeV3GroupsText.format(language, key, *values)

private fun visibleRole(language: String, role: String): String = NativeV3GroupsText.role(language, role)

/**
 * Does nothing without a session. A list that fails to parse leaves the groups as they were and
 * shows the failure as the status text.
 */
internal suspend fun refreshGroups(session: VoxeraApiGateway.Session?, gateway: VoxeraApiGateway, groups: MutableState<List<V3Group>>, selected: MutableState<String?>, language: String, status: MutableState<String>) {
    if(session==null)return
    // The fetch runs on IO. Rejected or Unavailable results keep the current groups and show the
    // reason. On success, a selection whose group is gone is cleared, so the list view returns.
    when(val result=withContext(Dispatchers.IO){gateway.v3Groups(session.accessToken)}){
        is NativeOperation.Success->{groups.value=try{parseV3Groups(result.value)}catch(failure:Exception){status.value=failure.message?.take(140)?:localText(language,"channels_pending");return};if(selected.value!=null&&groups.value.none{it.id==selected.value})selected.value=null;status.value=localText(language,"synced")}
        is NativeOperation.Rejected->status.value=result.reason; is NativeOperation.Unavailable->status.value=result.reason
    }
}
/**
 * Any Rejected or Unavailable result throws and abandons the whole pass. messages is assigned only
 * at the end, so a failed pass leaves the previous list on screen.
 */
private suspend fun secureAndRead(session: VoxeraApiGateway.Session?, context:Context, messages:MutableState<List<NativeV3GroupMessage>>, language: String, status:MutableState<String>, group:V3Group){
    if(session==null)return
    // Keyed by messageId, so a message seen through several devices or in both histories is kept
    // once, and the last decode wins.
    val collected=LinkedHashMap<String,NativeV3GroupMessage>()
    group.members.forEach{member->
        member.devices.forEach{device->
            if(member.userId==session.userId&&device.id==session.deviceId)return@forEach
            val coordinator=AegisV3StagingHandshakeCoordinator(context,device.id,member.userId,device.identity)
            when(val result=withContext(Dispatchers.IO){coordinator.process(session)}){is NativeOperation.Rejected->throw IllegalStateException(result.reason); is NativeOperation.Unavailable->throw IllegalStateException(result.reason); is NativeOperation.Success->Unit}
            // Without a confirmed session only the side with the lower "user:device" key starts the handshake.
            if(!withContext(Dispatchers.IO){coordinator.sessionConfirmed(session,device.id)}){if("${session.userId}:${session.deviceId}"<"${member.userId}:${device.id}")withContext(Dispatchers.IO){coordinator.begin(session,device.id)};return@forEach}
            // Epoch messages are received only from other users. The current user's other devices
            // go straight to reading history.
            if(member.userId!=session.userId){when(val result=withContext(Dispatchers.IO){AegisV3EpochMessageCoordinator(context,device.id,member.userId,device.identity).receive(session)}){is NativeOperation.Rejected->throw IllegalStateException(result.reason); is NativeOperation.Unavailable->throw IllegalStateException(result.reason); is NativeOperation.Success->Unit}}
            val inbound=withContext(Dispatchers.IO){AegisV3HandshakeStore.shared(context).readConversationHistoryForPeer(session.userId,session.deviceId,member.userId,device.id)}
            // Records are decoded with the member as sender and kept only for this group at
            // revisions up to the current one. Each plaintext buffer is zeroed afterwards, even if
            // decoding throws.
            inbound.forEach{record->try{NativeV3GroupWire.decode(String(record.plaintext,Charsets.UTF_8),member.userId)?.takeIf{it.groupId==group.id&&it.revision<=group.revision}?.let{collected[it.messageId]=it}}finally{record.plaintext.fill(0)}}
        }
        // Sent history is read once per member, after that member's devices, and decoded with the
        // current user as sender.
        withContext(Dispatchers.IO){AegisV3HandshakeStore.shared(context).readSentHistoryForPeer(session.userId,session.deviceId,member.userId)}.forEach{record->try{NativeV3GroupWire.decode(String(record.plaintext,Charsets.UTF_8),session.userId)?.takeIf{it.groupId==group.id&&it.revision<=group.revision}?.let{collected[it.messageId]=it}}finally{record.plaintext.fill(0)}}
    }
    // Sorted by send time, with message id breaking ties, so equal timestamps still get a fixed
    // order.
    messages.value=collected.values.sortedWith(compareBy({it.sentAtMs},{it.messageId}))
    // The status reports the member count, not the device count.
    status.value=localFormat(language,"protected","count" to group.members.size.toString())
}
/**
 * Resumes a pending send, then re-reads the pending state from the store whatever the result. The
 * banner and resume button therefore reflect whatever the dispatcher left behind.
 */
internal suspend fun resumePendingGroup(
    session: VoxeraApiGateway.Session?,
    context: Context,
    group: V3Group?,
    handshakeStore: AegisV3HandshakeStore,
    resume: MutableState<AegisV3HandshakeStore.PendingGroupSend?>,
    status: MutableState<String>,
    messages: MutableState<List<NativeV3GroupMessage>>,
    language: String
) {
    if (session == null) return
    val result = withContext(Dispatchers.IO) { NativeV3GroupDispatcher(context).resume(session) }
    resume.value = withContext(Dispatchers.IO) { handshakeStore.pendingGroupSend(session.userId, session.deviceId) }
    status.value = when (result) {
        is NativeOperation.Success -> resume.value?.let { "Env\u00edo protegido: ${it.remaining.size} cuenta(s) pendientes." }
            ?: "Mensaje confirmado por el servidor."
        is NativeOperation.Unavailable -> {
            // Unavailable schedules the background sync worker, so the send is retried outside
            // this screen.
            AegisV3SyncWorker.enqueue(context)
            "Env\u00edo cifrado pendiente de conexi\u00f3n o confirmaci\u00f3n. Se reintentar\u00e1."
        }
        is NativeOperation.Rejected -> "Mensaje conservado, sin entrega confirmada: ${result.reason.take(100)}"
    }
    // Only a successful send reloads the history. If the reload also succeeds, its member-count
    // status replaces the delivery text set above.
    if (result is NativeOperation.Success) {
        group?.let { verifiedGroup ->
            try { secureAndRead(session, context, messages, language, status, verifiedGroup) }
            catch (cancelled: CancellationException) { throw cancelled }
            // Reloading the history is best effort; the delivery status above stays.
            catch (_: Exception) {}
        }
    }
}
