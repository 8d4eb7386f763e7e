/*
 * Scores a text for scam risk by testing fixed regex rules against a lowercased, accent-free copy
 * of it. Each matching rule adds its weight once, and the total is capped at 100 and mapped to a
 * low, medium or high level. analyze returns the score, the level and the matched rules as a map,
 * and risk returns only the level.
 */
package com.dordalix.voxera.nativepreview

import java.text.Normalizer

/**
 * Detector local de estafas basado en reglas.
 *
 * Devuelve {score, risk, signals}.
 */
object NativeScamRules {

    /**
     * One detection rule: re is tested against the normalized text, and weight is added to the
     * score at most once, however often it matches.
     */
    private data class Rule(val id: String, val weight: Int, val label: String, val re: Regex)

    /**
     * Patterns are lowercase and accentless, so they only match text that has passed through
     * strip; stems with no closing \b, such as "inmediat", also match longer words.
     */
    private val rules: List<Rule> = listOf(
        Rule("urgency", 15, "Presión de tiempo o amenaza de bloqueo", Regex(
            "\\b(urgente|inmediat|ultim[oa] (aviso|oportunidad)|hoy mismo|suspendid|bloquead|expira|vence hoy)"
        )),
        Rule("credentials", 30, "Pide contraseñas, NIP o códigos", Regex(
            "\\b(nip|contrasena|cvv|codigo de (verificacion|seguridad|acceso)|token|clave (dinamica|de acceso|bancaria)|comparte (el|tu) codigo|dame el codigo)\\b"
        )),
        Rule("payment", 20, "Solicita depósito o pago inusual", Regex(
            "\\b(deposit|transferencia|spei|oxxo|tarjeta de regalo|bitcoin|usdt|cripto|anticipo|cuota de (liberacion|envio|activacion))"
        )),
        Rule("prize", 20, "Premio, herencia o préstamo demasiado bueno", Regex(
            "\\b(ganaste|ganador|premio|sorteo|herencia|prestamo (pre)?aprobado|credito aprobado|reembolso pendiente)"
        )),
        Rule("extortion", 35, "Lenguaje de extorsión o secuestro virtual", Regex(
            "\\b(secuestr|tenemos a tu|familiar detenido|cartel|te estamos vigilando|sabemos donde vives|no cuelgues|cobro de piso)"
        )),
        Rule("impersonation", 12, "Se presenta como banco, gobierno o paquetería", Regex(
            "\\b(sat|imss|banco|bbva|banamex|santander|banorte|hsbc|mercado ?(libre|pago)|amazon|paypal|dhl|fedex|estafeta|correos de mexico)\\b"
        )),
        Rule("account_check", 15, "Pide verificar o actualizar tus datos", Regex(
            "\\b(verifica|valida|actualiza|confirma) (tu|tus) (cuenta|datos|identidad|informacion|tarjeta)"
        )),
        Rule("shortener", 15, "Enlace acortado que oculta el destino", Regex(
            "\\b(bit\\.ly|tinyurl\\.com|cutt\\.ly|is\\.gd|rb\\.gy|shorturl\\.at|acortar\\.link)/"
        )),
        Rule("risky_tld", 10, "Enlace con dominio frecuente en fraudes", Regex(
            "\\b[a-z0-9-]+\\.(xyz|top|icu|click|zip|buzz|live|rest|cfd|sbs|cyou|lat)\\b"
        )),
        Rule("remote_access", 30, "Pide instalar una app de control remoto", Regex(
            "\\b(anydesk|teamviewer|rustdesk|quicksupport|apk)\\b"
        )),
    )

    /** Pasa a minúsculas y quita acentos para casar sin preocuparse por tildes. */
    private fun strip(s: String): String {
        // NFD splits letters like "ñ" or "á" into a base letter plus combining marks, which the
        // next line removes, so "contraseña" becomes "contrasena".
        val norm = Normalizer.normalize(s, Normalizer.Form.NFD)
        return Regex("\\p{Mn}+").replace(norm, "").lowercase()
    }

    fun analyze(text: String): Map<String, Any> {
        val t = strip(text)
        val hits = rules.filter { it.re.containsMatchIn(t) }
        // The weights of all ten rules sum to 202, so the cap matters; for example, "URGENTE:
        // comparte tu código" hits urgency and credentials for 45, which is medium.
        val score = hits.sumOf { it.weight }.coerceAtMost(100)
        val risk = when {
            score >= 50 -> "high"
            score >= 20 -> "medium"
            else -> "low"
        }
        val signals = hits.map { mapOf("id" to it.id, "label" to it.label, "weight" to it.weight) }
        return mapOf("score" to score, "risk" to risk, "signals" to signals)
    }

    fun risk(text: String): String = analyze(text)["risk"] as String
}
