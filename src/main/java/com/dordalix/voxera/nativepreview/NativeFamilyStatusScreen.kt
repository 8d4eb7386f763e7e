/*
 * Shows the family status posts for the signed-in session, lets the user publish a new one after
 * ticking a consent box, and lets them delete their own posts. The screen's state lives in
 * remembered holders keyed on the session's user and device, so switching account resets the list,
 * draft, consent, busy flag and pending delete. A LaunchedEffect fetches the posts through
 * VoxeraApiGateway on the IO dispatcher, parses them with storiesOf, and runs again when the
 * refresh counter, token or locale changes. Publish and delete run in separate actions launched on
 * the screen's coroutine scope and receive the same state holders. A delete first goes through a
 * confirmation dialog driven by pendingDeleteStoryId.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Parses the "posts" array, skipping entries without a UUID-shaped id and clamping field lengths.
private fun storiesOf(payload: JSONObject): List<FamilyStory> {
    // A payload with no "posts" array gives an empty list, which the screen then reports with the
    // "empty" message rather than as an error.
    val array = payload.optJSONArray("posts") ?: return emptyList()
    return (0 until array.length()).mapNotNull { index ->
        val item = array.optJSONObject(index) ?: return@mapNotNull null
        val id = item.optString("id")
        // The pattern checks only length and character set: exactly 36 characters, each a hex
        // digit or a hyphen.
        if (!Regex("^[0-9a-fA-F-]{36}$").matches(id)) return@mapNotNull null
        // optString gives an empty string and optBoolean gives false for missing fields, so a post
        // without "own" is treated as someone else's and shows no delete button.
        FamilyStory(
            id,
            item.optString("authorId").take(36),
            item.optString("body").take(500),
            item.optBoolean("own"),
            item.optString("createdAt").take(45),
            item.optString("expiresAt").take(45)
        )
    }
}

@Composable
fun NativeFamilyStatusScreen() {
    val session = NativeQaSession.value
    val scope = rememberCoroutineScope()
    val locale = LocalVoxeraLocale.current
    // Remembered with no keys, so one gateway instance serves the screen across session changes.
    val apiGateway = remember { VoxeraApiGateway("https://gateway.example") }
    // Keying on userId and deviceId discards the list when another account or device signs in; the
    // access token is not a key, so a token change keeps the draft.
    var stories by remember(session?.userId, session?.deviceId) { mutableStateOf(emptyList<FamilyStory>()) }
    val draftState = remember(session?.userId, session?.deviceId) { mutableStateOf("") }
    var draft by draftState
    val consentState = remember(session?.userId, session?.deviceId) { mutableStateOf(false) }
    var consent by consentState
    val busyState = remember(session?.userId, session?.deviceId) { mutableStateOf(false) }
    var isBusy by busyState
    // Also keyed on locale, so a language change resets the status line to the localized "loading"
    // text.
    val messageState = remember(session?.userId, session?.deviceId, locale) {
        mutableStateOf(localize(locale, "loading"))
    }
    var message by messageState
    // Only a counter whose increments act as a LaunchedEffect key; its value itself is never read
    // for anything else.
    val refreshState = remember(session?.userId, session?.deviceId) { mutableIntStateOf(0) }
    var refreshNonce by refreshState
    var pendingDeleteStoryId by remember(session?.userId, session?.deviceId) {
        mutableStateOf<String?>(null)
    }
    LaunchedEffect(session?.userId, session?.deviceId, session?.accessToken, refreshNonce, locale) {
        // Clearing first means a stale list never shows while loading or after sign-out; with no
        // session the effect stops after setting the login message.
        stories = emptyList(); val active = session ?: run {
            message = localize(locale, "login_required")
            return@LaunchedEffect
        }
        isBusy = true
        // The network call runs off the main thread; the state writes that follow happen back in
        // the effect's own context.
        val result = withContext(Dispatchers.IO) {
            fetchFamilyStatuses(gateway = apiGateway, active = active)
        }
        // Ignore the result if the signed-in session changed while loading.
        if (NativeQaSession.value?.userId == active.userId &&
            NativeQaSession.value?.deviceId == active.deviceId
        ) {
            // Rejected and Unavailable both show the reason text unchanged, and the current list
            // stays empty.
            when (result) {
                is NativeOperation.Success -> {
                    // The message is chosen from the parsed list: zero valid posts gives "empty",
                    // any other count gives "available".
                    stories = storiesOf(result.value).also {
                        message = localize(
                            locale,
                            if (it.isEmpty()) "empty" else "available"
                        )
                    }
                }
                is NativeOperation.Rejected -> message = result.reason
                is NativeOperation.Unavailable -> message = result.reason
            }
        }
        // Reached whether or not the session check above passed, so a discarded result still
        // re-enables the controls.
        isBusy = false
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(localize(locale, "title"), style = MaterialTheme.typography.titleLarge)
        Text(
            localize(locale, "privacy_notice"), style = MaterialTheme.typography.bodyMedium
        )
        Text(message)
        // Each click bumps the counter, which restarts the LaunchedEffect and refetches.
        OutlinedButton(
            onClick = { refreshNonce += 1 },
            enabled = session != null && !isBusy
        ) { Text(localize(locale, "refresh")) }
        if (session != null) {
            HorizontalDivider()
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it.take(500) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(localize(locale, "share_hint")) },
                maxLines = 5,
                minLines = 2
            )
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Checkbox(checked = consent, onCheckedChange = { consent = it })
                Text(
                    text = localize(locale, "consent"),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The busy flag is set before launching, so the button is disabled at once.
            // PublishFamilyStatusAction receives the states and reads the draft as it is when it
            // runs, not as it was at the click.
            Button(onClick = {
                isBusy = true
                scope.launch {
                    // The MutableState holders themselves are passed, not their values, so the
                    // action shares the screen's draft, consent, busy, refresh and message state.
                    PublishFamilyStatusAction(
                        session,
                        busyState,
                        draftState,
                        apiGateway,
                        consentState,
                        refreshState,
                        locale,
                        messageState
                    )
                }
            }, enabled = !isBusy && consent &&
                draft.trim().length in 2..500) { Text(localize(locale, "publish")) }
            HorizontalDivider()
            // Each parsed post becomes one card, in the order the payload listed them.
            stories.forEach { story ->
                ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                    Column(
                        modifier = Modifier.padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            if (story.own) {
                                localize(
                                    locale,
                                    "your_status"
                                )
                            } else {
                                // Other members are labelled by the first 8 characters of their
                                // author id, so "3f2a9c1d-…" shows as "3f2a9c1d".
                                localizeFormat(
                                    locale,
                                    "member_status",
                                    "id" to story.author.take(8)
                                )
                            },
                            style = MaterialTheme.typography.titleMedium
                        )
                        Text(story.content, style = MaterialTheme.typography.bodyLarge)
                        // The expiry is shown as the server's raw string, already clamped to 45
                        // characters by storiesOf.
                        Text(
                            localizeFormat(
                                locale,
                                "expires",
                                "value" to story.expiresAt
                            ),
                            style = MaterialTheme.typography.bodySmall
                        )
                        // Only the user's own posts get a delete control, and it opens the dialog
                        // instead of deleting at once.
                        if (story.own) TextButton(
                            onClick = { pendingDeleteStoryId = story.id },
                            enabled = !isBusy
                        ) { Text(localize(locale, "delete_now")) }
                    }
                }
            }
        }
    }
    // The dialog stays open while an id is pending; dismissing it or pressing cancel clears the id
    // without calling the gateway.
    pendingDeleteStoryId?.let { id ->
        AlertDialog(
            onDismissRequest = { pendingDeleteStoryId = null },
            title = { Text(localize(locale, "delete_title")) },
            text = { Text(localize(locale, "delete_body")) },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingDeleteStoryId = null
                        session?.let { active ->
                            isBusy = true
                            // The pending id is cleared and isBusy set before launching, so the
                            // dialog closes and the buttons disable at once; with no session the
                            // confirm only closes the dialog.
                            scope.launch {
                                DeleteFamilyStatusAction(
                                    active,
                                    busyState,
                                    apiGateway,
                                    id,
                                    refreshState,
                                    locale,
                                    messageState
                                )
                            }
                        }
                    }
                ) { Text(localize(locale, "delete")) }
            },
            dismissButton = {
                TextButton(onClick = { pendingDeleteStoryId = null }) {
                    Text(localize(locale, "cancel"))
                }
            }
        )
    }
}

/**
 * Looks up a fixed localized string for the key in the given locale.
 */
private fun localize(locale: String, key: String): String =
    NativeFamilyStatusText.text(locale, key)

/**
 * Passes the placeholder pairs, such as "id" to an author prefix, on to the shared text table as a
 * vararg.
 */
private fun localizeFormat(
    locale: String,
    key: String,
    vararg pairs: Pair<String, String>
): String = NativeFamilyStatusText.format(locale, key, *pairs)
