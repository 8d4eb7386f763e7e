/*
 * Checks a user-entered link before preview and returns whether preview is allowed, the lowercased
 * host and a list of Spanish user-facing messages. A hard failure returns false with exactly one
 * message. Every later check only adds a warning, so an accepted link can carry several.
 */
package com.dordalix.voxera.nativepreview

import java.net.IDN
import java.net.URI

object LinkSafety {
    data class Result(
        val safeToPreview: Boolean,
        val host: String?,
        val warnings: List<String>,
    )

    fun assess(raw: String): Result {
        val value = raw.trim()
        if (value.isEmpty() || value.length > 2048) {
            return Result(false, null, listOf("Introduce un enlace válido."))
        }
        val uri = try {
            URI(value)
        } catch (_: Exception) {
            return Result(false, null, listOf("Formato de enlace no válido."))
        }
        /**
         * Schemes are compared case-insensitively; a link without a scheme has a null scheme and
         * is rejected here.
         */
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") {
            return Result(false, null, listOf("Solo se permiten enlaces HTTP o HTTPS."))
        }
        val host = uri.host?.lowercase()
            ?: return Result(false, null, listOf("El enlace no contiene un dominio válido."))
        if (uri.rawUserInfo != null) {
            return Result(false, host, listOf("El enlace contiene credenciales en la dirección."))
        }
        val warnings = mutableListOf<String>()
        if (scheme == "http") warnings += "La conexión no utiliza HTTPS."
        val ascii = try {
            // toASCII throws on hosts that break IDNA rules, and that is treated as a hard
            // failure.
            IDN.toASCII(host)
        } catch (_: Exception) {
            return Result(false, host, listOf("Dominio no válido."))
        }
        // Punycode labels may hide look-alike characters.
        if (ascii.startsWith("xn--") || ascii.contains(".xn--")) {
            warnings += "El dominio contiene caracteres internacionales codificados; comprueba su identidad."
        }
        if (host.matches(Regex("^(?:\\d{1,3}\\.){3}\\d{1,3}$"))) {
            warnings += "La dirección utiliza una IP en lugar de un dominio."
        }
        if (host == "localhost" || host.endsWith(".local")) {
            warnings += "Dirección local o interna."
        }
        return Result(true, host, warnings)
    }
}
