/*
 * Holds the assistant's access and input rules: the default mode, whether a mode is allowed,
 * prompt and signal limits, and Spanish messages for server error codes.
 */
package com.dordalix.voxera.nativepreview

import kotlin.text.contains
import kotlin.text.trim

object NativeAssistantPolicy {
    /**
     * Non-subscribers start in scam analysis, the only mode canUse allows them.
     */
    fun defaultMode(hasPremiumOrBusiness: Boolean): NativeAssistantMode =
        if (hasPremiumOrBusiness) NativeAssistantMode.ASSISTANT else NativeAssistantMode.SCAM_ANALYSIS

    fun canUse(mode: NativeAssistantMode, hasPremiumOrBusiness: Boolean): Boolean =
        mode == NativeAssistantMode.SCAM_ANALYSIS || hasPremiumOrBusiness

    /**
     * Length is measured after trimming, so "  a " (one character) fails while "ok" passes.
     */
    fun validPrompt(text: String): Boolean = text.trim().length in 2..3_000

    fun validSignals(signals: List<String>): Boolean =
        signals.size <= 20 && signals.all { it.length in 1..160 }

    /**
     * Matches by substring in the order listed, and an unrecognised reason is shown as received.
     */
    fun friendlyError(reason: String): String = when {
        reason.contains("premium_required") -> "El asistente requiere una suscripción Premium o Business activa."
        reason.contains("ai_not_configured") -> "NovaIA todavía no está configurado en el servidor."
        reason.contains("ai_credit_required") -> "El asistente no está disponible en este momento. Intenta de nuevo más tarde."
        reason.contains("ai_rate_limited") -> "Se alcanzó temporalmente el límite de uso del asistente. Intenta más tarde."
        reason.contains("ai_provider_error") || reason.contains("ai_unavailable") ||
            reason.contains("ai_empty_response") -> "NovaIA no está disponible temporalmente."
        else -> reason
    }
}
