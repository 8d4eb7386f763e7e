/*
 * Shows the device call log as a filterable, searchable list, and for a tapped entry opens a
 * dialog to dial, run a remote caller lookup, or add or remove the number in a local block store.
 * Permission and call-screening-role flags live in remembered Compose state. A LaunchedEffect
 * keyed on the call-log permission and a refresh counter reloads up to 50 entries and their
 * contact matches on the IO dispatcher. The counter is bumped by the refresh button, by a contacts
 * grant and by every ON_RESUME, so changes made in system settings show up when the user returns.
 * Dialog work runs in the screen's coroutine scope and reports back through MutableState holders
 * shared with the helper functions.
 */
package com.dordalix.voxera.nativepreview

import android.Manifest
import android.app.role.RoleManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CallLog
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Maps CallLog type constants to fixed Spanish labels and ignores the app language, unlike
 * NativeCallHistoryText.callType. Any other value, including the 0 that the filter row uses for
 * all types, falls back to "Llamada".
 */
fun nativeCallTypeLabel(kind: Int): String =
    when (kind) {
        CallLog.Calls.INCOMING_TYPE -> "Entrante"
        CallLog.Calls.OUTGOING_TYPE -> "Saliente"
        CallLog.Calls.MISSED_TYPE -> "Perdida"
        CallLog.Calls.VOICEMAIL_TYPE -> "Buz\u00f3n de voz"
        CallLog.Calls.REJECTED_TYPE -> "Rechazada"
        CallLog.Calls.BLOCKED_TYPE -> "Bloqueada"
        else -> "Llamada"
    }

/**
 * Queries the system call log newest-first and keeps at most 50 rows. A null cursor gives an empty
 * list. A missing column makes getColumnIndexOrThrow throw. Without READ_CALL_LOG the query throws
 * SecurityException, which the loading effect catches.
 */
private fun readRecentCallLog(context: Context): List<NativeCallEntry> {
    // Only the four columns read below are requested, so the provider returns nothing else.
    val projection = arrayOf(
        CallLog.Calls.NUMBER,
        CallLog.Calls.TYPE,
        CallLog.Calls.DATE,
        CallLog.Calls.DURATION,
    )
    // Filled in cursor order, so index 0 is the most recent call.
    val records = mutableListOf<NativeCallEntry>()
    context.contentResolver.query(
        CallLog.Calls.CONTENT_URI,
        projection,
        null,
        null,
        "${CallLog.Calls.DATE} DESC",
    )?.use { cursor ->
        val number = cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER)
        // Column indexes are looked up once, outside the loop, rather than on every row.
        val type = cursor.getColumnIndexOrThrow(CallLog.Calls.TYPE)
        val date = cursor.getColumnIndexOrThrow(CallLog.Calls.DATE)
        val duration = cursor.getColumnIndexOrThrow(CallLog.Calls.DURATION)
        // The size check comes before moveToNext, so the cursor stops right after the 50th row
        // instead of moving one row further.
        while (records.size < 50 && cursor.moveToNext()) {
            // A null number becomes an empty string and is cut to 32 chars. A negative duration is
            // clamped to 0, so later "> 0" checks simply hide it.
            records += NativeCallEntry(
                phone = cursor.getString(number).orEmpty().take(32),
                kind = cursor.getInt(type),
                dateMillis = cursor.getLong(date),
                durationSeconds = cursor.getLong(duration).coerceAtLeast(0L),
            )
        }
    }
    // Returns an empty list when the cursor was null or had no rows.
    return records
}

/**
 * Saved contacts for the log's numbers, keyed by the raw phone string of each entry. Numbers
 * without a contact are left out; without READ_CONTACTS the map is empty.
 */
