/*
 * Link check result that derives openability and a Spanish status text from the verdict, the
 * reputation check and the redirect chain.
 */
package com.dordalix.voxera.nativepreview

data class RemoteLinkVerdict(
    val verdict: String,
    val finalUrl: String?,
    val reputationChecked: Boolean,
    val redirectChain: List<String>,
    val signals: List<String>,
) {
    /**
     * Clear only when reputation was checked and the redirect chain's last hop equals finalUrl.
     */
    val verifiedNoKnownThreats: Boolean
        get() = verdict == "clear" && reputationChecked && finalUrl != null &&
            redirectChain.isNotEmpty() && redirectChain.last() == finalUrl

    /**
     * Also admits warning verdicts, under the same reputation and chain conditions.
     */
    val canOfferInformedOpen: Boolean
        get() = reputationChecked && verdict in setOf("clear", "warning") && finalUrl != null &&
            redirectChain.isNotEmpty() && redirectChain.last() == finalUrl

    val status: String
        get() = when {
            verdict == "blocked" -> "Amenaza conocida o enlace bloqueado"
            verdict == "warning" && reputationChecked -> "Señales de riesgo detectadas"
            verifiedNoKnownThreats -> "Sin amenazas conocidas detectadas (no garantiza seguridad)"
            else -> "No verificable: reputación o destino no comprobados"
        }
}
