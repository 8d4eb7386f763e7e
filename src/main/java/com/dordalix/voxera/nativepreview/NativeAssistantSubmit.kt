/*
 * Runs an assistant query on the IO dispatcher and writes the outcome into the caller's Compose
 * state. On success it sets the answer, the bounded conversation history, the cleared prompt and a
 * status message. On failure it sets a friendly error, and the busy flag is reset at the end.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitAssistantPrompt(
    active: VoxeraApiGateway.Session,
    question: String,
    selectedMode: NativeAssistantMode,
    api: VoxeraApiGateway,
    selectedLocale: String,
    statusDelegate: MutableState<String>,
    answerDelegate: MutableState<String>,
    conversationDelegate: MutableState<List<NativeAssistantExchange>>,
    promptDelegate: MutableState<String>,
    acceptedDelegate: MutableState<Boolean>,
    busyDelegate: MutableState<Boolean>,
) {
val result =
        withContext(Dispatchers.IO) {
            runAssistantQuery(selectedMode, api, active, question, selectedLocale)
        }
    // Drop the answer if the signed-in account changed while the request was running.
    if (NativeQaSession.value?.userId != active.userId) {
        statusDelegate.value = "La cuenta cambió. La respuesta anterior fue descartada."
        answerDelegate.value = ""
    } else when (result) {
        is NativeOperation.Success -> {
            answerDelegate.value = result.value
            // Keeps only the newest 20 exchanges, so with 20 already stored, adding one drops the
            // oldest.
            conversationDelegate.value = (conversationDelegate.value + NativeAssistantExchange(question, result.value, selectedMode)).takeLast(20)
            // The prompt and acceptance flag are cleared only on success, so a failed request
            // leaves the input in place for another try.
            promptDelegate.value = ""
            acceptedDelegate.value = false
            statusDelegate.value = "Respuesta recibida."
        }
        is NativeOperation.Rejected -> statusDelegate.value = NativeAssistantPolicy.friendlyError(result.reason)
        is NativeOperation.Unavailable -> statusDelegate.value = NativeAssistantPolicy.friendlyError(result.reason)
    }
// Runs after whichever branch handled the result.
busyDelegate.value = false
}
