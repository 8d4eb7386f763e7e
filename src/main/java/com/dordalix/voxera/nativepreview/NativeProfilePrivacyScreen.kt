/*
 * Shows a profile privacy screen whose switches mirror privacy settings held on the server for the
 * signed-in session. A keyed effect clears the screen state and calls refreshPrivacyState, which
 * fetches visit statistics and the four general controls on the IO dispatcher and writes them into
 * the remembered state holders; the refresh button runs the same path. Each general switch sends
 * its own new value through updateControls, and the incognito switch sends its own request; in
 * both cases a switch moves only once the server reports success. All these paths share the
 * controlsLoading flag, which disables the controls while a request runs, and every reply is
 * dropped if NativeQaSession now holds a different user id.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun NativeProfilePrivacyScreen() {
    // Read on each composition; when it is null every control is disabled and refreshPrivacyState
    // shows a sign-in prompt instead of calling the gateway.
    val session = NativeQaSession.value
    // remember keeps one gateway instance across recompositions, so recomposing does not create a
    // new one.
    val gateway = remember { VoxeraApiGateway("https://privacy-api.example") }
    // Coroutines launched from the toggles and the refresh button run in this scope and are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val language = LocalVoxeraLocale.current
    // Local to the screen, so they don't clash with the groups screen's localText and localFormat.
    fun localText(language: String, key: String): String = NativeProfilePrivacyText.text(language, key)
    fun localFormat(language: String, key: String, vararg values: Pair<String, String>): String =
        NativeProfilePrivacyText.format(language, key, *values)
    // These holders start at false, zero or empty, which is also what stays on screen when a load
    // fails or a field is missing; they are passed by reference to refreshPrivacyState and
    // updateControls, which write into them.
    val premium = remember { mutableStateOf(false) }
    val incognito = remember { mutableStateOf(false) }
    val visitCount = remember { mutableIntStateOf(0) }
    val recentViewers = remember { mutableStateOf<List<String>>(emptyList()) }
    val privateSearch = remember { mutableStateOf(false) }
    val shareAvailability = remember { mutableStateOf(false) }
    val profileViewNotifications = remember { mutableStateOf(false) }
    val shareProfileVisits = remember { mutableStateOf(false) }
    // Shown until the first load sets a confirmation or an error reason.
    val status = remember { mutableStateOf("Consultando preferencias reales...") }
    // Shared busy flag: each request sets it before starting and clears it when done, and every
    // switch and the refresh button read it to disable themselves.
    val controlsLoading = remember { mutableStateOf(false) }

    // Keyed on both user id and token, so a refreshed token reloads too. The reset runs before
    // refreshPrivacyState, so a failed load never leaves the previous account's values on screen.
    LaunchedEffect(session?.userId, session?.accessToken) {
        // Clear the previous account's values before loading the current one.
        premium.value = false
        incognito.value = false
        visitCount.intValue = 0
        recentViewers.value = emptyList()
        privateSearch.value = false
        shareAvailability.value = false
        profileViewNotifications.value = false
        shareProfileVisits.value = false
        refreshPrivacyState(
            session, status, controlsLoading, gateway, premium,
            incognito, visitCount, recentViewers,
            privateSearch, shareAvailability, profileViewNotifications,
            shareProfileVisits,
        )
    }

    // Enabled state for the four general switches; the incognito switch computes its own.
    val controlsEnabled = session != null && !controlsLoading.value
    // Each of the four callbacks passes only its own next value and leaves the other three null,
    // so updateControls sends a single changed field.
    val toggleConfig: (Boolean) -> Unit = { value ->
        updateControls(session, scope, controlsLoading, gateway, privateSearch, shareAvailability, profileViewNotifications, shareProfileVisits, status, nextPrivateSearch = value)
    }
    val toggleAvail: (Boolean) -> Unit = { value ->
        updateControls(session, scope, controlsLoading, gateway, privateSearch, shareAvailability, profileViewNotifications, shareProfileVisits, status, nextShareAvailability = value)
    }
    val toggleNotif: (Boolean) -> Unit = { value ->
        updateControls(session, scope, controlsLoading, gateway, privateSearch, shareAvailability, profileViewNotifications, shareProfileVisits, status, nextProfileNotifications = value)
    }
    val toggleVisits: (Boolean) -> Unit = { value ->
        updateControls(session, scope, controlsLoading, gateway, privateSearch, shareAvailability, profileViewNotifications, shareProfileVisits, status, nextShareVisits = value)
    }
    // Unlike updateControls, this path does not check controlsLoading before starting; it relies
    // on the switch's enabled condition for that.
    val toggleIncognito: (Boolean) -> Unit = { value ->
        if (session != null) {
            controlsLoading.value = true
            scope.launch {
                val result = withContext(Dispatchers.IO) { gateway.updateIncognito(session.accessToken, value) }
                // Discard the reply if the signed-in account changed while the request was in flight.
                if (NativeQaSession.value?.userId != session.userId) return@launch
                // On success the local state takes the requested value; on Rejected or Unavailable
                // the switch keeps its old position and the reason becomes the status.
                when (result) {
                    is NativeOperation.Success -> incognito.value = value
                    is NativeOperation.Rejected -> status.value = result.reason
                    is NativeOperation.Unavailable -> status.value = result.reason
                }
                controlsLoading.value = false
            }
        }
    }
    // Uses the session captured in this composition; refreshPrivacyState compares it against the
    // current one after loading.
    val onRefresh: () -> Unit = {
        scope.launch {
            // refreshPrivacyState sets and clears controlsLoading itself, so the button stays
            // disabled while this runs.
            refreshPrivacyState(
                session, status, controlsLoading, gateway, premium,
                incognito, visitCount, recentViewers,
                privateSearch, shareAvailability, profileViewNotifications,
                shareProfileVisits,
            )
        }
    }

    // verticalScroll lets the controls plus up to 25 visit lines scroll when they don't fit.
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(localText(language, "title"), style = MaterialTheme.typography.titleLarge)
        // The raw status string goes through NativeProfilePrivacyText.status with the current
        // language instead of being shown directly.
        Text(NativeProfilePrivacyText.status(language, status.value))
        Text(localText(language, "general_controls"), style = MaterialTheme.typography.titleMedium)
        PrivacyToggleRow(
            title = localText(language, "private_search"),
            description = localText(language, "private_search_desc"),
            checked = privateSearch.value,
            enabled = controlsEnabled,
            onCheckedChange = toggleConfig,
        )
        PrivacyToggleRow(
            title = localText(language, "share_availability"),
            description = "Solo puede mostrarse cuando existe consentimiento y relación autorizada.",
            checked = shareAvailability.value,
            enabled = controlsEnabled,
            onCheckedChange = toggleAvail,
        )
        PrivacyToggleRow(
            title = localText(language, "visit_notifications"),
            description = localText(language, "visit_notifications_desc"),
            checked = profileViewNotifications.value,
            enabled = controlsEnabled,
            onCheckedChange = toggleNotif,
        )
        PrivacyToggleRow(
            title = localText(language, "share_profile_visits"),
            description = localText(language, "share_profile_visits_desc"),
            checked = shareProfileVisits.value,
            enabled = controlsEnabled,
            onCheckedChange = toggleVisits,
        )

        HorizontalDivider()
        Text(localText(language, "premium_privacy"), style = MaterialTheme.typography.titleMedium)
        // Fills the count placeholder of the visits_30d template; for example, a visitCount of 7
        // is inserted as "7".
        Text(localFormat(language, "visits_30d", "count" to visitCount.intValue.toString()))
        Text(if (premium.value) localText(language, "premium_active") else localText(language, "premium_required"))
        // The visit list appears only for premium accounts and shows at most the first 25 entries,
        // whatever the server returned.
        if (premium.value) {
            Text(localText(language, "visitor_identity_hidden"), style = MaterialTheme.typography.bodySmall)
            recentViewers.value.take(25).forEach { visit -> Text(localFormat(language, "visit", "value" to visit)) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Text(localText(language, "incognito"), modifier = Modifier.weight(1f))
            // Enabled needs premium or incognito already on. A non-premium user with incognito on
            // can switch it off but cannot switch it back on; with both false the switch stays
            // disabled.
            Switch(
                checked = incognito.value,
                enabled = !controlsLoading.value && session != null && (premium.value || incognito.value),
                onCheckedChange = toggleIncognito,
            )
        }
        Text(localText(language, "security_notice"), style = MaterialTheme.typography.bodySmall)
        OutlinedButton(enabled = session != null && !controlsLoading.value, onClick = onRefresh) {
            // The label changes to the busy text while any request holds controlsLoading.
            Text(if (controlsLoading.value) "Consultando..." else localText(language, "refresh"))
        }
    }
}

/**
 * Both responses are loaded before any state is touched, so a session change found after loading
 * discards both. The controls result is applied last, so its status wins: stats Rejected followed
 * by controls Success leaves the confirmation shown. A null session sets the sign-in prompt and
 * returns without changing controlsLoading.
 */
