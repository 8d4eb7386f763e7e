/*
 * Shows the family alerts list for the signed-in session, polls the gateway while the app is
 * started, and lets the user register for push notifications or request a hangup on alerts that
 * allow it. The screen holds UI state keyed on the user id, and a lifecycle observer feeds
 * appStarted. appStarted, the session fields and retryToken together key the polling effect, so a
 * change to any of them restarts it. parsedFamilyAlerts turns gateway JSON into bounded
 * FamilyAlert values. registerPush toggles a shared registering flag around the IO call, and the
 * hangup path marks pendingHangupId before handing hangUp setters for the error, busy id and
 * refresh counter.
 */
package com.dordalix.voxera.nativepreview

import android.Manifest
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.os.Build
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun NativeFamilyAlertsScreen() {
    val context = LocalContext.current
    val session = NativeQaSession.value
    val scope = rememberCoroutineScope()
    val locale = LocalVoxeraLocale.current
    val gateway = remember { VoxeraApiGateway("https://alerts-gateway.example") }
    // State keyed on session?.userId is created fresh when the user id changes, so the alerts,
    // status, registration text, open dialog and hangup error of a previous user are dropped.
    var alerts by remember(session?.userId) { mutableStateOf<List<FamilyAlert>>(emptyList()) }
    var state by remember(session?.userId) { mutableStateOf(localizedText(locale, "loading")) }
    var registerState by remember(session?.userId) { mutableStateOf<String?>(null) }
    // Unlike the surrounding state, this is not keyed on userId. A pending hangup survives a
    // session change until hangUp clears it.
    var pendingHangupId by remember { mutableStateOf<String?>(null) }
    var confirmAlert by remember(session?.userId) { mutableStateOf<FamilyAlert?>(null) }
    var hangupError by remember(session?.userId) { mutableStateOf<String?>(null) }
    // Kept as a MutableState object rather than a delegated var because registerPush receives it
    // and flips it directly; the delegated read below drives the button label and enabled flag.
    val registeringState = remember { mutableStateOf(false) }
    val registering by registeringState
    // A counter, not a flag: each increment, from the refresh button or through the setter given
    // to hangUp, changes a key of the polling effect and restarts it with an immediate load.
    var retryToken by remember { mutableIntStateOf(0) }
    // Defaults to true, which is also the value kept when no lifecycle owner is found in the
    // context chain, so polling then runs regardless of foreground state.
    var appStarted by remember { mutableStateOf(true) }

    // Only a grant leads to registerPush; a denial just sets the localized status text.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            scope.launch { registerPush(session, registeringState, context, locale) { registerState = it } }
        } else {
            registerState = localizedText(locale, "notifications_denied")
        }
    }

    // Keyed on context, so the observer is removed from the old lifecycle and added to the new one
    // if the context changes.
    DisposableEffect(context) {
        val lifecycle = context.findLifecycleOwner()?.lifecycle
        // Reads the current state once because the observer only reacts to ON_START and ON_STOP; a
        // lifecycle that is only CREATED would otherwise leave the true default in place.
        appStarted = lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) ?: true
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> appStarted = true
                Lifecycle.Event.ON_STOP -> appStarted = false
                else -> Unit
            }
        }
        lifecycle?.addObserver(observer)
        onDispose { lifecycle?.removeObserver(observer) }
    }

    // Polls the alerts every 15 seconds while the app is in the foreground.
    LaunchedEffect(session?.userId, session?.accessToken, retryToken, appStarted) {
        // A change of any of the four keys cancels the running loop, including its pending delay,
        // and starts a new one; the local copy lets the loop use a non-null session.
        val activeSession = session
        if (activeSession == null) {
            alerts = emptyList()
            state = localizedText(locale, "login_required")
            return@LaunchedEffect
        }
        // While stopped the effect ends without loading; the next ON_START flips appStarted, a
        // key, so polling resumes at once.
        if (!appStarted) return@LaunchedEffect
        while (true) {
            // Cancellation is rethrown so a key change ends the loop; any other exception becomes
            // null and shares the offline branch with Unavailable.
            when (val operation = try {
                withContext(Dispatchers.IO) { loadFamilyAlerts(gateway, activeSession) }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                null
            }) {
                is NativeOperation.Success -> {
                    // Success replaces the whole list and Rejected clears it, but the offline
                    // branch keeps the last list, so older alerts stay visible under the offline
                    // status.
                    alerts = operation.value.parsedFamilyAlerts()
                    state = localizedText(locale, if (alerts.isEmpty()) "empty" else "loaded")
                }

                is NativeOperation.Rejected -> {
                    alerts = emptyList()
                    state = operation.reason
                }

                is NativeOperation.Unavailable, null -> state = localizedText(locale, "offline")
            }
            // The wait follows every attempt, successful or not, so failures are retried at the
            // same pace.
            delay(15_000)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(localizedText(locale, "title"), style = MaterialTheme.typography.titleLarge)
        Text(localizedText(locale, "intro"), style = MaterialTheme.typography.bodyMedium)
        Text(NativeFamilyAlertsText.status(locale, state))
        hangupError?.let { error ->
            Text(error, style = MaterialTheme.typography.bodyMedium)
        }
        // On Android 13 and later without POST_NOTIFICATIONS, the system prompt runs first and
        // registration continues from the launcher callback; otherwise registerPush starts
        // directly.
        Button(
            onClick = {
                val needsSystemPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED
                if (needsSystemPermission) {
                    permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    scope.launch { registerPush(session, registeringState, context, locale) { registerState = it } }
                }
            },
            enabled = session != null && !registering,
        ) {
            Text(localizedText(locale, if (registering) "registering" else "enable_sos_notifications"))
        }
        registerState?.let { Text(NativeFamilyAlertsText.status(locale, it), style = MaterialTheme.typography.bodyMedium) }
        OutlinedButton(onClick = { retryToken++ }, enabled = session != null) { Text(localizedText(locale, "refresh")) }
        // Alerts of kind "sos" get a fixed heading and a safety note; any other kind is inserted
        // into the alert_kind template.
        alerts.forEach { alert ->
            ElevatedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text(
                        if (alert.kind == "sos") localizedText(locale, "sos_help")
                        else localizedFormat(locale, "alert_kind", "kind" to alert.kind),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(NativeFamilyAlertsText.who(locale, alert.who))
                    if (alert.createdAt.isNotBlank()) Text(alert.createdAt)
                    alert.numberTail?.let { tail ->
                        Text(localizedFormat(locale, "number_tail", "tail" to tail))
                    }
                    // Enablement is left to canRequestFamilyHangup, which is told whether any
                    // hangup is in flight, not just one for this card.
                    if (alert.canHangup) {
                        OutlinedButton(
                            onClick = { confirmAlert = alert },
                            enabled = canRequestFamilyHangup(
                                alert.id,
                                alert.canHangup,
                                session != null,
                                pendingHangupId != null,
                            ),
                        ) {
                            Text(
                                if (pendingHangupId == alert.id) {
                                    localizedText(locale, "hangup_sending")
                                } else {
                                    localizedText(locale, "hangup_action")
                                },
                            )
                        }
                    }
                    if (alert.kind == "sos") {
                        Text(localizedText(locale, "sos_safety"), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }

    confirmAlert?.let { alert ->
        AlertDialog(
            onDismissRequest = { confirmAlert = null },
            title = { Text(localizedText(locale, "hangup_confirm_title")) },
            text = {
                Text(
                    localizedFormat(
                        locale,
                        "hangup_confirm_body",
                        "member" to alert.who,
                    ),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmAlert = null
                        val activeSession = session
                        if (activeSession != null && canRequestFamilyHangup(
                                alert.id,
                                alert.canHangup,
                                true,
                                pendingHangupId != null,
                            )
                        ) {
                            // Set before the coroutine starts so the buttons reflect the request
                            // at once; the old error is cleared so it does not sit beside the new
                            // attempt. The check just above uses the current session and pending
                            // id, since either may have changed while the dialog was open.
                            pendingHangupId = alert.id
                            hangupError = null
                            scope.launch {
                                // hangUp gets setters instead of state, plus getRefresh reading
                                // the current retryToken, so a refresh it triggers bumps the
                                // latest value.
                                hangUp(
                                    api = gateway,
                                    active = activeSession,
                                    target = alert,
                                    locale = locale,
                                    setActionStatus = { hangupError = it },
                                    setHangupBusyId = { pendingHangupId = it },
                                    getRefresh = { retryToken },
                                ) { retryToken = it }
                            }
                        }
                    },
                ) {
                    Text(localizedText(locale, "hangup_confirm"))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmAlert = null }) {
                    Text(localizedText(locale, "hangup_cancel"))
                }
            },
        )
    }
}

private fun localizedText(locale: String, key: String): String =
    NativeFamilyAlertsText.text(locale, key)

private fun localizedFormat(locale: String, key: String, vararg values: Pair<String, String>): String =
    NativeFamilyAlertsText.format(locale, key, *values)

/**
 * A missing "alerts" array gives an empty list; entries that are not objects or whose id fails
 * validAlertId are skipped, not reported.
 */
private fun JSONObject.parsedFamilyAlerts(): List<FamilyAlert> {
    val raw = optJSONArray("alerts") ?: return emptyList()
    return buildList {
        for (index in 0 until raw.length()) {
            val item = raw.optJSONObject(index) ?: continue
            val id = item.optString("id")
            if (!NativeCallProtectionPolicy.validAlertId(id)) continue
            // org.json returns the text "null" for a JSON null, so that is treated like blank. The
            // fallback label uses the first 8 characters of memberId, e.g. "a1b2c3d4e5" gives
            // "Integrante a1b2c3d4", and the result is capped at 100 characters.
            val rawMemberName = item.optString("memberName")
                .takeIf { it.isNotBlank() && it != "null" }
            // Kept only when it is 2 to 4 digits: "0427" stays, while "12345" or "4a" become null
            // and no tail line is shown.
            val rawNumberTail = item.optString("numberTail")
            add(
                FamilyAlert(
                    id = id,
                    who = (rawMemberName ?: "Integrante ${item.optString("memberId").take(8)}").take(100),
                    kind = item.optString("kind").take(80),
                    createdAt = item.optString("createdAt").take(50),
                    numberTail = rawNumberTail.takeIf { Regex("^[0-9]{2,4}$").matches(it) },
                    canHangup = item.optBoolean("canHangup", false),
                ),
            )
        }
    }
}

/**
 * Walks baseContext through nested ContextWrappers until a LifecycleOwner appears; a null context
 * or a non-wrapper ends with null. tailrec turns the walk into a loop.
 */
private tailrec fun Context?.findLifecycleOwner(): LifecycleOwner? =
    when (this) {
        is LifecycleOwner -> this
        is ContextWrapper -> baseContext.findLifecycleOwner()
        else -> null
    }

internal suspend fun registerPush(
    session: VoxeraApiGateway.Session?,
    registering: MutableState<Boolean>,
    context: Context,
    locale: String,
    onState: (String?) -> Unit,
) {
    // A null session returns without touching the flag or the status text.
    if (session == null) return
    registering.value = true
    // The finally block resets the flag even on failure or cancellation, so the button is enabled
    // again.
    try {
        val state = try {
            when (val operation = withContext(Dispatchers.IO) {
                NativePushRegistration.register(context.applicationContext, session)
            }) {
                is NativeOperation.Success -> localizedText(locale, "push_linked")
                is NativeOperation.Rejected -> operation.reason
                is NativeOperation.Unavailable -> operation.reason
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            localizedText(locale, "push_failed")
        }
        onState(state)
    } finally {
        registering.value = false
    }
}
