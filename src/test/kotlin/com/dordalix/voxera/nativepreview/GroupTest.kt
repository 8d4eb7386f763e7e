package com.dordalix.voxera.nativepreview

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.dordalix.voxera.backend.VoxeraBackend
import com.dordalix.voxera.host.VoxeraHost
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Jobs 48 and 49: encrypted groups. Group management goes through the functions the groups screen
 * calls; opening a group, reading and sending go through NativeV3GroupsScreen itself, shown for
 * one account at a time as that account's phone would show it.
 */
@RunWith(RobolectricTestRunner::class)
class GroupTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var backend: VoxeraBackend
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private val gateway by lazy { VoxeraApiGateway("https://relay.example") }
    private val shown = mutableStateOf<VoxeraApiGateway.Session?>(null)
    private val store get() = AegisV3HandshakeStore.shared(context)

    @Before fun start() {
        backend = VoxeraHost.start()
        // Sending schedules the sync worker; on a phone the manifest's startup provider has
        // initialized WorkManager by then.
        runCatching { WorkManager.getInstance(context) }.onFailure { WorkManager.initialize(context, Configuration.Builder().build()) }
        compose.setContent { shown.value?.let { session -> key(session.userId) { NativeV3GroupsScreen(onBack = {}) } } }
    }
    @After fun stop() = closeHost(backend)

    /** The groups screen state of one account, as NativeV3GroupsScreen holds it. */
    private inner class Member(phone: String) {
        val session = signIn(context, phone).also { runBlocking { enrollDevice(context, it) } }
        val busy = mutableStateOf(false)
        val groups = mutableStateOf(listOf<V3Group>())
        val selected = mutableStateOf<String?>(null)
        val status = mutableStateOf("")
        fun group() = groups.value.single()
        fun refresh() = also { runBlocking { refreshGroups(use(), gateway, groups, selected, "en", status) } }
        fun use(): VoxeraApiGateway.Session = session.also { NativeQaSession.accept(context, it) }
        fun sync() { use(); AegisV3BackgroundSync.run(context) }
        /** The group messages this device has stored from [from], decoded. */
        fun receivedFrom(from: Member): List<String> =
            store.readConversationHistoryForPeer(session.userId, session.deviceId, from.session.userId, from.session.deviceId)
                .mapNotNull { NativeV3GroupWire.decode(String(it.plaintext, Charsets.UTF_8), from.session.userId)?.content }
    }

    private fun createGroup(owner: Member, name: String, vararg joining: Member): V3Group = runBlocking {
        runCreateV3Group(owner.busy, gateway, owner.use(), mutableStateOf(name), owner.groups, owner.selected, owner.status)
        for (member in joining) {
            sendInvite(owner.busy, gateway, owner.use(), owner.group(), "en", owner.status)
            val code = Regex("[A-Z2-9]{12}").find(owner.status.value)!!.value
            joinV3GroupAndUpdate(member.busy, gateway, member.use(), mutableStateOf(code), member.groups, member.selected, member.status)
            assertEquals(owner.group().id, member.group().id)
        }
        owner.refresh().group()
    }

    /** Shows the groups screen of [member] and opens [name]; the screen runs its handshakes and reads the history. */
    private fun open(member: Member, name: String) {
        member.use()
        shown.value = member.session
        compose.waitUntil(20_000) { compose.onAllNodesWithText("$name · ", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("$name · ", substring = true).performScrollTo().performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Protected Aegis V3 group", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun shows(line: String): Boolean = compose.onAllNodesWithText(line).fetchSemanticsNodes().isNotEmpty()

    private fun close() { shown.value = null; compose.waitForIdle() }

    /** Every member opens the group once (starting its handshakes), then devices sync until the sessions are confirmed. */
    private fun secure(name: String, vararg members: Member) {
        members.forEach { open(it, name); close() }
        repeat(3) { members.forEach(Member::sync) }
    }

    /** Sends [text] from the open group of [member]'s screen and waits until [outcome] shows. */
    private fun send(member: Member, name: String, text: String, outcome: String) {
        open(member, name)
        compose.onNodeWithText(localText("en", "group_message")).performTextInput(text)
        compose.onNodeWithText(localText("en", "send_all_devices")).performScrollTo().performClick()
        compose.waitUntil(30_000) { shows(outcome) }
    }

    @Test
    fun groupMessageReachesEveryMemberAndNotOneWhoLeft() {
        val ana = Member("+14155550501"); val bea = Member("+14155550502"); val cruz = Member("+14155550503")
        val group = createGroup(ana, "Familia", bea, cruz)
        assertEquals(listOf("owner", "member", "member"), group.members.map { it.role })
        assertTrue(group.members.all { it.devices.size == 1 })
        secure("Familia", ana, bea, cruz)

        send(ana, "Familia", "Hola a todos", "${localText("en", "me")}: Hola a todos")
        assertNull(store.pendingGroupSend(ana.session.userId, ana.session.deviceId))
        close()
        for (member in listOf(bea, cruz)) {
            open(member, "Familia")
            assertTrue(shows("${ana.session.userId.take(8)}: Hola a todos"))
            close()
        }

        // Cruz leaves; the next message goes to Bea only.
        runBlocking { runRemoveV3GroupMember(cruz.busy, gateway, cruz.use(), cruz.group(), cruz.selected, cruz.groups, "en", cruz.status) }
        assertTrue(cruz.groups.value.isEmpty())
        send(ana, "Familia", "Solo quedamos dos", "${localText("en", "me")}: Solo quedamos dos")
        close()
        open(bea, "Familia")
        assertTrue(shows("${ana.session.userId.take(8)}: Solo quedamos dos"))
        close()
        cruz.sync()
        assertEquals(listOf("Hola a todos"), cruz.receivedFrom(ana))
    }

    @Test
    fun sendLeftPendingCompletesOnResume() {
        val ana = Member("+14155550511"); val bea = Member("+14155550512")
        createGroup(ana, "Pareja", bea)
        // No handshake with Bea's device yet, so the message is kept pending.
        send(ana, "Pareja", "Te espero", "Mensaje grupal cifrado pendiente: 1 cuenta(s).")
        val pending = store.pendingGroupSend(ana.session.userId, ana.session.deviceId)
        assertNotNull(pending)
        assertEquals(setOf(bea.session.userId), pending!!.remaining.keys)
        close()

        // Opening the group on each phone runs the handshake steps; Ana's phone does no background
        // sync, so her send stays pending until she resumes it.
        repeat(2) { open(bea, "Pareja"); close(); bea.sync(); open(ana, "Pareja"); close() }
        assertNotNull(store.pendingGroupSend(ana.session.userId, ana.session.deviceId))
        open(ana, "Pareja")
        compose.onNodeWithText("Completar env\u00edo cifrado pendiente").performScrollTo().performClick()
        compose.waitUntil(30_000) { store.pendingGroupSend(ana.session.userId, ana.session.deviceId) == null }
        close()
        open(bea, "Pareja")
        assertTrue(shows("${ana.session.userId.take(8)}: Te espero"))
    }

    @Test
    fun staleRenameAndRoleRulesAreRefused() = runBlocking {
        val ana = Member("+14155550521"); val bea = Member("+14155550522")
        runCreateV3Group(ana.busy, gateway, ana.use(), mutableStateOf("Club"), ana.groups, ana.selected, ana.status)
        val before = ana.group()
        val joined = createGroupMember(ana, bea)
        // Ana still holds the revision from before Bea joined: the rename is refused and nothing changes.
        val name = mutableStateOf("Club nuevo")
        renameV3GroupAndUpdate(ana.busy, gateway, ana.use(), before, name, ana.groups, ana.status)
        assertTrue(ana.status.value.contains("v3_group_revision_conflict"))
        assertEquals("Club nuevo", name.value)
        assertEquals("Club", ana.refresh().group().name)
        renameV3GroupAndUpdate(ana.busy, gateway, ana.use(), ana.group(), name, ana.groups, ana.status)
        assertEquals("Club nuevo", ana.group().name)
        assertEquals(joined.revision + 1, ana.group().revision)

        // A plain member may not rename, invite or remove; the owner may not leave.
        val member = bea.refresh().group()
        assertEquals("member", member.myRole)
        renameV3GroupAndUpdate(bea.busy, gateway, bea.use(), member, mutableStateOf("Mío"), bea.groups, bea.status)
        assertTrue(bea.status.value.contains("v3_group_forbidden"))
        sendInvite(bea.busy, gateway, bea.use(), member, "en", bea.status)
        assertTrue(bea.status.value.contains("v3_group_forbidden"))
        removeGroupMember(bea.busy, gateway, bea.use(), member, member.members.first { it.role == "owner" }, bea.groups, bea.selected, "en", bea.status)
        assertTrue(bea.status.value.contains("v3_group_forbidden"))
        runRemoveV3GroupMember(ana.busy, gateway, ana.use(), ana.group(), ana.selected, ana.groups, "en", ana.status)
        assertTrue(ana.status.value.contains("v3_group_owner_cannot_leave"))

        // A send prepared against an older roster is refused before anything is stored.
        val draft = mutableStateOf("Hola")
        val resume = mutableStateOf<AegisV3HandshakeStore.PendingGroupSend?>(null)
        sendV3GroupMessage(before, ana.use(), context, ana.busy, gateway, draft, store, resume, ana.status, mutableStateOf(emptyList()), "en")
        assertEquals("v3_group_revision_changed_refresh_required", ana.status.value)
        assertEquals("Hola", draft.value)
        assertNull(resume.value)
        assertNull(store.pendingGroupSend(ana.session.userId, ana.session.deviceId))
    }

    /** Bea joins Ana's only group with a fresh invite code, which then cannot be used again. */
    private suspend fun createGroupMember(ana: Member, bea: Member): V3Group {
        sendInvite(ana.busy, gateway, ana.use(), ana.group(), "en", ana.status)
        val code = Regex("[A-Z2-9]{12}").find(ana.status.value)!!.value
        joinV3GroupAndUpdate(bea.busy, gateway, bea.use(), mutableStateOf(code), bea.groups, bea.selected, bea.status)
        assertEquals(ana.group().id, bea.group().id)
        val again = mutableStateOf(code)
        joinV3GroupAndUpdate(bea.busy, gateway, bea.use(), again, bea.groups, bea.selected, bea.status)
        assertTrue(bea.status.value.contains("v3_group_invite_not_found"))
        assertEquals(code, again.value)
        return ana.refresh().group()
    }
}
