/*
 * Asks a remote HTTPS service to judge a URL for a signed-in user. The constructor validates the
 * API base once. check applies local guards before any network use, then posts the URL as JSON
 * with a bearer token and maps the reply into a RemoteLinkVerdict. Local refusals return Rejected,
 * and transport or HTTP failures return Unavailable.
 */
package com.dordalix.voxera.nativepreview

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import org.json.JSONObject

class AuthenticatedLinkCheck(
    private val apiBase: String,
) {
    /**
     * Construction fails unless the base is an https origin with a host, no user-info, and a path
     * that is empty or "/"; any further path segment is refused.
     */
    init {
        val uri = URI(apiBase)
        val host = uri.host
        require(uri.scheme == "https" && !host.isNullOrBlank() && uri.rawUserInfo == null) {
            "Only an explicit authenticated HTTPS API origin is allowed"
        }
        val path = uri.path
        require(path.isNullOrEmpty() || path == "/") { "API base must be an origin without a path" }
    }

    fun check(url: String, accessToken: String): NativeOperation<RemoteLinkVerdict> {
        if (accessToken.isBlank()) return NativeOperation.Rejected("Se requiere una sesión autenticada.")
        // The bounds are inclusive: 4 and 2048 characters pass, while 3 and 2049 are rejected.
        if (url.length !in 4..2048) return NativeOperation.Rejected("URL no válida.")
        val assessment = LinkSafety.assess(url)
        if (!assessment.safeToPreview) return NativeOperation.Rejected("Esquema o estructura de URL no admitidos.")
        // This is created before the try, so an exception here reaches the caller instead of
        // becoming Unavailable.
        val connection = (URL("${voxeraApiBase(apiBase)}/v1/security/link-check").openConnection() as HttpURLConnection)
        return try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 5_000
            connection.readTimeout = 20_000
            // A 3xx reply is not followed, so it falls into the non-200 branch below.
            connection.instanceFollowRedirects = false
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            val body = JSONObject().put("url", url).toString().toByteArray(Charsets.UTF_8)
            connection.outputStream.use { output ->
                output.write(body)
            }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                return NativeOperation.Unavailable(
                    "Verificación no disponible (HTTP ${connection.responseCode})."
                )
            }
            // A body that fails to parse, including one cut at 65,536 characters, ends in the
            // catch as Unavailable.
            val response = connection.inputStream.bufferedReader().use { it.readText().take(65_536) }
            val json = JSONObject(response)
            NativeOperation.Success(
                RemoteLinkVerdict(
                    json.optString("verdict", "unverifiable"),
                    json.optString("finalUrl").takeIf { link ->
                        link.startsWith("https://") || link.startsWith("http://")
                    },
                    json.optBoolean("reputationChecked", false),
                    json.stringArray("redirectChain"),
                    json.stringArray("signals") + json.stringArray("threats"),
                )
            )
        } catch (_: Exception) {
            NativeOperation.Unavailable("No fue posible conectar con la verificación de Voxera.")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Keeps at most the first 8 entries and drops blanks, so signals plus threats gives up to 16
     * strings; a missing field gives an empty list.
     */
    private fun JSONObject.stringArray(name: String): List<String> {
        val values = optJSONArray(name) ?: return emptyList()
        return (0 until minOf(values.length(), 8)).mapNotNull { index ->
            values.optString(index).takeIf(String::isNotBlank)
        }
    }
}
