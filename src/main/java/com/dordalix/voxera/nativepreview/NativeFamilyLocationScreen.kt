/*
 * Shows family location sharing for the signed-in account. When no group exists it offers only
 * create and join forms. Once a group exists it shows the group card, invite issuing and sharing,
 * a per-member control to grant or revoke a 30-minute grant, a share-now action that may first ask
 * for location permission, and the positions members share, with a map dialog. Every piece of
 * screen state is a holder remembered against the user id. The holders are passed into the helper
 * jobs, which write their results back. busy is set before each job launches and disables the
 * action buttons while it is true.
 */
package com.dordalix.voxera.nativepreview

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Voxera Family protection: create or join the group, invite, authorize members for 30 minutes to
 * receive this user's location, share it once now, and see the positions members share.
 */
@Composable
fun NativeFamilyLocationScreen() {
    val context = LocalContext.current
    val session = NativeQaSession.value
    val scope = rememberCoroutineScope()
    val locale = LocalVoxeraLocale.current
    // Remembered without a key, so one gateway instance serves every job launched from this screen
    // for as long as it stays composed.
    val api = remember { VoxeraApiGateway("https://edge-gateway.example") }
    // Resolves every visible string for the current locale; changing the locale recomposes and
    // re-resolves them all.
    fun text(key: String) = NativeFamilyLocationText.text(locale, key)
    // Every holder below is keyed on this id, so a sign-in as another user (or sign-out, where it
    // becomes null) starts again from empty values and the initial status.
    val key = session?.userId
    val status = remember(key) { mutableStateOf(text("status_initial")) }
    val busy = remember(key) { mutableStateOf(false) }
    val hasGroup = remember(key) { mutableStateOf(false) }
    val memberIds = remember(key) { mutableStateOf(emptyList<String>()) }
    val memberNames = remember(key) { mutableStateOf(emptyMap<String, String>()) }
    val visiblePoints = remember(key) { mutableStateOf(emptyList<FamilyPoint>()) }
    val activeGrants = remember(key) { mutableStateOf(emptyList<String>()) }
    val familyName = remember(key) { mutableStateOf("") }
    val protectionTier = remember(key) { mutableStateOf("") }
    // Integer holders; 0 is the value before the first refresh fills them.
    val maxMembers = remember(key) { mutableIntStateOf(0) }
    val memberCount = remember(key) { mutableIntStateOf(0) }
    val guardian = remember(key) { mutableStateOf(false) }
    val groupName = remember(key) { mutableStateOf("") }
    val inviteCode = remember(key) { mutableStateOf("") }
    val issuedInvite = remember(key) { mutableStateOf<String?>(null) }
    val mapPoint = remember(key) { mutableStateOf<FamilyPoint?>(null) }

    // Hands every group-related holder to the refresh job, which fills them. Both the
    // LaunchedEffect and the refresh button use it.
    suspend fun reload(active: VoxeraApiGateway.Session) {
        nativeFamilyRefreshJob(
            active, hasGroup, memberIds, memberNames, visiblePoints, activeGrants, api, locale, status,
            familyName, protectionTier, maxMembers, memberCount, guardian,
        )
    }

    // Only ACCESS_FINE_LOCATION counts: if the user grants coarse location alone, the map lacks a
    // true fine entry and the denial branch runs. The session is read when the result arrives, and
    // if it is null by then the request is also treated as denied.
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        val active = session
        if (active != null && granted[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
            scope.launch { publishCurrentPosition(active, context, busy, locale, status, api) }
        } else {
            // The share button set busy before asking, so this branch must clear it or every
            // action button would stay disabled.
            status.value = text("status_permission_denied")
            busy.value = false
        }
    }

    // Keyed on the token as well as the id, so a refreshed token for the same user reloads the
    // data again.
    LaunchedEffect(session?.userId, session?.accessToken) {
        if (session == null) status.value = text("login") else reload(session)
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(text("title"), style = MaterialTheme.typography.titleLarge)
        Text(text("intro"), style = MaterialTheme.typography.bodyMedium)
        Text(status.value)
        // Signed out: only the title, intro and status are shown.
        if (session == null) return@Column
        if (!hasGroup.value) {
            // Names are cut to 60 characters as they are typed.
            OutlinedTextField(
                value = groupName.value,
                onValueChange = { groupName.value = it.take(60) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(text("group_name")) },
                singleLine = true,
            )
            Button(
                onClick = {
                    busy.value = true
                    scope.launch {
                        createFamilyAndRefresh(
                            api, session, groupName, locale, status, busy, hasGroup, memberIds, memberNames,
                            visiblePoints, activeGrants, familyName, protectionTier, maxMembers, memberCount, guardian,
                        )
                    }
                },
                enabled = !busy.value && groupName.value.isNotBlank(),
            ) { Text(text("create_group")) }
            // The code is trimmed on every keystroke, so typing "AB " stores "AB", and it is
            // capped at 40 characters.
            OutlinedTextField(
                value = inviteCode.value,
                onValueChange = { inviteCode.value = it.trim().take(40) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(text("invite_code")) },
                singleLine = true,
            )
            Button(
                onClick = {
                    busy.value = true
                    scope.launch {
                        joinFamilyAndRefresh(
                            api, session, inviteCode, locale, status, busy, hasGroup, memberIds, memberNames,
                            visiblePoints, activeGrants, familyName, protectionTier, maxMembers, memberCount, guardian,
                        )
                    }
                },
                enabled = !busy.value && inviteCode.value.isNotBlank(),
            ) { Text(text("join_group")) }
            // Without a group, everything below stays hidden until create or join succeeds and the
            // refresh sets hasGroup.
            return@Column
        }
        ElevatedCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(familyName.value, style = MaterialTheme.typography.titleMedium)
                // The tier is named only when the server's code and cap match the known tiers.
                val tier = NativeFamilyTierPolicy.resolve(protectionTier.value, maxMembers.intValue)
                // With an unrecognised tier, 3 members and a cap of 5, this reads "<plan>:
                // <unclassified> · 3/5 <members>".
                Text("${text("plan")}: ${tier?.let { text(it.code) } ?: text("unclassified")} · ${memberCount.intValue}/${maxMembers.intValue} ${text("members")}")
                Text(text(if (guardian.value) "guardian_role" else "member_role"))
            }
        }
        // The invite action is built and invoked at once with (); it writes the issued code into
        // issuedInvite.
        OutlinedButton(
            onClick = {
                busy.value = true
                scope.launch { InviteFamilyMemberAction(api, session, issuedInvite, locale, status, busy)() }
            },
            enabled = !busy.value,
        ) { Text(text("generate_invite")) }
        issuedInvite.value?.let { code ->
            Text("${text("invitation")}: $code", style = MaterialTheme.typography.titleMedium)
            // Sends the code through the system share chooser as plain text.
            // FLAG_ACTIVITY_NEW_TASK lets it start from a context that may not be an Activity.
            OutlinedButton(onClick = {
                val send = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "${text("private_invite")}: $code")
                context.startActivity(Intent.createChooser(send, text("share_invitation")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }) { Text(text("share_invitation")) }
        }
        Text(text("receivers"), style = MaterialTheme.typography.titleMedium)
        if (memberIds.value.isEmpty()) Text(text("no_members"))
        memberIds.value.forEach { member ->
            ElevatedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Without a known name the member is shown by the first 8 characters of the
                    // id.
                    Text(memberNames.value[member] ?: "${text("member")} ${member.take(8)}")
                    // A member in activeGrants can only be revoked. Anyone else can only be
                    // granted, so each card shows exactly one of the two actions.
                    if (member in activeGrants.value) {
                        Text(text("grant_active"), style = MaterialTheme.typography.bodySmall)
                        OutlinedButton(
                            onClick = {
                                busy.value = true
                                scope.launch {
                                    RevokeFamilyMemberAction(
                                        api, session, member, locale, status, busy, hasGroup, memberIds, memberNames,
                                        visiblePoints, activeGrants, familyName, protectionTier, maxMembers, memberCount, guardian,
                                    )()
                                }
                            },
                            enabled = !busy.value,
                        ) { Text(text("revoke")) }
                    } else {
                        Button(
                            onClick = {
                                busy.value = true
                                scope.launch {
                                    nativeFamilyGrantJob(
                                        api, session, member, locale, status, busy, hasGroup, memberIds, memberNames,
                                        visiblePoints, activeGrants, familyName, protectionTier, maxMembers, memberCount, guardian,
                                    )
                                }
                            },
                            enabled = !busy.value,
                        ) { Text(text("grant_30")) }
                    }
                }
            }
        }
        // busy is set before the permission check, so a second tap cannot start another request.
        // With fine location already held, the position is published directly. Otherwise both
        // permissions are requested and the launcher callback continues.
        Button(
            onClick = {
                busy.value = true
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    scope.launch { publishCurrentPosition(session, context, busy, locale, status, api) }
                } else {
                    locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                }
            },
            enabled = !busy.value,
        ) { Text(text("share_now")) }
        Text(text("gps_notice"), style = MaterialTheme.typography.bodySmall)
        Text(text("sharing_with_you"), style = MaterialTheme.typography.titleMedium)
        // Refresh does not set busy; it is only disabled while another action runs.
        OutlinedButton(onClick = { scope.launch { reload(session) } }, enabled = !busy.value) { Text(text("refresh")) }
        if (visiblePoints.value.isEmpty()) Text(text("no_locations"))
        visiblePoints.value.forEach { point ->
            ElevatedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(memberNames.value[point.userId] ?: "${text("member")} ${point.userId.take(8)}", style = MaterialTheme.typography.titleSmall)
                    // Locale.ROOT keeps the decimal point as "." whatever the device language; 5
                    // decimals.
                    Text(String.format(Locale.ROOT, "%.5f, %.5f", point.latitude, point.longitude))
                    // Rounded to whole metres, e.g. 12.6 becomes "13 m".
                    Text("${text("accuracy")}: ${point.accuracy.roundToInt()} m")
                    Text("${text("record")}: ${point.observedAt}", style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = { mapPoint.value = point }) { Text(text("open_map")) }
                }
            }
        }
    }

    // Composed outside the scrolling column, so the dialog appears over the screen for whichever
    // point's map button was pressed last.
    mapPoint.value?.let { point ->
        AlertDialog(
            onDismissRequest = { mapPoint.value = null },
            title = { Text(text("map_title")) },
            text = { Text(text("map_confirm")) },
            confirmButton = {
                TextButton(onClick = {
                    mapPoint.value = null
                    val coordinates = String.format(Locale.ROOT, "%.6f,%.6f", point.latitude, point.longitude)
                    try {
                        // The same six-decimal pair serves as both position and query, e.g. 1.5
                        // and -2.25 give "geo:1.500000,-2.250000?q=1.500000,-2.250000".
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$coordinates?q=$coordinates")))
                    } catch (_: ActivityNotFoundException) {
                        // No app handles geo URIs: the failure is reported in the status line
                        // instead of crashing.
                        status.value = text("map_unavailable")
                    }
                }) { Text(text("open")) }
            },
            dismissButton = { TextButton(onClick = { mapPoint.value = null }) { Text(text("cancel")) } },
        )
    }
}
