/*
 * Part of the backend replacement: the security endpoints. The SMS check is a small keyword and
 * link scorer of this replacement's own; the link check judges a URL from its own structure only
 * and never fetches it, so it reports no redirects beyond the URL itself.
 */
package com.dordalix.voxera.backend

import java.net.IDN
import java.net.URI
import java.text.Normalizer
import org.json.JSONArray
import org.json.JSONObject

class SecurityRoutes(private val backend: VoxeraBackend) {
    fun register(router: Router) {
        router.post("/v1/security/sms-check") { request ->
            val text = request.body.optString("text").trim()
            if (text.isEmpty()) fail(400, "text_required")
            if (text.length > 10_000) fail(413, "text_too_long")
            smsCheck(text)
        }
        router.post("/v1/security/link-check") { request ->
            linkCheck(request.body.optString("url").trim())
        }
    }

    private class Cue(val label: String, val weight: Int, val pattern: Regex)

    // Patterns match lowercase text with accents removed.
    private val smsCues = listOf(
        Cue("Contiene un enlace", 15, Regex("https?://|www\\.|\\b[a-z0-9-]+\\.(com|net|org|info|xyz|top|link|site|online|mx|es)\\b")),
        Cue("Enlace acortado", 15, Regex("\\b(bit\\.ly|tinyurl\\.com|t\\.co|goo\\.gl|ow\\.ly|cutt\\.ly|rb\\.gy|is\\.gd)/")),
        Cue("Urgencia o amenaza", 20, Regex("\\b(urgent|urgente|inmediat|immediately|ahora mismo|hoy|today|ultimo aviso|final notice|suspend|bloque|blocked|cancelad|expir)")),
        Cue("Pide códigos o contraseñas", 30, Regex("\\b(comparte|compartir|envia|enviar|dame|dinos|share|send|reply with|responde con)\\b.{0,40}\\b(codigo|code|clave|contrasena|password|pin|nip|token)")),
        Cue("Pide verificar la cuenta o los datos", 20, Regex("\\b(verifica|valida|confirma|actualiza|verify|confirm|update)\\b.{0,30}\\b(cuenta|datos|identidad|tarjeta|account|details|identity|card)")),
        Cue("Dinero, premio o pago inesperado", 20, Regex("\\b(premio|ganaste|ganador|reembolso|deposito|transferencia|pago pendiente|prize|winner|refund|gift card|tarjeta de regalo|bitcoin|crypto)")),
        Cue("Se presenta como banco, paquetería u organismo", 10, Regex("\\b(banco|bank|paqueteria|correos|aduana|customs|delivery|entrega|sat|hacienda|irs)\\b")),
    )

    private fun smsCheck(text: String): JSONObject {
        val plain = Normalizer.normalize(text.take(6_000), Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "").lowercase()
        val hits = smsCues.filter { it.pattern.containsMatchIn(plain) }
        val score = hits.sumOf { it.weight }.coerceAtMost(100)
        val risk = when {
            score >= 60 -> "high"
            score >= 30 -> "medium"
            else -> "low"
        }
        val advice = when (risk) {
            "high" -> "No abras enlaces ni compartas códigos; contacta a la entidad por su canal oficial."
            "medium" -> "Desconfía: verifica el remitente por otro medio antes de actuar."
            else -> "Sin señales claras de fraude; mantén la precaución con enlaces y códigos."
        }
        return JSONObject()
            .put("risk", risk)
            .put("score", score)
            .put("advice", advice)
            .put("signals", JSONArray(hits.map { JSONObject().put("label", it.label).put("weight", it.weight) }))
            // The text is scored in memory and kept nowhere.
            .put("retainedByVoxera", false)
    }

    private val shorteners = setOf("bit.ly", "tinyurl.com", "t.co", "goo.gl", "ow.ly", "cutt.ly", "rb.gy", "is.gd", "shorturl.at")
    private val riskyEndings = setOf("xyz", "top", "icu", "click", "zip", "buzz", "rest", "cfd", "sbs", "cyou", "lat", "tk", "gq")
    private val brands = listOf("paypal", "bbva", "santander", "banamex", "banorte", "hsbc", "amazon", "apple", "netflix", "microsoft", "google", "dhl", "fedex", "correos", "whatsapp")
    private val loginWords = Regex("(login|signin|sign-in|verify|verifica|secure|seguridad|account|cuenta|update|actualiza|password|banking|wallet)")

    private fun linkCheck(raw: String): JSONObject {
        if (raw.length !in 4..2048) fail(400, "invalid_url")
        val uri = runCatching { URI(raw) }.getOrNull() ?: fail(400, "invalid_url")
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") fail(400, "invalid_url")
        val host = uri.host?.lowercase()?.trimEnd('.') ?: fail(400, "invalid_url")
        val ascii = runCatching { IDN.toASCII(host) }.getOrNull() ?: fail(400, "invalid_url")
        val labels = ascii.split('.')
        val registrable = labels.takeLast(2).joinToString(".")
        val rest = (uri.rawPath.orEmpty() + "?" + uri.rawQuery.orEmpty()).lowercase()
        val ip = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$").matches(ascii)
        val signals = mutableListOf<String>()
        val threats = mutableListOf<String>()
        if (scheme == "http") signals += "Conexión sin HTTPS"
        if (ip) signals += "Servidor identificado por una IP"
        if (labels.any { it.startsWith("xn--") }) signals += "Dominio con caracteres internacionales (posible suplantación visual)"
        if (labels.last() in riskyEndings) signals += "Dominio de nivel superior frecuente en fraudes"
        if (labels.size >= 5) signals += "Demasiados subdominios"
        if (uri.port != -1 && uri.port != 80 && uri.port != 443) signals += "Puerto no habitual"
        if (raw.length > 200) signals += "Dirección muy larga"
        if ('@' in rest) signals += "Símbolo @ en la ruta"
        val login = loginWords.containsMatchIn(ascii) || loginWords.containsMatchIn(rest)
        if (login) signals += "Pide iniciar sesión o verificar datos"
        if (uri.rawUserInfo != null) threats += "Credenciales incrustadas en la dirección"
        // A brand name outside the brand's own registrable domain, e.g. bbva.secure-login.xyz.
        val tokens = ascii.split('.', '-')
        val brand = brands.firstOrNull { it in tokens && registrable.substringBefore('.') != it }
        if (brand != null) {
            if (login || ip || labels.last() in riskyEndings) threats += "Suplanta a $brand en un dominio ajeno" else signals += "Menciona a $brand en un dominio ajeno"
        }
        if (ip && login) threats += "Formulario de acceso servido desde una IP"
        val shortened = registrable in shorteners || ascii in shorteners
        if (shortened) signals += "Enlace acortado: el destino no se comprobó"
        // No request is made, so the URL itself is the whole chain; a shortener's destination stays
        // unknown.
        val finalUrl = URI(scheme, null, ascii, uri.port, uri.path, uri.query, null).toString()
        val verdict = when {
            threats.isNotEmpty() -> "blocked"
            shortened -> "unverifiable"
            signals.isNotEmpty() -> "warning"
            else -> "clear"
        }
        // The reputation here is this replacement's own structural rules; a shortener leaves it
        // unchecked.
        return JSONObject()
            .put("verdict", verdict)
            .apply { if (!shortened) put("finalUrl", finalUrl) }
            .put("reputationChecked", !shortened)
            .put("redirectChain", JSONArray(if (shortened) listOf(raw) else listOf(finalUrl)))
            .put("signals", JSONArray(signals))
            .put("threats", JSONArray(threats))
    }
}
