/*
 * Tests the phone features under Robolectric. These are the call history screen reading the device
 * call log and contacts, caller identification and spam reporting in the dialer, and blocking and
 * allowing numbers for the call screening service. The last part is the family alert that an
 * unverified incoming call arms. Device providers are replaced by DeviceRowsProvider subclasses
 * that serve rows from companion-object lists, which each test sets before registering the
 * provider. Roles and permissions are granted through Robolectric shadows in place of the user's
 * choices. Each test gets a fresh backend and a WorkManager whose executor drops every task, so
 * queued alert work is recorded but never runs.
 */
package com.dordalix.voxera.nativepreview

import android.Manifest
import android.app.Application
import android.app.role.RoleManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import android.telecom.Call
import android.telecom.Connection
import android.telephony.TelephonyManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.TestWorkManagerImpl
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.close
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.dordalix.voxera.backend.VoxeraBackend
import com.dordalix.voxera.host.VoxeraHost
import com.dordalix.voxera.nativepreview.NativeFamilyHangupVerificationPolicy.Verdict
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    /** Rows a phone's provider holds (column → value); each query answers with them. */
    abstract class DeviceRowsProvider(private val rows: () -> List<Map<String, Any?>>) : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            // With no projection, the columns are the union of all rows' keys in first-seen order,
            // and a row missing a column gets null there.
            val columns = projection ?: rows().flatMap { it.keys }.distinct().toTypedArray()
            // Each map becomes one cursor row, with its values ordered to match columns.
            return MatrixCursor(columns).apply { rows().forEach { row -> addRow(columns.map { row[it] }) } }
        }
        /**
         * The provider is read-only: the type is null, inserts return null, and deletes and
         * updates report zero rows.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            /**
             * Shared by every instance and every test in this JVM, so a test that does not set a
             * list sees whatever an earlier test left.
             */
            var calls = listOf<Map<String, Any?>>()
            var contacts = listOf<Map<String, Any?>>()
        }
    }
    /**
     * Each subclass is bound to one list, so the call log and the contacts can be registered under
     * different authorities.
     */
    class DeviceCallLog : DeviceRowsProvider({ calls })
    class DeviceContacts : DeviceRowsProvider({ contacts })

    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var backend: VoxeraBackend
    /**
     * Created in start and closed in stop, so it lives for exactly one test.
     */
    private lateinit var work: WorkManagerImpl
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    @Before fun start() {
        backend = VoxeraHost.start()
        // WorkManager as the app's startup initializer sets it up (Robolectric doesn't run that
        // provider), with an executor that never runs a worker: no alert reaches a server here.
        val config = Configuration.Builder().setExecutor { }.build()
        // TestWorkManagerImpl is given the dropping executor both as its executor and as its task
        // executor.
        work = TestWorkManagerImpl(context, config, WorkManagerTaskExecutor(config.taskExecutor))
        // From here on, WorkManager.getInstance returns this instance, which is what the alert
        // test reads back.
        WorkManagerImpl.setDelegate(work)
    }
    @After fun stop() {
        // The delegate is cleared before close, so nothing later gets a closed instance through
        // getInstance.
        WorkManagerImpl.setDelegate(null)
        work.close()
        closeHost(backend)
    }

    @Test
    fun historyListsTheDevicesCallsWithContactNames() {
        // DATE holds epoch milliseconds: the incoming call is 600 seconds newer than the missed
        // one, and DURATION is in seconds.
        DeviceRowsProvider.calls = listOf(
            mapOf(CallLog.Calls.NUMBER to "+34911222333", CallLog.Calls.TYPE to CallLog.Calls.INCOMING_TYPE, CallLog.Calls.DATE to 1_700_000_600_000L, CallLog.Calls.DURATION to 42L),
            mapOf(CallLog.Calls.NUMBER to "+16505550100", CallLog.Calls.TYPE to CallLog.Calls.MISSED_TYPE, CallLog.Calls.DATE to 1_700_000_000_000L, CallLog.Calls.DURATION to 0L),
        )
        // The contact's number has no country code and contains spaces, yet the test expects its
        // name next to the +34 log entry.
        DeviceRowsProvider.contacts = listOf(mapOf(ContactsContract.Contacts.DISPLAY_NAME to "Ana García", ContactsContract.CommonDataKinds.Phone.NUMBER to "911 222 333"))
        Robolectric.setupContentProvider(DeviceCallLog::class.java, CallLog.AUTHORITY)
        Robolectric.setupContentProvider(DeviceContacts::class.java, ContactsContract.AUTHORITY)
        shadowOf(context as Application).grantPermissions(Manifest.permission.READ_CONTACTS)
        // The call log may be asked for only by the default phone app: the user made Voxera that.
        val roles = shadowOf(context.getSystemService(RoleManager::class.java))
        roles.addAvailableRole(RoleManager.ROLE_DIALER)
        roles.addHeldRole(RoleManager.ROLE_DIALER)

        compose.setContent { NativeCallHistoryScreen() }
        // The first click opens an explanation step, and the second asks Android for the
        // permission.
        compose.onNodeWithText("Authorize call history in Android").performClick()
        compose.onNodeWithText("Continue and request").performClick()
        // Android's permission dialog: the user allows.
        val request = shadowOf(compose.activity).lastRequestedPermission
        // The screen must ask for READ_CALL_LOG and nothing else.
        assertEquals(Manifest.permission.READ_CALL_LOG, request.requestedPermissions.single())
        shadowOf(context as Application).grantPermissions(Manifest.permission.READ_CALL_LOG)
        // The grant is recorded before the result is delivered, as Android does, so the screen can
        // read the log when it gets the callback.
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        compose.waitUntil(5_000) { compose.onAllNodesWithText("Ana García").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("+34911222333").assertExists()
        compose.onNodeWithText("Duration: 42 s").assertExists()
        // The second row may be outside the visible part of the list, so it is scrolled into view
        // before the assertion.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("+16505550100"))
        compose.onNodeWithText("+16505550100").assertExists()
    }

    @Test
    fun callerIdShowsARegisteredNumbersNameAndScoreAndSpamReportsRaiseIt() {
        // The first account is the number that gets looked up; me is the dialer's user who files
        // the reports.
        signIn(context, "+16505550123")
        val me = signIn(context, "+16505550199")
        compose.setContent { NativeDialerScreen() }
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("+1 650 555 0123")
        identify("Community spam score: 0/100 · Reports: 0")
        // The name the number is registered under (the account's phone).
        compose.onNodeWithText("+16505550123").assertExists()

        compose.onNodeWithText("Report possible scam").performClick()
        compose.onNodeWithText("Send report").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Report sent to Voxera.").fetchSemanticsNodes().isNotEmpty() }
        // One report raises the score from 0 to 20 out of 100.
        identify("Community spam score: 20/100 · Reports: 1")
        // One report per account and number: a second one from the same account doesn't count.
        val gateway = VoxeraApiGateway("https://edge-gateway.example")
        // The same account reports again through the gateway; the count read back staying at 1
        // shows the repeat was not counted.
        gateway.reportCallerSpam(me.accessToken, "+16505550123", "telemarketing")
        assertEquals(1, (gateway.lookupCallerId(me.accessToken, "+16505550123") as NativeOperation.Success).value.getInt("spamReports"))

        // The number goes to the phone app's dialer.
        compose.onNodeWithText("Open dialer").performClick()
        // schemeSpecificPart of the started tel Uri keeps the number as typed, spaces included.
        assertEquals("+1 650 555 0123", shadowOf(compose.activity).nextStartedActivity.data?.schemeSpecificPart)

        field.performTextReplacement("+16505550000")
        // The last lookup replaces the text with a number that no account in this test registered.
        identify("Unidentified number")
    }

    private fun identify(expected: String) {
        compose.onNodeWithText("Identify number and risk").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText(expected, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Builds incoming call details for number and sets the caller verification status on a private
     * field by reflection. It then runs the screening service on the details and returns both.
     */
    private fun screen(number: String, verification: Int = Connection.VERIFICATION_STATUS_NOT_VERIFIED): Pair<NativeCallScreeningService, Call.Details> {
        val details = CallDetailsBuilder.newBuilder()
            .setHandle(Uri.fromParts("tel", number, null))
            .setCallDirection(Call.Details.DIRECTION_INCOMING)
            .build()
        // The status goes into the private field mCallerNumberVerificationStatus.
        ReflectionHelpers.setField(details, "mCallerNumberVerificationStatus", verification)
        val service = Robolectric.setupService(NativeCallScreeningService::class.java)
        service.onScreenCall(details)
        return service to details
    }

    private fun rejected(number: String): Boolean {
        val (service, _) = screen(number)
        // lastRespondToCallInput records the service's respondToCall; get() throws if the service
        // never responded.
        val response = shadowOf(service).lastRespondToCallInput.get().callResponse
        // A call counts as rejected only when the response both disallows and rejects it.
        return response.disallowCall && response.rejectCall
    }

    @Test
    fun theDialerFindsTheContactAndBlocksAndAllowsTheNumberForTheScreeningService() {
        DeviceRowsProvider.contacts = listOf(mapOf(ContactsContract.Contacts.DISPLAY_NAME to "Ana García", ContactsContract.CommonDataKinds.Phone.NUMBER to "650 555 0123"))
        Robolectric.setupContentProvider(DeviceContacts::class.java, ContactsContract.AUTHORITY)
        shadowOf(context as Application).grantPermissions(Manifest.permission.READ_CONTACTS)
        // The user let Voxera screen calls.
        val roles = shadowOf(context.getSystemService(RoleManager::class.java))
        roles.addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        // Holding the call screening role stands for the user having let the app screen calls.
        roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        compose.setContent { NativeDialerScreen() }
        compose.onNode(hasSetTextAction()).performTextInput("+16505550123")
        compose.onNodeWithText("Search contact photo and name").performScrollTo().performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Ana García").fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Block number").performScrollTo().performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Allow number").fetchSemanticsNodes().isNotEmpty() }
        // The blocked number is rejected, while a number one digit away is not.
        assertTrue(rejected("+16505550123"))
        assertFalse(rejected("+16505550124"))
        compose.onNodeWithText("Allow number").performScrollTo().performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Block number").fetchSemanticsNodes().isNotEmpty() }
        // Allowing the number again removes the block, so the same call now goes through.
        assertFalse(rejected("+16505550123"))
    }

    @Test
    fun anUnverifiedCallArmsAFamilyAlert() {
        // A failed verification status is what makes the service arm an alert.
        screen("+16505550177", Connection.VERIFICATION_STATUS_FAILED)
        val arm = context.getSharedPreferences("voxera_native_family_call_arm_v1", Context.MODE_PRIVATE)
        // orEmpty turns a missing control_id into an empty string before validAlertId checks it.
        assertTrue(NativeCallProtectionPolicy.validAlertId(arm.getString("control_id", null).orEmpty()))
        // Work is looked up by the worker's class name as tag; single() requires exactly one
        // entry, and it stays unfinished because the executor never runs it.
        val queued = WorkManager.getInstance(context).getWorkInfosByTag(NativeFamilyCallAlertWorker::class.java.name).get()
        assertFalse(queued.single().state.isFinished)
    }

    @Test
    fun aGuardiansHangupCountsOnlyForThisMembersArmedActiveConfirmedAlert() {
        val me = UUID.randomUUID().toString()
        val alertId = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        // Builds a server response holding one alert. Every default describes an alert this member
        // should accept: it was created 60 s ago, handled 30 s ago, and the call is still active.
        // Each call below changes one field.
        fun alert(member: String = me, kind: String = "unverified_call", active: Boolean = true, created: Long = now - 60_000, handled: Long? = now - 30_000) =
            JSONObject().put("alerts", JSONArray().put(JSONObject().put("id", alertId).put("memberId", member).put("kind", kind)
                .put("callActive", active).put("createdAt", Instant.ofEpochMilli(created).toString()).putOpt("handledAt", handled?.let { Instant.ofEpochMilli(it).toString() })))
        val policy = NativeFamilyHangupVerificationPolicy
        assertEquals(Verdict.AUTHORIZED, policy.verify(alert(), me, alertId, now))
        // When handledAt is absent, the same alert is still awaiting server confirmation.
        assertEquals(Verdict.AWAITING_SERVER_CONFIRMATION, policy.verify(alert(handled = null), me, alertId, now))
        // The entries change, one at a time, the member, the kind, the call being active, or the
        // creation time (set to 11 minutes ago), and each is rejected.
        listOf(alert(member = UUID.randomUUID().toString()), alert(kind = "sms"), alert(active = false), alert(created = now - 11 * 60_000))
            .forEach { assertEquals(Verdict.REJECTED, policy.verify(it, me, alertId, now)) }

        // The alert binds only to the call still armed, and the line going idle disarms it.
        val arm = NativeFamilyCallArmStore(context)
        val control = UUID.randomUUID().toString()
        // begin arms the store with control; bind then accepts only that same control id.
        arm.begin(control)
        assertFalse(arm.bind(UUID.randomUUID().toString(), alertId))
        assertTrue(arm.bind(control, alertId))
        assertTrue(arm.matches(alertId))
        // The receiver is called directly with an idle phone state, as if the line had just gone
        // quiet.
        NativePhoneStateReceiver().onReceive(context, Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE))
        assertFalse(arm.matches(alertId))
    }
}