private fun matchContacts(context: Context, records: List<NativeCallEntry>): Map<String, NativeContactMatch> {
    // A single lookup helper serves every number in this batch.
    val contacts = NativeContactPhotoLookup(context)
    // distinct() means a number that appears on several log entries is looked up once. For
    // example, three calls from the same number cost one find call. mapNotNull drops numbers with
    // no match before the pairs become a map.
    return records.map { it.phone }.distinct().mapNotNull { phone -> contacts.find(phone)?.let { phone to it } }.toMap()
}

/**
 * Thin wrapper so the screen code does not repeat the NativeCallHistoryText prefix.
 */
private fun nativeCallHistoryText(language: String, key: String): String =
    NativeCallHistoryText.text(language, key)

/**
 * Formatting variant. Each pair is a placeholder name and its value, as in "seconds" to "42" for
 * the duration line.
 */
private fun nativeCallHistoryText(
    language: String,
    key: String,
    vararg values: Pair<String, String>,
): String = NativeCallHistoryText.format(language, key, *values)

/**
 * Has no parameters. It reads context and language from composition locals and keeps all screen
 * state itself.
 */
@Composable
fun NativeCallHistoryScreen() {
    val context = LocalContext.current
    val language = LocalVoxeraLocale.current
    // Read once on first composition. Later changes come from the permission launcher, the resume
    // observer or a SecurityException during loading.
    var hasCallLogPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    // True only while the loading effect is running. It disables the refresh button and shows the
    // progress bar.
    var loading by remember { mutableStateOf(false) }
    // Contacts access is optional. Without it the list still loads, only without names.
    var hasContactsPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    // Full result of the last load. Filtering never changes it and only derives visibleRecords.
    var records by remember { mutableStateOf<List<NativeCallEntry>>(emptyList()) }
    // Keyed by the raw phone string, exactly as stored in each NativeCallEntry.
    var contactMatches by remember { mutableStateOf<Map<String, NativeContactMatch>>(emptyMap()) }
    var searchQuery by remember { mutableStateOf("") }
    // 0 means all types. Every CallLog type constant used here is nonzero, so 0 never matches a
    // real kind.
    var filterKind by remember { mutableIntStateOf(0) }
    // Key of the status text shown when there is no permission or no records. Each load outcome
    // and each permission outcome sets it.
    var statusKey by remember { mutableStateOf("status_local") }
    // Counter whose only job is to be a LaunchedEffect key. Incrementing it forces a reload even
    // when the permission flag has not changed.
    var refreshToken by remember { mutableIntStateOf(0) }
    // Kept as a State object as well as a delegate so the helper functions can read and write the
    // selection after the click handler returns.
    val selectedCallState = remember { mutableStateOf<NativeCallEntry?>(null) }
    var selectedCall by selectedCallState
    val scope = rememberCoroutineScope()
    // Remembered without keys, so one gateway instance lasts for the life of this composition.
    val gateway = remember { VoxeraApiGateway("https://edge-gateway.example") }
    // Uses the application context so the store does not hold on to the activity.
    val blockStore = remember(context) { NativeCallBlockStore(context.applicationContext) }
    // getSystemService may return null. Every later use goes through a safe call, and null counts
    // as the role not being available or held.
    val roleManager = remember(context) { context.getSystemService(RoleManager::class.java) }
    var callScreeningRoleHeld by remember {
        mutableStateOf(
            roleManager?.isRoleHeld(RoleManager.ROLE_CALL_SCREENING) == true,
        )
    }
    // The activity result itself is ignored. The role is queried again, so a cancelled request
    // leaves the flag false.
    val roleLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        callScreeningRoleHeld = roleManager?.isRoleHeld(RoleManager.ROLE_CALL_SCREENING) == true
    }
    // The lookup and blocking flags below are State holders for the same reason as
    // selectedCallState: the coroutine helpers receive and update them directly.
    val lookupRunningState = remember { mutableStateOf(false) }
    var lookupRunning by lookupRunningState
    val lookupNameState = remember { mutableStateOf<String?>(null) }
    var lookupName by lookupNameState
    val lookupDetailState = remember { mutableStateOf<String?>(null) }
    var lookupDetail by lookupDetailState
    val lookupErrorState = remember { mutableStateOf<String?>(null) }
    var lookupError by lookupErrorState
    val blockingBusyState = remember { mutableStateOf(false) }
    var blockingBusy by blockingBusyState
    val blockConfirmedState = remember { mutableStateOf(false) }
    var blockConfirmed by blockConfirmedState
    // Bumped after each add or remove so that alreadyBlocked is computed again from the store.
    val blockAttemptState = remember { mutableIntStateOf(0) }
    var blockAttempt by blockAttemptState
    // Permission whose disclosure dialog is showing. Null hides the dialog.
    var pendingSensitivePermission by remember { mutableStateOf<String?>(null) }
    // A denial clears the list and sets the denied status. A grant flips hasCallLogPermission, and
    // that key restarts the loading effect.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        hasCallLogPermission = granted
        if (!granted) {
            records = emptyList()
            statusKey = "permission_denied"
        }
    }
    // hasContactsPermission is not an effect key, so a grant bumps refreshToken. The reload then
    // runs matchContacts again and names appear.
    val contactsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        hasContactsPermission = granted
        if (granted) {
            refreshToken += 1
        }
    }
    // The Authorize button only sets pendingSensitivePermission. The system prompt starts from
    // this dialog's onRequest, so the disclosure always comes first.
    NativeSensitivePermissionDisclosure(
        permission = pendingSensitivePermission,
        onDismiss = { pendingSensitivePermission = null },
        onRequest = { permission ->
            launcher.launch(permission)
        },
    )

    // Keyed on context, so the observer is removed and registered again if the context changes.
    DisposableEffect(context) {
        // Walk the wrapper chain until a LifecycleOwner is found.
        var current: Context? = context
        // For example, a ContextThemeWrapper around a ComponentActivity is unwrapped once to reach
        // the activity. If no owner is found, lifecycle stays null, nothing is observed and resume
        // refreshes do not happen.
        while (current != null && current !is LifecycleOwner) {
            current = (current as? ContextWrapper)?.baseContext
        }
        // Null when the chain ended without an owner. Both addObserver and removeObserver then do
        // nothing.
        val lifecycle = (current as? LifecycleOwner)?.lifecycle
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Permissions can be changed in system settings while the screen is in the
                // background, so they are read again on every resume.
                hasCallLogPermission = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_CALL_LOG,
                ) == PackageManager.PERMISSION_GRANTED
                hasContactsPermission = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_CONTACTS,
                ) == PackageManager.PERMISSION_GRANTED
                // The role can also be granted or revoked outside the app, so it is rechecked on
                // every resume.
                callScreeningRoleHeld =
                    roleManager?.isRoleHeld(RoleManager.ROLE_CALL_SCREENING) == true
                // Bumped even when nothing changed, so returning to the screen always reloads the
                // log.
                refreshToken += 1
            }
        }
        lifecycle?.addObserver(observer)
        // Removes the observer so it does not outlive this composition.
        onDispose { lifecycle?.removeObserver(observer) }
    }
    // Restarts when the permission flag flips or the refresh counter changes. A restart cancels
    // any load still running.
    LaunchedEffect(hasCallLogPermission, refreshToken) {
        // Without permission the screen state is cleared, including any open dialog, and no query
        // runs.
        if (!hasCallLogPermission) {
            records = emptyList()
            contactMatches = emptyMap()
            selectedCall = null
            // Keeps "permission_revoked". Trace: the SecurityException branch sets it and clears
            // the flag, the effect restarts into this branch, and the revoked message survives
            // instead of being replaced by the plain denied one.
            if (statusKey != "permission_revoked") statusKey = "permission_denied"
            return@LaunchedEffect
        }
        loading = true
        try {
            // The call-log query and the contact lookups both run off the main thread and come
            // back as one pair, so records and names update together.
            val snapshot = withContext(Dispatchers.IO) {
                val loadedRecords = readRecentCallLog(context)
                loadedRecords to matchContacts(context, loadedRecords)
            }
            records = snapshot.first
            contactMatches = snapshot.second
            // "empty" means the query worked but returned no rows, which is a different case from
            // failure.
            statusKey = if (records.isEmpty()) "empty" else "loaded"
        } catch (error: CancellationException) {
            throw error
        } catch (_: SecurityException) {
            records = emptyList()
            contactMatches = emptyMap()
            hasCallLogPermission = false
            statusKey = "permission_revoked"
        } catch (_: Exception) {
            records = emptyList()
            contactMatches = emptyMap()
            statusKey = "query_failed"
        } finally {
            // Runs on success, failure and cancellation alike.
            loading = false
        }
    }
    // Rebuilt only when the language changes. The 0 entry is the "all" chip.
    val filters = remember(language) {
        listOf(
            0 to NativeSealedInboxText.text(language, "all"),
            CallLog.Calls.MISSED_TYPE to NativeCallHistoryText.callType(language, CallLog.Calls.MISSED_TYPE),
            CallLog.Calls.INCOMING_TYPE to NativeCallHistoryText.callType(language, CallLog.Calls.INCOMING_TYPE),
            CallLog.Calls.OUTGOING_TYPE to NativeCallHistoryText.callType(language, CallLog.Calls.OUTGOING_TYPE),
            CallLog.Calls.BLOCKED_TYPE to NativeCallHistoryText.callType(language, CallLog.Calls.BLOCKED_TYPE),
        )
    }
    // Recomputed whenever the list, query, filter or contact map changes. The query is trimmed and
    // compared case-insensitively against the raw number and the matched contact name. For
    // example, " 555 " becomes "555" and matches "+15551234".
    val visibleRecords = remember(records, searchQuery, filterKind, contactMatches) {
        records.filter { record ->
            (filterKind == 0 || record.kind == filterKind) &&
                (
                    searchQuery.isBlank() ||
                        record.phone.contains(searchQuery.trim(), ignoreCase = true) ||
                        contactMatches[record.phone]?.displayName?.contains(
                            searchQuery.trim(),
                            ignoreCase = true,
                        ) == true
                    )
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Refresh is offered only when the log can be read, and it is disabled while a load runs.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            if (hasCallLogPermission) {
                TextButton(
                    onClick = { refreshToken += 1 },
                    enabled = !loading,
                ) { Text(nativeCallHistoryText(language, "refresh")) }
            }
        }

        // Without call-log access only the intro card appears. Chips, search and filters need
        // loaded data.
        if (!hasCallLogPermission) {
            ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        nativeCallHistoryText(language, "intro"),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Opens the disclosure first rather than the system prompt.
                    Button(
                        onClick = { pendingSensitivePermission = Manifest.permission.READ_CALL_LOG },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(nativeCallHistoryText(language, "authorize"))
                    }
                    Text(
                        nativeCallHistoryText(language, "permission_note"),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        } else {
            // Contacts access is requested directly, with no disclosure step.
            if (!hasContactsPermission) {
                OutlinedButton(
                    onClick = { contactsLauncher.launch(Manifest.permission.READ_CONTACTS) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(NativeFtueText.text(language, "authorize_contacts")) }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Counted over all records, not visibleRecords, so the chips show totals whatever
                // filter or search is active.
                val missedCount = records.count { it.kind == CallLog.Calls.MISSED_TYPE }
                val blockedCount = records.count { it.kind == CallLog.Calls.BLOCKED_TYPE }
                // Sets the same filterKind as the matching FilterChip below, so that chip becomes
                // selected as well.
                AssistChip(
                    onClick = { filterKind = CallLog.Calls.MISSED_TYPE },
                    label = {
                        Text(
                            "${NativeCallHistoryText.callType(language, CallLog.Calls.MISSED_TYPE)} \u00B7 $missedCount",
                        )
                    },
                    leadingIcon = { Icon(Icons.Filled.Call, contentDescription = null) },
                )
                AssistChip(
                    onClick = { filterKind = CallLog.Calls.BLOCKED_TYPE },
                    label = {
                        Text(
                            "${NativeCallHistoryText.callType(language, CallLog.Calls.BLOCKED_TYPE)} \u00B7 $blockedCount",
                        )
                    },
                    leadingIcon = { Icon(Icons.Filled.Close, contentDescription = null) },
                )
            }
            // Input is capped at 40 characters. Each change recomputes visibleRecords.
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it.take(40) },
                label = { Text(NativeCallSecurityText.text(language, "phone_number")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The chip whose kind equals filterKind is drawn as selected. At start that is the
                // 0 "all" chip.
                filters.forEach { (kind, label) ->
                    FilterChip(
                        selected = filterKind == kind,
                        onClick = { filterKind = kind },
                        label = { Text(label) },
                    )
                }
            }
        }
        // Sits above the list, so progress shows while the previous records stay visible.
        if (loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        // Keyed to the full record list. A filter or search that hides every record shows no
        // status text, only an empty list.
        if (!hasCallLogPermission || records.isEmpty()) {
            Text(
                nativeCallHistoryText(language, statusKey),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (hasCallLogPermission) {
            NativeCallHistoryBannerAd()
            // weight(1f) gives the list the height left over in the Column, so the list scrolls
            // inside it instead of growing the page.
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each card resets the lookup and block state when tapped, so results from the
                // previously opened call never show in the new dialog.
                items(visibleRecords) { record ->
                    val phoneLabel = record.phone.ifBlank {
                        nativeCallHistoryText(language, "private_number")
                    }
                    val kindLabel = NativeCallHistoryText.callType(language, record.kind)
                    val contactName = contactMatches[record.phone]?.displayName
                    ElevatedCard(
                        modifier = Modifier.fillMaxWidth(),
                        onClick = {
                            selectedCall = record
                            lookupName = null
                            lookupDetail = null
                            lookupError = null
                            blockConfirmed = false
                        },
                    ) {
                        Column(
                            modifier = Modifier.padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Text(
                                contactName ?: phoneLabel,
                                style = MaterialTheme.typography.titleSmall,
                            )
                            // The raw number appears under the name only when a contact name took
                            // its place in the title.
                            if (contactName != null && record.phone.isNotBlank()) {
                                Text(
                                    record.phone,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            Text(
                                kindLabel,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // DateFormat uses the device default locale, not the app language
                            // selected through LocalVoxeraLocale.
                            val date = DateFormat.getDateTimeInstance(
                                DateFormat.MEDIUM,
                                DateFormat.SHORT,
                            ).format(Date(record.dateMillis))
                            Text(date, style = MaterialTheme.typography.bodySmall)
                            // A zero duration, for example on a missed call, hides the duration
                            // line.
                            if (record.durationSeconds > 0L) {
                                Text(
                                    nativeCallHistoryText(
                                        language,
                                        "duration",
                                        "seconds" to record.durationSeconds.toString(),
                                    ),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
    // The dialog shows for as long as selectedCall is non-null.
    selectedCall?.let { call ->
        val matchedContact = contactMatches[call.phone]
        // A null result disables both the lookup and blocking, and shows the "E.164 required" note
        // instead.
        val callerE164 = NativeCallHistoryActionPolicy.internationalNumber(call.phone)
        // A null session disables the lookup button and shows the login hint.
        val activeSession = NativeQaSession.value
        // Recomputed when the number or blockAttempt changes, not on every recomposition. A
        // failure reading the store counts as not blocked.
        val alreadyBlocked = remember(call.phone, blockAttempt) {
            if (callerE164 == null) {
                false
            } else {
                runCatching { blockStore.contains(callerE164) }.getOrDefault(false)
            }
        }
        // Back and outside taps are ignored while a lookup or block operation is running, so its
        // target call stays selected.
        AlertDialog(
            onDismissRequest = {
                if (!lookupRunning && !blockingBusy) selectedCall = null
            },
            confirmButton = {
                TextButton(
                    enabled = call.phone.any(Char::isDigit),
                    onClick = {
                        try {
                            // ACTION_DIAL only opens the dialer with the number filled in and does
                            // not place the call. The button is enabled only when the number has
                            // at least one digit.
                            context.startActivity(
                                Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", call.phone, null)),
                            )
                        } catch (_: Exception) {
                            // A failure, for example when no dialer app is installed, is shown
                            // only if the same call is still open.
                            if (selectedCall == call) {
                                lookupError = nativeCallHistoryText(language, "no_phone_app")
                            }
                        }
                    },
                ) { Text(nativeCallHistoryText(language, "dial")) }
            },
            dismissButton = {
                TextButton(
                    enabled = !blockingBusy && !lookupRunning,
                    onClick = { selectedCall = null },
                ) { Text(NativeSafetyUiText.text(language, "common_cancel")) }
            },
            title = {
                Text(
                    matchedContact?.displayName ?: call.phone.ifBlank {
                        // Same fallback title as the list card for a number with no digits or
                        // contact name.
                        nativeCallHistoryText(language, "private_number")
                    },
                )
            },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Shows the number only when the title shows a contact name instead.
                    if (matchedContact != null && call.phone.isNotBlank()) {
                        Text(call.phone)
                    }
                    Text(NativeCallHistoryText.callType(language, call.kind))
                    Text(
                        DateFormat.getDateTimeInstance(
                            DateFormat.MEDIUM,
                            DateFormat.SHORT,
                        ).format(Date(call.dateMillis)),
                    )
                    if (call.durationSeconds > 0L) {
                        Text(
                            nativeCallHistoryText(
                                language,
                                "duration",
                                "seconds" to call.durationSeconds.toString(),
                            ),
                        )
                    }
                    HorizontalDivider()
                    Text(
                        NativeCallSecurityText.text(language, "caller_title"),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        NativeCallSecurityText.text(language, "history_lookup_consent"),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The lookup section depends on callerE164. Without it there is no lookup
                    // button at all.
                    if (callerE164 == null) {
                        Text(
                            NativeCallSecurityText.text(language, "history_e164_required"),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else {
                        // Enabled only with a session and no lookup running. The click clears old
                        // results before it launches.
                        OutlinedButton(
                            enabled = activeSession != null && !lookupRunning,
                            onClick = {
                                activeSession?.let { session ->
                                    lookupRunning = true
                                    lookupName = null
                                    lookupDetail = null
                                    lookupError = null
                                    scope.launch {
                                        // The user may open another call or the session may
                                        // change while the lookup runs; the result is applied
                                        // only if the same call and session are still current.
                                        lookupNativeCall(call, session, language, gateway, callerE164, selectedCallState, lookupNameState, lookupDetailState, lookupErrorState, lookupRunningState)
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(
                                NativeCallSecurityText.text(
                                    language,
                                    if (lookupRunning) "lookup_searching" else "lookup_action",
                                ),
                            )
                        }
                        // Explains why the button is disabled when no session exists.
                        if (activeSession == null) {
                            Text(NativeCallSecurityText.text(language, "lookup_login"))
                        }
                    }
                    // Filled in by lookupNativeCall through the shared State holders.
                    lookupName?.let { Text(it, style = MaterialTheme.typography.titleSmall) }
                    lookupDetail?.let { Text(it, style = MaterialTheme.typography.bodySmall) }

                    HorizontalDivider()
                    Text(
                        NativeCallSecurityText.text(language, "filter_title"),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // The role button shows when the role is available but not held. Unsupported
                    // text shows when the role is not available. When the role is held, neither
                    // shows.
                    if (roleManager?.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING) == true &&
                        !callScreeningRoleHeld
                    ) {
                        OutlinedButton(
                            modifier = Modifier.fillMaxWidth(),
                            onClick = {
                                roleLauncher.launch(
                                    roleManager.createRequestRoleIntent(
                                        RoleManager.ROLE_CALL_SCREENING,
                                    ),
                                )
                            },
                        ) { Text(NativeCallSecurityText.text(language, "authorize_caller")) }
                    } else if (roleManager?.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING) != true) {
                        Text(NativeCallSecurityText.text(language, "screening_unsupported"))
                    }

                    // Block and unblock appear only with an international number and the
                    // call-screening role held.
                    if (callerE164 != null && callScreeningRoleHeld) {
                        // alreadyBlocked chooses the action. Bumping blockAttempt after a change
                        // flips which button shows.
                        if (alreadyBlocked) {
                            OutlinedButton(
                                enabled = !blockingBusy,
                                modifier = Modifier.fillMaxWidth(),
                                onClick = {
                                    blockingBusy = true
                                    scope.launch {
                                        // blockingBusy was set before launch and is cleared in
                                        // finally, whichever path runs.
                                        try {
                                            // The number is removed even if the user has moved
                                            // on; the message only shows for the same call.
                                            removeBlockedNumber(blockStore, callerE164)
                                            // Early return skips the message and the blockAttempt
                                            // bump. finally still clears blockingBusy.
                                            if (selectedCall != call) return@launch
                                            // lookupError also carries success messages such as
                                            // this one. It is the dialog's single status line.
                                            lookupError = NativeCallSecurityText.text(
                                                language,
                                                "block_removed",
                                            )
                                            // Makes alreadyBlocked be computed again, to false, so
                                            // the button switches to "block".
                                            blockAttempt += 1
                                        } catch (error: CancellationException) {
                                            // Cancellation propagates and is not reported as an
                                            // unblock failure.
                                            throw error
                                        } catch (_: Exception) {
                                            if (selectedCall == call) {
                                                lookupError = NativeCallSecurityText.text(
                                                    language,
                                                    "unblock_failed",
                                                )
                                            }
                                        } finally {
                                            // Runs on every path, including the early return and
                                            // cancellation.
                                            blockingBusy = false
                                        }
                                    }
                                },
                            ) { Text(NativeCallSecurityText.text(language, "allow_number")) }
                        } else {
                            // Blocking takes two steps. The first tap only sets blockConfirmed,
                            // which swaps in the confirmation text and buttons.
                            if (!blockConfirmed) {
                                OutlinedButton(
                                    enabled = !blockingBusy,
                                    modifier = Modifier.fillMaxWidth(),
                                    onClick = { blockConfirmed = true },
                                ) { Text(NativeCallSecurityText.text(language, "block_number")) }
                            } else {
                                Text(
                                    NativeCallSecurityText.text(language, "history_block_confirmation"),
                                )
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    // Returns to the single block button without touching the
                                    // store.
                                    TextButton(
                                        onClick = { blockConfirmed = false },
                                    ) { Text(NativeCallSecurityText.text(language, "cancel")) }
                                    // Disabled while a block or unblock is running. blockingBusy
                                    // is set before launch so the button disables at once.
                                    Button(
                                        enabled = !blockingBusy,
                                        onClick = {
                                            blockingBusy = true
                                            scope.launch {
                                                // Receives the State holders so it can read the
                                                // current selection and update the attempt counter,
                                                // confirmation flag, message and busy flag.
                                                confirmNativeCallBlock(call, language, blockStore, callerE164, selectedCallState, blockAttemptState, blockConfirmedState, lookupErrorState, blockingBusyState)
                                            }
                                        },
                                    ) { Text(NativeCallSecurityText.text(language, "block_number")) }
                                }
                            }
                        }
                    }
                    // Shared line for lookup errors, dial failures and block status messages. A
                    // new selection clears it.
                    lookupError?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
            },
        )
    }
}
