/*
 * Shows a feed of community scam reports for the user in NativeQaSession, with a category filter,
 * a form for publishing a new alert, and vote, flag and delete actions that each pass through a
 * confirmation dialog. A LaunchedEffect fetches the feed on the IO dispatcher through
 * fetchScamFeed, and parseCommunityReports turns the JSON into CommunityReport rows. Publishing
 * and confirmed actions increment reloadTick from their callbacks, which restarts that effect and
 * refetches. One shared loading flag disables the controls while a fetch or request runs, and
 * status holds the single message line shown above the list. All user-facing text comes from
 * NativeScamFeedText through the three wrappers at the end.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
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

@Composable
fun NativeScamFeedScreen() {
    val session = NativeQaSession.value
    val scope = rememberCoroutineScope()
    val locale = LocalVoxeraLocale.current
    // Wrapped in remember so one gateway instance survives recomposition instead of a new one
    // being built on every frame.
    val gateway = remember { VoxeraApiGateway("https://feed-api.example") }
    var posts by remember { mutableStateOf(emptyList<CommunityReport>()) }
    var category by remember { mutableStateOf<String?>(null) }
    var reloadTick by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(false) }
    // Keyed on locale, so a language change recreates this state and resets the message to the
    // loading text in the new language.
    var status by remember(locale) { mutableStateOf(feedText(locale, "loading_reports")) }
    var titleDraft by remember { mutableStateOf("") }
    var bodyDraft by remember { mutableStateOf("") }
    var formCategory by remember { mutableStateOf("phishing_sms") }
    var consent by remember { mutableStateOf(false) }
    var creating by remember { mutableStateOf(false) }
    // Holds the report and the action string ("up", "flag" or "delete") awaiting confirmation.
    // While it is non-null the AlertDialog below is shown.
    var pendingAction by remember { mutableStateOf<Pair<CommunityReport, String>?>(null) }

    // Any change to these keys cancels the running fetch and starts a new one. reloadTick exists
    // only so that refresh, publish and confirmed actions can force a refetch without changing the
    // other inputs.
    LaunchedEffect(session?.userId, session?.accessToken, category, reloadTick, locale) {
        val activeSession = session
        // The list is cleared before the session check, so signing out immediately empties the
        // feed instead of leaving the previous user's posts visible.
        posts = emptyList()
        if (activeSession == null) {
            status = feedText(locale, "login_required")
            return@LaunchedEffect
        }
        loading = true
        val result = withContext(Dispatchers.IO) { fetchScamFeed(gateway, activeSession, category) }
        // Results are only applied while the same user is still signed in.
        if (NativeQaSession.value?.userId == activeSession.userId) {
            when (result) {
                is NativeOperation.Success -> {
                    posts = parseCommunityReports(result.value)
                    status = feedText(
                        locale,
                        if (posts.isEmpty()) "empty_filter" else "community_notice",
                    )
                }
                is NativeOperation.Rejected -> status = result.reason
                is NativeOperation.Unavailable -> status = result.reason
            }
        }
        // This is reset even when the result was discarded, so the spinner and disabled buttons do
        // not stay stuck after a user switch.
        loading = false
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(feedText(locale, "title"), style = MaterialTheme.typography.titleLarge)
        Text(feedText(locale, "subtitle"), style = MaterialTheme.typography.bodyMedium)
        Text(status, style = MaterialTheme.typography.bodyMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Incrementing the tick is enough to refetch, because reloadTick is one of the effect
            // keys.
            OutlinedButton(onClick = { reloadTick++ }, enabled = !loading && session != null) {
                Text(feedText(locale, "refresh"))
            }
            OutlinedButton(onClick = { creating = !creating }, enabled = !loading && session != null) {
                Text(
                    feedText(
                        locale,
                        if (creating) "close_form" else "publish_alert",
                    ),
                )
            }
        }
        if (creating && session != null) {
            Text(feedText(locale, "new_alert"), style = MaterialTheme.typography.titleMedium)
            // This state is remembered inside the conditional block, so it is dropped when the
            // form closes, and the menu always reopens collapsed.
            var formCategoryOpen by remember { mutableStateOf(false) }
            ExposedDropdownMenuBox(
                expanded = formCategoryOpen,
                onExpandedChange = { formCategoryOpen = it },
            ) {
                // The field is read-only and ignores edits. It only shows the label of the chosen
                // category and anchors the dropdown.
                OutlinedTextField(
                    value = categoryLabel(locale, formCategory),
                    onValueChange = {},
                    modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable, true),
                    readOnly = true,
                    label = { Text(feedText(locale, "category")) },
                )
                ExposedDropdownMenu(expanded = formCategoryOpen, onDismissRequest = { formCategoryOpen = false }) {
                    // The menu lists the keys of ScamFeedCategories.labels in that map's iteration
                    // order, and the key itself is stored as formCategory.
                    ScamFeedCategories.labels.keys.forEach { value ->
                        DropdownMenuItem(
                            text = { Text(categoryLabel(locale, value)) },
                            onClick = { formCategory = value; formCategoryOpen = false },
                        )
                    }
                }
            }
            OutlinedTextField(
                value = titleDraft,
                onValueChange = { titleDraft = it.take(90) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(feedText(locale, "title_hint")) },
            )
            OutlinedTextField(
                value = bodyDraft,
                onValueChange = { bodyDraft = it.take(1200) },
                modifier = Modifier.fillMaxWidth(),
                minLines = 4,
                maxLines = 8,
                label = { Text(feedText(locale, "body_hint")) },
            )
            Row(verticalAlignment = Alignment.Top) {
                Checkbox(checked = consent, onCheckedChange = { consent = it })
                Text(feedText(locale, "consent"), style = MaterialTheme.typography.bodySmall)
            }
            // The bounds are checked on trimmed text. For example, a title of "  Scam  " trims to
            // 4 characters and keeps the button disabled even though 8 characters were typed.
            Button(
                enabled = !loading && consent &&
                    titleDraft.trim().length in 6..90 &&
                    bodyDraft.trim().length in 20..1200,
                onClick = {
                    loading = true
                    scope.launch {
                        // The drafts are passed as typed, untrimmed. onComplete closes and clears
                        // the form and bumps reloadTick so that the feed refetches.
                        publishScamFeedAndReset(
                            gateway, session, formCategory, titleDraft, bodyDraft,
                            onComplete = {
                                creating = false
                                titleDraft = ""; bodyDraft = ""; consent = false
                                reloadTick++
                            },
                            locale = locale, onStatus = { status = it }, onLoading = { loading = it },
                        )
                    }
                },
            ) {
                // The button label switches to the publishing text while any load is in progress,
                // not only while this publish is running.
                Text(feedText(locale, if (loading) "publishing" else "publish_alert"))
            }
            HorizontalDivider()
        }

        // The filter and the list render only with a session, matching the effect, which leaves
        // posts empty when there is none.
        if (session != null) {
            var filterOpen by remember { mutableStateOf(false) }
            Box(contentAlignment = Alignment.TopStart) {
                OutlinedButton(onClick = { filterOpen = true }) {
                    Text(
                        category?.let { categoryLabel(locale, it) }
                            ?: feedText(locale, "all_categories"),
                    )
                }
                DropdownMenu(expanded = filterOpen, onDismissRequest = { filterOpen = false }) {
                    // Choosing "all" sets category to null, which restarts the effect and is
                    // passed to fetchScamFeed as an unfiltered request.
                    DropdownMenuItem(
                        text = { Text(feedText(locale, "all")) },
                        onClick = { category = null; filterOpen = false },
                    )
                    ScamFeedCategories.labels.keys.forEach { value ->
                        DropdownMenuItem(
                            text = { Text(categoryLabel(locale, value)) },
                            onClick = { category = value; filterOpen = false },
                        )
                    }
                }
            }
            if (loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            // Every post is composed eagerly inside the scrolling Column, in the order the payload
            // listed them.
            posts.forEach { report ->
                ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                    Column(
                        Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(report.title, style = MaterialTheme.typography.titleMedium)
                        Text(categoryLabel(locale, report.category), style = MaterialTheme.typography.labelMedium)
                        Text(report.text, style = MaterialTheme.typography.bodyMedium)
                        // The votes_row template is filled from named pairs, so the template
                        // decides how country, date and votes are placed.
                        Text(
                            feedFormat(
                                locale,
                                "votes_row",
                                "country" to report.country,
                                "date" to report.createdAt,
                                "votes" to report.votes.toString(),
                            ),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // The action is "up" whether or not the user has already voted. Only
                            // the button label changes with report.voted.
                            OutlinedButton(
                                enabled = !loading,
                                onClick = { pendingAction = report to "up" },
                            ) { Text(feedText(locale, if (report.voted) "remove_vote" else "useful")) }
                            // Flagging is disabled on the user's own posts. The label follows
                            // report.flagged, but the action string is "flag" either way.
                            OutlinedButton(
                                enabled = !loading && !report.mine,
                                onClick = { pendingAction = report to "flag" },
                            ) { Text(feedText(locale, if (report.flagged) "withdraw_report" else "report")) }
                            // Delete is offered only for posts the server marked with mine.
                            if (report.mine) {
                                TextButton(
                                    enabled = !loading,
                                    onClick = { pendingAction = report to "delete" },
                                ) { Text(feedText(locale, "delete")) }
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog title and text are chosen from the action string. Any action other than "delete"
    // or "flag" falls through to the vote wording.
    pendingAction?.let { (report, action) ->
        AlertDialog(
            onDismissRequest = { pendingAction = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingAction = null
                        session?.let {
                            // Inside session?.let, so if the session is gone when confirm is
                            // tapped the dialog just closes, with no request sent and loading left
                            // unchanged.
                            loading = true
                            scope.launch {
                                // The three lambdas are passed positionally: one sets the status
                                // line, one bumps reloadTick to refetch, and one sets the loading
                                // flag.
                                applyScamFeedAction(
                                    action,
                                    gateway,
                                    it,
                                    report,
                                    locale,
                                    { status = it },
                                    { reloadTick++ },
                                    { loading = it },
                                )
                            }
                        }
                    },
                ) { Text(feedText(locale, "confirm")) }
            },
            dismissButton = { TextButton(onClick = { pendingAction = null }) { Text(feedText(locale, "cancel")) } },
            title = {
                Text(
                    feedText(
                        locale,
                        when (action) {
                            "delete" -> "delete_publication"
                            "flag" -> "confirm_report"
                            else -> "confirm_vote"
                        },
                    ),
                )
            },
            text = {
                Text(
                    feedText(
                        locale,
                        when (action) {
                            "delete" -> "delete_text"
                            "flag" -> "flag_text"
                            else -> "vote_text"
                        },
                    ),
                )
            },
        )
    }
}

/**
 * This returns an empty list when "posts" is missing or is not an array, which leads the effect to
 * show the empty_filter text. Entries that are not objects are skipped. Missing keys fall back to
 * org.json defaults (an empty string, 0 or false). Negative upvotes are clamped, so -3 becomes 0.
 */
