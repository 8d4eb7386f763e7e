package com.dordalix.voxera.nativepreview

import org.json.JSONObject

fun jsonRequestBody(method: String, body: JSONObject?): JSONObject? {
    return when {
        body != null -> body
        // DELETE with no body still sends an empty JSON object; other methods send none.
        method.equals("DELETE", ignoreCase = true) -> JSONObject()
        else -> null
    }
}

fun voxeraHttpFailure(status: Int, stableCode: String? = null): NativeOperation {
    // Only 3 to 80 char codes matching the pattern are appended, e.g. 404 with "not_found" gives
    // "Voxera API HTTP 404 (not_found)".
    val suffix = stableCode
        ?.takeIf { Regex("^[a-z][a-z0-9_]{2,79}$").matches(it) }
        ?.let { " ($it)" }
        .orEmpty()
    val message = "Voxera API HTTP $status$suffix"
    // 5xx, 408, 425 and 429 are temporary; every other status is Rejected.
    return if (status in 500..599 || status == 408 || status == 425 || status == 429) {
        NativeOperation.Unavailable(message)
    } else {
        NativeOperation.Rejected(message)
    }
}
