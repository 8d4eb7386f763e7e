/*
 * Builds Compose screens for device permissions, the calls area and a family dashboard. The
 * permission screen keeps a refresh counter that goes up on each resume and after each permission
 * or role request returns. Every grant flag is remembered with that counter as key, so each bump
 * re-reads the system state and redraws the cards. The family dashboard fetches group data on the
 * IO dispatcher whenever the session user or token changes, then shows a line with the tier label,
 * member count and member limit.
 */
package com.dordalix.voxera.nativepreview

import android.Manifest
import android.app.role.RoleManager
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Draws one permission card; once granted, the icon becomes a check mark and the action area is
 * dropped. When not granted, the card shows the button if showButton is true, else the note if it
 * is not blank, else nothing; for example granted false, showButton false and a blank note leave
 * only the title and body.
 */
@Composable
private fun VoxeraPermissionCard(
    title: String,
    body: String,
    granted: Boolean,
    buttonText: String,
    icon: ImageVector,
    showButton: Boolean = true,
    note: String = "",
    onClick: () -> Unit,
) {
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Icon(if (granted) Icons.Filled.CheckCircle else icon, contentDescription = null, Modifier.size(24.dp), tint = MaterialTheme.colorScheme.primary)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(title, style = MaterialTheme.typography.titleMedium)
                    Text(body, style = MaterialTheme.typography.bodyMedium)
                }
            }
            if (!granted && showButton) {
                // The 48dp minimum keeps a touch-sized target while letting a two-line label grow
                // taller.
                FilledTonalButton(onClick, Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                    Text(buttonText, maxLines = 2)
                }
            } else if (!granted && note.isNotBlank()) {
                Text(note, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * Any result other than PERMISSION_GRANTED, such as denied, counts as false.
 */
private fun Context.isGranted(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

@Composable
fun NativePermissionCenterScreen() {
    val context = LocalContext.current
    val locale = LocalVoxeraLocale.current
    // The system service lookup can return null, which is why every role check below goes through
    // a nullable receiver.
    val roleManager = remember(context) { context.getSystemService(RoleManager::class.java) }
    var refresh by remember { mutableIntStateOf(0) }
    // Keyed on context, so a new context disposes the old observer before a new one is attached.
    DisposableEffect(context) {
        // Unwrap the context until a LifecycleOwner is found.
        var current: Context? = context
        // LocalContext may be a ContextWrapper around the activity, so the base-context chain is
        // walked; if no LifecycleOwner is found, lifecycle stays null and flags refresh only after
        // request results.
        while (current != null && current !is LifecycleOwner) {
            current = (current as? ContextWrapper)?.baseContext
        }
        val lifecycle = (current as? LifecycleOwner)?.lifecycle
        // Resume covers the user coming back from system settings after changing a grant there.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refresh++
        }
        lifecycle?.addObserver(observer)
        // Removing the observer keeps a disposed screen from bumping state on later resumes.
        onDispose { lifecycle?.removeObserver(observer) }
    }
    // The granted map is ignored; bumping refresh re-reads every flag from the system instead.
    val requestPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { refresh++ }
    // Holds the call log or SMS permission that a card asked for; it is passed with a callback
    // that clears it and a callback that launches a request for the single permission given.
    var pendingPermission by remember { mutableStateOf<String?>(null) }
    NativeSensitivePermissionDisclosure(pendingPermission, { pendingPermission = null }, { requestPermissions.launch(arrayOf(it)) })
    val requestCallScreening = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { refresh++ }
    // True only when the manager exists, the role is available and this app holds it; a null
    // manager yields false.
    val callScreeningHeld = remember(refresh) {
        roleManager?.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING) == true && roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
    }
    val notificationsGranted = remember(refresh) {
        // Below API 33 notifications need no runtime permission, so they count as granted and the
        // card shows no button.
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.isGranted(Manifest.permission.POST_NOTIFICATIONS)
    }
    val contactsGranted = remember(refresh) { context.isGranted(Manifest.permission.READ_CONTACTS) }
    val callLogGranted = remember(refresh) { context.isGranted(Manifest.permission.READ_CALL_LOG) }
    val smsGranted = remember(refresh) { context.isGranted(Manifest.permission.READ_SMS) }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The button appears only when the role is available; otherwise the card shows the
        // unavailable note instead, and the title key follows the held state.
        VoxeraPermissionCard(NativeFtueText.text(locale, if (callScreeningHeld) "calls_active" else "calls_pending"), NativeCallSecurityText.text(locale, "caller_intro"), callScreeningHeld, NativeFtueText.text(locale, "configure_calls"), Icons.Filled.PhoneInTalk, showButton = roleManager?.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING) == true, note = NativeFtueText.text(locale, "call_role_unavailable")) {
            // Availability is checked again before building the request intent; the result comes
            // back through requestCallScreening, which bumps refresh.
            if (roleManager?.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING) == true) requestCallScreening.launch(roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING))
        }
        // Sets the pending permission instead of launching, so the call log request goes through
        // the disclosure step first.
        VoxeraPermissionCard(NativeMenuText.text(locale, "call_history_title"), NativeCallHistoryText.text(locale, "permission_note"), callLogGranted, NativeCallHistoryText.text(locale, "authorize"), Icons.Filled.History) { pendingPermission = Manifest.permission.READ_CALL_LOG }
        VoxeraPermissionCard(NativeFtueText.text(locale, if (notificationsGranted) "notifications_active" else "notifications_inactive"), NativeMenuText.text(locale, "family_alerts_desc"), notificationsGranted, NativeFtueText.text(locale, "configure_notifications"), Icons.Filled.NotificationsActive) {
            // The version guard keeps the request off older API levels, where the card is already
            // granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
        }
        VoxeraPermissionCard(NativeFtueText.text(locale, if (contactsGranted) "contacts_active" else "contacts_inactive"), NativeMenuText.text(locale, "profile_privacy_desc"), contactsGranted, NativeFtueText.text(locale, "authorize_contacts"), Icons.Filled.Contacts) {
            requestPermissions.launch(arrayOf(Manifest.permission.READ_CONTACTS))
        }
        // SMS follows the same pending-permission path as the call log card.
        VoxeraPermissionCard(NativeMenuText.text(locale, "sms_inbox_title"), NativeFtueText.text(locale, "sms_policy"), smsGranted, NativeSmsHistoryText.text(locale, "consult_sms"), Icons.Filled.Sms) { pendingPermission = Manifest.permission.READ_SMS }
        Text(NativeFtueText.text(locale, "location_policy"), style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Tab 0 shows call history and any other index shows the dialer; the tab index lives only in this
 * composition.
 */
@Composable
fun NativeCallsExperienceScreen() {
    val locale = LocalVoxeraLocale.current
    var tab by remember { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = tab) {
            Tab(selected = tab == 0, onClick = { tab = 0}, text = { Text(NativeCallHistoryText.text(locale, "title")) })
            Tab(selected = tab == 1, onClick = { tab = 1}, text = { Text(NativeCallSecurityText.text(locale, "caller_title")) })
        }
        Spacer(Modifier.height(10.dp))
        // weight(1f) gives the content all height left below the tab row and spacer.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            if (tab == 0) NativeCallHistoryScreen() else NativeDialerScreen()
        }
    }
}

