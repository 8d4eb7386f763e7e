/*
 * Shows an assistant screen where a signed-in user checks their plan, picks a mode, gives consent
 * and sends a question, and sees the answers as a history kept in memory. A LaunchedEffect, keyed
 * on the user id, the access token and a retry counter, asks the gateway for the entitlement on
 * the IO dispatcher. It then sets eligibility, the default mode, the product id and the status
 * text. The send button starts a coroutine that calls the gateway's assistant endpoint and appends
 * each non-empty answer to the exchange list. Both network paths read NativeQaSession again
 * afterwards and drop the result if the user id changed. The inFlight and checkingPlan flags lock
 * the controls so that only one request runs at a time.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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

@Composable
fun NativeAssistantScreen(onBack: () -> Unit = {}) {
    // The session is read on each composition; while it is null, the prompt, consent and send
    // controls stay disabled and the refresh button is off.
    val session = NativeQaSession.value
    val scope = rememberCoroutineScope()
    val locale = LocalVoxeraLocale.current
    // remember keeps one gateway instance for the life of this composition, so recomposition does
    // not build a new client.
    val gateway = remember {
        VoxeraApiGateway("https://assistant-api.example")
    }
    var mode by remember { mutableStateOf(NativeAssistantMode.ASSISTANT) }
    var prompt by remember { mutableStateOf("") }
    var accepted by remember { mutableStateOf(false) }
    var answer by remember { mutableStateOf("") }
    // The history is keyed on the user id, so switching accounts starts the new user with an empty
    // list instead of showing the previous user's questions.
    var exchanges by remember(session?.userId) {
        mutableStateOf<List<NativeAssistantExchange>>(emptyList())
    }
    var status by remember { mutableStateOf("") }
    var inFlight by remember { mutableStateOf(false) }
    var checkingPlan by remember { mutableStateOf(false) }
    // attempt exists only to re-key the plan check; it is keyed on the user id too, so it drops
    // back to 0 for a new account.
    var attempt by remember(session?.userId) { mutableIntStateOf(0) }
    var eligible by remember { mutableStateOf(false) }
    var productId by remember { mutableStateOf<String?>(null) }

    // The effect restarts, and cancels any run still waiting, whenever the user id, the token or
    // attempt changes. It first clears eligibility, the product id, the answer and consent, so no
    // earlier permission or agreement carries over into the new check.
    LaunchedEffect(session?.userId, session?.accessToken, attempt) {
        eligible = false
        productId = null
        answer = ""
        accepted = false
        if (session == null) {
            checkingPlan = false
            status = NativeAssistantText.text(locale, "status_login")
            return@LaunchedEffect
        }
        checkingPlan = true
        status = "Verificando tu plan..."
        // The effect suspends here while the entitlement call runs off the main thread; the UI
        // meanwhile shows the progress branch because checkingPlan is true.
        val operation = withContext(Dispatchers.IO) {
            gateway.entitlement(session.accessToken)
        }
        // The active account may have changed while the plan was being checked.
        if (NativeQaSession.value?.userId != session.userId) {
            // eligible is still false from the reset at the top, so the controls stay locked for
            // the new account until its own run of this effect finishes.
            status = NativeAssistantText.text(locale, "status_account_verification")
            checkingPlan = false
            return@LaunchedEffect
        }
        when (operation) {
            is NativeOperation.Success -> {
                // optBoolean gives false when "active" is missing or not a boolean, so an
                // incomplete response counts as not eligible.
                eligible = operation.value.optBoolean("active")
                // Every successful check replaces the mode with the policy default, overriding
                // whatever chip the user had chosen before.
                mode = NativeAssistantPolicy.defaultMode(eligible)
                // optString yields "" for a missing key and can yield the text "null" for a JSON
                // null, so both are turned into a null productId. Example: " gold " becomes
                // "gold", and "null" becomes null.
                productId = operation.value.optString("productId")
                    .trim()
                    .takeIf { it.isNotBlank() && it != "null" }
                status = if (eligible) {
                    NativeAssistantText.text(locale, "status_authorized")
                } else {
                    NativeAssistantText.text(locale, "basic_scam_available")
                }
            }
            is NativeOperation.Rejected -> {
                // A rejection leaves eligible false from the reset, so only modes that canUse
                // allows without a plan stay usable.
                status = NativeAssistantPolicy.friendlyError(operation.reason)
            }
            is NativeOperation.Unavailable -> {
                status = NativeAssistantPolicy.friendlyError(operation.reason)
            }
        }
        // Reached on every path that did not return early, so the progress bar always ends after a
        // completed check.
        checkingPlan = false
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("AsistenteVirtual", style = MaterialTheme.typography.titleLarge)
        OutlinedButton(onClick = onBack) {
            Text(NativeAssistantText.text(locale, "replay_guide"))
        }
        Text(NativeAssistantText.text(locale, "intro"))
        // Incrementing attempt changes one of the effect's keys, which runs the plan check again
        // without any other state change.
        OutlinedButton(
            enabled = session != null && !checkingPlan && !inFlight,
            onClick = { attempt += 1 },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(NativeAssistantText.text(locale, "refresh_plan"))
        }
        if (session == null) {
            Text(
                NativeAssistantText.text(locale, "login_required"),
                color = MaterialTheme.colorScheme.error,
            )
        } else if (checkingPlan) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            Text(NativeAssistantText.text(locale, "verifying_plan"))
        } else if (!eligible && mode == NativeAssistantMode.ASSISTANT) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        NativeAssistantText.text(locale, "available_premium_business"),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(NativeAssistantText.text(locale, "basic_plan_note"))
                    Text(
                        NativeAssistantText.text(locale, "basic_scam_available"),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        } else {
            productId?.let {
                Text(
                    NativeAssistantText.format(locale, "authorized_plan", "plan" to it),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Text(NativeAssistantText.text(locale, "mode"), style = MaterialTheme.typography.titleMedium)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Picking a chip always switches the mode, even one the plan does not allow; the
            // status then explains the limit, and the input, consent and send controls read canUse
            // and stay disabled.
            NativeAssistantMode.values().forEach { option ->
                FilterChip(
                    selected = mode == option,
                    onClick = {
                        mode = option
                        answer = ""
                        status = if (NativeAssistantPolicy.canUse(option, eligible)) {
                            NativeAssistantText.format(
                                locale,
                                "mode_selected",
                                "mode" to NativeAssistantText.text(
                                    locale,
                                    if (option == NativeAssistantMode.SCAM_ANALYSIS) {
                                        "mode_scam"
                                    } else {
                                        "mode_assistant"
                                    },
                                ),
                            )
                        } else {
                            NativeAssistantText.text(locale, "available_premium_business")
                        }
                    },
                    enabled = !inFlight,
                    label = {
                        Text(
                            if (option == NativeAssistantMode.SCAM_ANALYSIS) {
                                NativeAssistantText.text(locale, "mode_scam")
                            } else {
                                NativeAssistantText.text(locale, "mode_assistant")
                            },
                        )
                    },
                )
            }
        }
        OutlinedTextField(
            prompt,
            {
                // Input is cut to its first 3000 characters, so pasting 3500 characters keeps only
                // the first 3000 and the counter below shows 3000.
                prompt = it.take(3000)
            },
            Modifier.fillMaxWidth(),
            enabled = session != null &&
                NativeAssistantPolicy.canUse(mode, eligible) &&
                !inFlight,
            label = {
                Text(
                    if (mode == NativeAssistantMode.SCAM_ANALYSIS) {
                        NativeAssistantText.text(locale, "prompt_scam")
                    } else {
                        NativeAssistantText.text(locale, "prompt_assistant")
                    },
                )
            },
            supportingText = {
                Text(
                    NativeAssistantText.format(
                        locale,
                        "prompt_count",
                        "count" to prompt.length.toString(),
                    ),
                )
            },
            maxLines = 8,
            minLines = 3,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Checkbox(
                accepted,
                { accepted = it },
                enabled = session != null &&
                    NativeAssistantPolicy.canUse(mode, eligible) &&
                    !inFlight,
            )
            Text(NativeAssistantText.text(locale, "consent"))
        }
        // Sending needs a session, a mode the plan allows, ticked consent, a prompt that
        // validPrompt accepts and no request already running.
        val canSend = session != null &&
            NativeAssistantPolicy.canUse(mode, eligible) &&
            accepted &&
            NativeAssistantPolicy.validPrompt(prompt) &&
            !inFlight
        Button(
            enabled = canSend,
            onClick = {
                session?.let { active ->
                    val question = prompt.trim()
                    // Mode, question and locale are captured before launching, so changes made in
                    // the UI during the request do not alter what is sent or the language of the
                    // follow-up status.
                    val selectedMode = mode
                    val requestLocale = NativeLocales.normalize(locale)
                    // inFlight is set at once, before the coroutine starts, so canSend turns false
                    // on the next recomposition and a second tap cannot start a parallel request.
                    inFlight = true
                    answer = ""
                    status = if (selectedMode == NativeAssistantMode.SCAM_ANALYSIS) {
                        "Analizando señales de posible fraude..."
                    } else {
                        "Consultando AsistenteVirtual..."
                    }
                    // This scope belongs to the composition, so leaving the screen cancels a
                    // pending request and none of the state below is written.
                    scope.launch {
                        val operation = withContext(Dispatchers.IO) {
                            gateway.assistant(
                                token = active.accessToken,
                                mode = selectedMode,
                                question = question,
                                consent = true,
                                locale = requestLocale,
                            )
                        }
                        // The answer is thrown away if another account became active while the
                        // request ran. inFlight is reset here because the early return skips the
                        // reset at the end.
                        if (NativeQaSession.value?.userId != active.userId) {
                            inFlight = false
                            status = NativeAssistantText.text(
                                requestLocale,
                                "status_account_answer",
                            )
                            return@launch
                        }
                        when (operation) {
                            is NativeOperation.Success -> {
                                // The answer is trimmed; an answer that is blank after trimming is
                                // not stored, and the prompt is kept so the user can send it
                                // again.
                                val result = operation.value.optString("answer").trim()
                                if (result.isNotEmpty()) {
                                    // A new list is assigned instead of being changed in place, so
                                    // the state write triggers recomposition.
                                    exchanges = exchanges + NativeAssistantExchange(
                                        mode = selectedMode,
                                        question = question,
                                        answer = result,
                                    )
                                    answer = ""
                                    status = NativeAssistantText.text(
                                        requestLocale,
                                        "status_received",
                                    )
                                    // The prompt is cleared only after an answer is stored, so a
                                    // failed or empty reply never loses the user's text.
                                    prompt = ""
                                } else {
                                    answer = ""
                                    status = NativeAssistantText.text(
                                        requestLocale,
                                        "status_empty",
                                    )
                                }
                            }
                            is NativeOperation.Rejected -> {
                                // Rejections and outages leave both the prompt and the history
                                // unchanged.
                                status = NativeAssistantPolicy.friendlyError(operation.reason)
                            }
                            is NativeOperation.Unavailable -> {
                                status = NativeAssistantPolicy.friendlyError(operation.reason)
                            }
                        }
                        // Reached after every outcome except an account change, which re-enables
                        // the controls and hides the progress bar.
                        inFlight = false
                    }
                }
            },
        ) {
            // The label shows the busy text while a request runs; otherwise it depends on the
            // selected mode.
            Text(
                when {
                    inFlight -> NativeAssistantText.text(locale, "consulting_button")
                    mode == NativeAssistantMode.SCAM_ANALYSIS -> {
                        NativeAssistantText.text(locale, "safe_analysis")
                    }
                    else -> NativeAssistantText.text(locale, "ask")
                },
            )
        }
        if (inFlight) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // The status row is hidden while the status is blank, which is the case only before the
        // first effect run sets it.
        if (status.isNotBlank()) {
            Text(NativeAssistantText.status(locale, status), color = MaterialTheme.colorScheme.secondary)
        }
        if (exchanges.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    NativeAssistantText.text(locale, "answer_title"),
                    style = MaterialTheme.typography.titleMedium,
                )
                // Clearing is disabled while a request runs. If it were allowed, a reply that
                // arrived afterwards would be appended to the emptied list.
                OutlinedButton(
                    enabled = !inFlight,
                    onClick = {
                        exchanges = emptyList()
                        answer = ""
                    },
                ) {
                    Text(NativeAssistantText.text(locale, "clear_history"))
                }
            }
            // Exchanges are listed in the order they were sent, with the oldest at the top,
            // because each new one is appended at the end.
            exchanges.forEach { exchange ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(
                        modifier = Modifier.padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(
                            exchange.question,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        HorizontalDivider()
                        // SelectionContainer lets the user select and copy the answer text; the
                        // question above it cannot be selected.
                        SelectionContainer {
                            Text(exchange.answer)
                        }
                        Text(
                            if (exchange.mode == NativeAssistantMode.SCAM_ANALYSIS) {
                                NativeAssistantText.text(locale, "analysis_title")
                            } else {
                                "AsistenteVirtual"
                            },
                            color = MaterialTheme.colorScheme.secondary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            // The safety notice appears only once at least one exchange exists, while the
            // capability notice below is always shown.
            Text(
                NativeAssistantText.text(locale, "safety_notice"),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            NativeAssistantText.text(locale, "capability_notice"),
            style = MaterialTheme.typography.bodySmall,
        )
        // The bottom spacer leaves room after the last notice at the end of the scrolling column.
        Spacer(Modifier.height(18.dp))
    }
}
