/*
 * Answers one assistant question. Scam-analysis mode sends the text to the SMS scam check and
 * formats the risk, the signals, the advice and any link verdict into one text. Other modes
 * forward the question to the assistant with the mode's wire value and locale. Rejected and
 * Unavailable results pass through with their reason.
 */
package com.dordalix.voxera.nativepreview

internal fun runAssistantQuery(
    selectedMode: NativeAssistantMode,
    api: VoxeraApiGateway,
    active: VoxeraApiGateway.Session,
    question: String,
    selectedLocale: String,
): NativeOperation<String> {
return if (selectedMode == NativeAssistantMode.SCAM_ANALYSIS) {
val risk = api.checkSmsScam(active.accessToken, question)
when (risk) {
    is NativeOperation.Rejected -> NativeOperation.Rejected(risk.reason)
    is NativeOperation.Unavailable -> NativeOperation.Unavailable(risk.reason)
    is NativeOperation.Success -> {
        val json = risk.value
        val signals = json.optJSONArray("signals")?.let { array ->
            (0..minOf(array.length(), 5) - 1).mapNotNull {
                array.optJSONObject(it)?.optString("label")?.trim()
                    ?.takeIf(String::isNotBlank)?.let { label -> "• $label" }
            }
        }.orEmpty()
        val linkReport = question.let(SmsSharedLinkExtractor::firstLink)?.let {
            AuthenticatedLinkCheck("https://edge.example")
                .check(it, active.accessToken)
        }
        // Empty when the question holds no link, so no link section is appended.
        val currentLinkResult: String = when (val link = linkReport) {
            is NativeOperation.Success -> "\n\nEnlace: ${link.value.status}" + link.value.finalUrl
                ?.let { "\nDestino observado: ${it.take(180)}" }.orEmpty()
            is NativeOperation.Rejected -> "\n\nEnlace: ${link.reason}"
            is NativeOperation.Unavailable -> "\n\nEnlace: ${link.reason}"
            null -> ""
        }
        NativeOperation.Success(
            buildString {
                // A missing risk or score falls back to "unknown" and 0, giving "Riesgo unknown ·
                // 0/100".
                append("Riesgo ").append(json.optString("risk", "unknown"))
                append(" · ").append(json.optInt("score", 0)).append("/100")
                if (signals.isNotEmpty()) append("\n\n").append(signals.joinToString("\n"))
                json.optString("advice").trim().takeIf(String::isNotBlank)
                    ?.let { append("\n\n").append(it) }
                append(currentLinkResult)
            },
        )
    }
}
} else {
    api.askAssistant(
        active.accessToken,
        question,
        selectedMode.wireValue,
        selectedLocale,
        emptyList(),
    )
}
}
