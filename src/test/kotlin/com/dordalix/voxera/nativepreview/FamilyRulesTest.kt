/*
 * Three Robolectric tests check the rules that the family SOS, the emergency contacts and location
 * sharing rest on, each against a fresh host backend. They call the app's suspend functions
 * directly, passing Compose mutable state holders as the screen state, and then inspect those
 * holders, local preferences and gateway replies. The SOS test follows one client id through a
 * refused send and a delivered send. The contacts test checks migration from a legacy preference
 * file into the encrypted one. The location test checks that a denied permission or a cancelled
 * request leaves nothing for the guardian's refresh to see.
 */
package com.dordalix.voxera.nativepreview

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.dordalix.voxera.backend.VoxeraBackend
import com.dordalix.voxera.host.VoxeraHost
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the SOS, the emergency contacts and the location sharing rest on. */
@RunWith(RobolectricTestRunner::class)
class FamilyRulesTest {
    private lateinit var backend: VoxeraBackend
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Each read builds a new VoxeraApiGateway aimed at the same base address.
     */
    private val api get() = VoxeraApiGateway("https://edge-gateway.example")

    @Before fun start() { backend = VoxeraHost.start() }
    @After fun stop() {
        // State written here is handed to Compose's apply pump on the main looper; running it now
        // keeps a dropped message from stalling the Compose tests that follow in this process.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        closeHost(backend)
    }

    @Test
    fun failedSosKeepsItsClientIdSoTheRetryIsTheSameSos() {
        val api = api
        val loner = signIn(context, "+16505550151")
        val pending = NativeSosPendingRequestStore(context)
        // busy starts true so the test can see sendFamilySos clear it when it finishes.
        val status = mutableStateOf("")
        val busy = mutableStateOf(true)
        // loadOrCreate returns the user's stored client id, or makes and stores one; calling it
        // again later shows whether the send kept or replaced that id.
        val clientId = pending.loadOrCreate(loner.userId)
        // No family yet: refused, and the id stays for the retry.
        runBlocking { sendFamilySos(pending, loner, clientId, api, status, busy) }
        // The refusal reaches the user as a status string that carries the 409 code.
        assertTrue(status.value.contains("409"))
        assertFalse(busy.value)
        assertEquals(clientId, pending.loadOrCreate(loner.userId))

        // check throws IllegalStateException unless the family was created.
        check(api.createFamily(loner.accessToken, "Solo") is NativeOperation.Success<*>)
        runBlocking { sendFamilySos(pending, loner, clientId, api, status, busy) }
        assertTrue(status.value.startsWith("SOS registrado"))
        // After a delivered SOS the stored id is replaced, so the next SOS starts with a fresh id.
        assertNotEquals(clientId, pending.loadOrCreate(loner.userId))
        // A repeat of a delivered id is the same SOS, not a second one.
        api.requestFamilySos(loner.accessToken, clientId, true)
        val alerts = (api.familyAlerts(loner.accessToken) as NativeOperation.Success<JSONObject>).value.getJSONArray("alerts")
        assertEquals(1, alerts.length())
    }

    @Test
    fun emergencyContactsMigrateEncryptedAndRefuseDuplicates() {
        val legacy = context.getSharedPreferences("voxera_native_emergency_contacts", Context.MODE_PRIVATE)
        // commit writes synchronously, so the store built next sees both keys: one number with
        // spaces and one entry with letters.
        legacy.edit().putString("contact_0", "600 123 456").putString("contact_1", "12ab").commit()
        // Building the store runs the migration: "600 123 456" is stored as "600123456" and its
        // legacy key is removed.
        val contacts = EncryptedEmergencyContacts(context)
        assertEquals("600123456", contacts.load(0))
        assertFalse(legacy.contains("contact_0"))
        // An invalid legacy entry stays where it was and is not moved.
        assertEquals("12ab", legacy.getString("contact_1", null))
        // load gives the empty string for a slot that holds nothing.
        assertEquals("", contacts.load(1))
        val stored = context.getSharedPreferences("voxera_native_emergency_contacts_v2", Context.MODE_PRIVATE)
        // The raw v2 value must not contain the plain digits.
        assertFalse(stored.getString("contact_0", "")!!.contains("600123456"))
        // The same digits as slot 0, with a plus and spaces, are refused, and so is the
        // three-digit number below.
        assertThrows(IllegalArgumentException::class.java) { contacts.save(1, "+600 123 456") }
        assertThrows(IllegalArgumentException::class.java) { contacts.save(1, "123") }
        contacts.save(1, "5550001111")
        contacts.save(2, "5550002222")
        // Reads slots 0 to 2 and checks the three together as complete.
        assertTrue(NativeEmergencyContactRules.isComplete((0..2).map(contacts::load)))
    }

    @Test
    fun noPositionIsSharedWithoutPermissionOrAfterCancel() {
        val (guardian, member) = familyOfTwo(context, "+16505550161", "+16505550162")
        // The member grants the guardian access, so only the missing permission and the cancel
        // keep a point from being shared.
        check(api.grantFamilyLocation(member.accessToken, guardian.userId) is NativeOperation.Success<*>)
        val status = mutableStateOf("")
        val busy = mutableStateOf(true)
        // The Unconfined dispatcher runs the body on the calling thread up to its first
        // suspension, so a run that never suspends has set status and busy before publish()
        // returns.
        fun publish() = CoroutineScope(Dispatchers.Unconfined).launch {
            publishCurrentPosition(member, context, busy, "en", status, api)
        }
        publish()
        // ACCESS_FINE_LOCATION has not been granted yet at this point.
        assertEquals(NativeFamilyLocationText.text("en", "status_permission_denied"), status.value)
        assertFalse(busy.value)

        // Leaving while GPS is asked cancels the request: a later fix is not uploaded.
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        busy.value = true
        // Cancels right after launch, while the position request is still waiting for a fix; busy
        // must already be cleared.
        publish().cancel()
        assertFalse(busy.value)
        // Delivers a GPS fix after the cancel, and idling the looper runs any callbacks it queued.
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 1.0; longitude = 2.0; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() },
        )
        shadowOf(Looper.getMainLooper()).idle()
        // status keeps the get-location text, so the late fix produced no further status.
        assertEquals(NativeFamilyLocationText.text("en", "status_get_location"), status.value)

        val points = mutableStateOf(emptyList<FamilyPoint>())
        runBlocking {
            // Refreshes as the guardian; an empty points list means no position of the member
            // reached the server.
            refresh(
                guardian, mutableStateOf(false), mutableStateOf(emptyList()), mutableStateOf(emptyMap()), points,
                mutableStateOf(emptyList()), api, "en", status, mutableStateOf(""), mutableStateOf(""),
                mutableIntStateOf(0), mutableIntStateOf(0), mutableStateOf(false),
            )
        }
        assertEquals(emptyList<FamilyPoint>(), points.value)
    }
}