@Composable
private fun FamilyFeatureCard(title: String, description: String, onClick: () -> Unit) {
    // The whole card is the click target and forwards to the caller's callback.
    ElevatedCard(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(description, style = MaterialTheme.typography.bodySmall)
            }
            Icon(Icons.Filled.ChevronRight, contentDescription = null)
        }
    }
}

/**
 * The four callbacks come from the caller, and this screen only loads and shows the group summary.
 */
@Composable
fun NativeFamilyDashboardScreen(
    onSos: () -> Unit,
    onLocation: () -> Unit,
    onAlerts: () -> Unit,
    onStatus: () -> Unit,
) {
    val locale = LocalVoxeraLocale.current
    val session = NativeQaSession.value
    // Remembered without keys, so one gateway serves every fetch for this composition.
    val gateway = remember { VoxeraApiGateway("https://edge-gateway.example") }
    var loading by remember { mutableStateOf(true) }
    var tier by remember { mutableStateOf<String?>(null) }
    var members by remember { mutableIntStateOf(0) }
    var maxMembers by remember { mutableIntStateOf(0) }
    // Re-runs when the user id or token changes; a new key cancels any fetch still running.
    LaunchedEffect(session?.userId, session?.accessToken) {
        // Without a session, state is reset and the spinner stopped; a null tier hides the summary
        // card.
        if (session == null) { loading = false; tier = null; members = 0; maxMembers = 0; return@LaunchedEffect }
        loading = true
        // The fetch runs on the IO dispatcher so network work stays off the main thread.
        val result = withContext(Dispatchers.IO) { fetchFamilyGroup(gateway, session) }
        if (result is NativeOperation.Success) {
            val group = (result.value as JSONObject).optJSONObject("group")
            if (group != null) {
                // Gets the tier string, empty if missing, and maxMembers, -1 if missing or not a
                // number; a null policy leaves tier null and the limit 0.
                val policy = NativeFamilyTierPolicy.resolve(
                    group.optString("protectionTier"),
                    group.optInt("maxMembers", -1),
                )
                tier = policy?.label
                maxMembers = policy?.maxMembers ?: 0
                // Members are counted from the top-level members array, not from inside group.
                members = (result.value as JSONObject).optJSONArray("members")?.length() ?: 0
            }
        }
        // Cleared after every outcome, so a failed fetch still stops the progress bar.
        loading = false
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(NativeMenuText.text(locale, "family_title"), style = MaterialTheme.typography.headlineSmall)
        Text(NativeMenuText.text(locale, "family_desc"))
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // With a policy label and a members array of three entries against a limit of five, the
        // card reads the label followed by 3/5.
        if (!tier.isNullOrBlank()) ElevatedCard(Modifier.fillMaxWidth()) {
            Text("$tier · $members/$maxMembers", Modifier.padding(14.dp), style = MaterialTheme.typography.titleMedium)
        }
        FamilyFeatureCard(NativeMenuText.text(locale, "sos_title"), NativeMenuText.text(locale, "sos_desc"), onSos)
        FamilyFeatureCard(NativeMenuText.text(locale, "family_protection_title"), NativeMenuText.text(locale, "family_protection_desc"), onLocation)
        FamilyFeatureCard(NativeMenuText.text(locale, "family_alerts_title"), NativeMenuText.text(locale, "family_alerts_desc"), onAlerts)
        FamilyFeatureCard(NativeMenuText.text(locale, "family_status_title"), NativeMenuText.text(locale, "family_status_desc"), onStatus)
    }
}