internal suspend fun refreshPrivacyState(
    session: VoxeraApiGateway.Session?,
    status: MutableState<String>,
    controlsLoading: MutableState<Boolean>,
    gateway: VoxeraApiGateway,
    premium: MutableState<Boolean>,
    incognito: MutableState<Boolean>,
    visitCount: MutableIntState,
    recentViewers: MutableState<List<String>>,
    privateSearch: MutableState<Boolean>,
    shareAvailability: MutableState<Boolean>,
    profileViewNotifications: MutableState<Boolean>,
    shareProfileVisits: MutableState<Boolean>,
) {
    if (session == null) {
        status.value = "Inicia sesión en Cuenta Voxera."
        return
    }
    controlsLoading.value = true
    // The two calls run one after the other, not in parallel; the controls request starts only
    // after the stats request returns.
    val statsResult = withContext(Dispatchers.IO) { gateway.profileVisitStats(session.accessToken) }
    val controlsResult = withContext(Dispatchers.IO) { gateway.privacyControls(session.accessToken) }
    // Discard the results if the signed-in account changed while loading.
    val current = NativeQaSession.value
    // Only user ids are compared, so results loaded with an older token for the same user are
    // still applied.
    if (current?.userId != session.userId) {
        controlsLoading.value = false
        return
    }
    when (statsResult) {
        is NativeOperation.Success -> {
            val body = statsResult.value
            // With the org.json opt getters, a missing or mistyped field reads as the given
            // default instead of throwing.
            premium.value = body.optBoolean("premium", false)
            incognito.value = body.optBoolean("incognito", false)
            // Negative counts are clamped; for example, a total30d of -3 shows as 0.
            visitCount.intValue = body.optInt("total30d", 0).coerceAtLeast(0)
            val views = body.optJSONArray("views")
            // An entry is kept only if it is an object with a non-blank at string; for
            // [{"at":"x"}, {}, 5] only "x" remains, because optString gives an empty string for
            // the missing key and optJSONObject gives null for 5.
            recentViewers.value = if (views == null) emptyList() else (0 until views.length()).mapNotNull { index ->
                views.optJSONObject(index)?.optString("at")?.takeIf { it.isNotBlank() }
            }
        }
        is NativeOperation.Rejected -> status.value = statsResult.reason
        is NativeOperation.Unavailable -> status.value = statsResult.reason
    }
    // On Rejected or Unavailable the four switches keep the values from the reset or from an
    // earlier load.
    when (controlsResult) {
        is NativeOperation.Success -> {
            val body = controlsResult.value
            privateSearch.value = body.optBoolean("privateSearch", false)
            shareAvailability.value = body.optBoolean("shareAvailability", false)
            profileViewNotifications.value = body.optBoolean("profileViewNotifications", false)
            shareProfileVisits.value = body.optBoolean("shareProfileVisits", false)
            status.value = "Preferencias confirmadas por Voxera."
        }
        is NativeOperation.Rejected -> status.value = controlsResult.reason
        is NativeOperation.Unavailable -> status.value = controlsResult.reason
    }
    // Reached on every path that passes the session check, after both results have been applied.
    controlsLoading.value = false
}