private fun parseCommunityReports(payload: JSONObject): List<CommunityReport> {
    val array = payload.optJSONArray("posts") ?: return emptyList()
    return buildList {
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val id = item.optString("id")
            // Only ids of exactly 36 characters, each a hex digit or a dash, are kept. For
            // example, "abc" is dropped, as is an entry with no id, which yields an empty string.
            // Dash positions are not checked.
            if (id.matches(Regex("^[0-9a-fA-F-]{36}$"))) {
                // Text fields are truncated to the same limits as the form (a 90-character title
                // and a 1200-character body), the country to 2 characters and createdAt to 50.
                add(CommunityReport(
                    id = id,
                    title = item.optString("title").take(90),
                    text = item.optString("body").take(1200),
                    category = item.optString("category"),
                    country = item.optString("country").take(2),
                    createdAt = item.optString("createdAt").take(50),
                    votes = item.optInt("upvotes").coerceAtLeast(0),
                    mine = item.optBoolean("mine"),
                    voted = item.optBoolean("voted"),
                    flagged = item.optBoolean("flagged"),
                ))
            }
        }
    }
}

/**
 * These three helpers only forward to NativeScamFeedText, so that calls in the composable stay
 * short.
 */
private fun feedText(locale: String, key: String): String = NativeScamFeedText.text(locale, key)
private fun feedFormat(locale: String, key: String, vararg values: Pair<String, String>): String = NativeScamFeedText.format(locale, key, *values)
private fun categoryLabel(locale: String, value: String): String = NativeScamFeedText.category(locale, value)