/**
 * A null argument means the field is not being changed; each caller sets exactly one of the four.
 */
private fun updateControls(
    session: VoxeraApiGateway.Session?,
    scope: CoroutineScope,
    controlsLoading: MutableState<Boolean>,
    gateway: VoxeraApiGateway,
    privateSearch: MutableState<Boolean>,
    shareAvailability: MutableState<Boolean>,
    profileViewNotifications: MutableState<Boolean>,
    shareProfileVisits: MutableState<Boolean>,
    status: MutableState<String>,
    nextPrivateSearch: Boolean? = null,
    nextShareAvailability: Boolean? = null,
    nextProfileNotifications: Boolean? = null,
    nextShareVisits: Boolean? = null,
) {
    // Returns without sending a request when there is no session or another request is running, so
    // quick repeated taps don't stack requests.
    if (session == null || controlsLoading.value) return
    controlsLoading.value = true
    scope.launch {
        val result = withContext(Dispatchers.IO) {
                gateway.updatePrivacyControls(
                    session.accessToken,
                    nextPrivateSearch,
                    nextShareAvailability,
                    nextProfileNotifications,
                    nextShareVisits,
                )
            }
        // Discard the reply if the signed-in account changed while the request was in flight.
        if (NativeQaSession.value?.userId != session.userId) return@launch
        when (result) {
            is NativeOperation.Success -> {
                val body = result.value
                // Only fields present in the reply are applied; absent ones keep their local
                // values. Because no default is given, optBoolean yields false for a present but
                // non-boolean value.
                if (body.has("privateSearch")) privateSearch.value = body.optBoolean("privateSearch")
                if (body.has("shareAvailability")) shareAvailability.value = body.optBoolean("shareAvailability")
                if (body.has("profileViewNotifications")) profileViewNotifications.value = body.optBoolean("profileViewNotifications")
                if (body.has("shareProfileVisits")) shareProfileVisits.value = body.optBoolean("shareProfileVisits")
                // Success sets this status even if the reply contained none of the four fields.
                status.value = "Preferencia de privacidad confirmada por el servidor."
            }
            is NativeOperation.Rejected -> status.value = result.reason
            is NativeOperation.Unavailable -> status.value = result.reason
        }
        // Cleared only after the reply has been applied, so the switches stay disabled until the
        // server's answer is on screen.
        controlsLoading.value = false
    }
}

/**
 * Stateless row: checked and enabled come from the caller, and the switch only reports taps
 * through onCheckedChange, so it moves only when the caller's state changes.
 */
@Composable private fun PrivacyToggleRow(title: String, description: String, checked: Boolean, enabled: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // weight(1f) gives the title all the remaining width, which keeps the switch at the
            // end of the row however long the title is.
            Text(title, modifier = Modifier.weight(1f))
            Switch(checked = checked, enabled = enabled, onCheckedChange = onCheckedChange)
        }
        Text(description, style = MaterialTheme.typography.bodySmall)
    }
}
