/*
 * Wraps the Voxera HTTP backend. Each public method builds a path, an optional bearer token and a
 * JSON body, then goes through call, which opens one HttpURLConnection, writes the JSON, reads the
 * reply and maps it to a NativeOperation. The base URL comes from voxeraApiBase, so a system
 * property or environment variable overrides every origin. Non-2xx statuses go to
 * voxeraHttpFailure. A few methods reshape the JSON afterwards: session parses the auth tokens,
 * and the attachment and assistant calls pull out one field. Calls share no state beyond the fixed
 * base.
 */
package com.dordalix.voxera.nativepreview

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * The base URL every API origin of the code resolves to: the `voxera.api.base` system property or
 * the VOXERA_API_BASE environment variable when set (one backend on this machine), else the
 * origin itself.
 */
fun voxeraApiBase(origin: String): String =
    (System.getProperty("voxera.api.base") ?: System.getenv("VOXERA_API_BASE"))
        ?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: origin.trimEnd('/')

/**
 * Picks the body to send. A given body always wins. A DELETE without a body gets an empty object,
 * so call still writes "{}" with a JSON content type. Any other method without a body sends
 * nothing. Example: GET with null gives null; DELETE with null gives {}.
 */
fun jsonRequestBody(method: String, body: JSONObject?): JSONObject? {
    return when {
        body != null -> body
        method.equals("DELETE", ignoreCase = true) -> JSONObject()
        else -> null
    }
}

/**
 * The server's error code is appended only if it is 3 to 80 characters long, starts with a
 * lowercase letter and contains only lowercase letters, digits and underscores. Anything else,
 * including an empty string, is dropped. Example: 503 with "rate_limited" gives
 * Unavailable("Voxera API HTTP 503 (rate_limited)"), while 404 with "Not Found" gives
 * Rejected("Voxera API HTTP 404").
 */
fun voxeraHttpFailure(status: Int, stableCode: String? = null): NativeOperation<Nothing> {
    val suffix = stableCode
        ?.takeIf { Regex("^[a-z][a-z0-9_]{2,79}$").matches(it) }
        ?.let { " ($it)" }
        .orEmpty()
    val message = "Voxera API HTTP $status$suffix"
    // 5xx, 408, 425 and 429 become Unavailable. Every other status is Rejected, including any 3xx,
    // which reaches here because call does not follow redirects.
    return if (status in 500..599 || status == 408 || status == 425 || status == 429) {
        NativeOperation.Unavailable(message)
    } else {
        NativeOperation.Rejected(message)
    }
}

/**
 * The Voxera backend: JSON over HTTP, blocking calls (run them off the main thread), the bearer
 * token in a header, redirects not followed. Failures are Unavailable for network errors and
 * 5xx/408/425/429, Rejected otherwise.
 */
class VoxeraApiGateway(origin: String) {
    /**
     * Built only by session from the auth replies. All five fields are required, so one missing or
     * mistyped field turns the whole result into Rejected.
     */
    data class Session(
        val userId: String,
        val deviceId: Int,
        val accessToken: String,
        val refreshToken: String,
        val expiresIn: Int,
    )

    /**
     * Resolved once at construction with trailing slashes removed, so every path, which starts
     * with a slash, is appended directly.
     */
    private val base = voxeraApiBase(origin)

    // Session
    fun signInWithFirebaseInstallation(firebaseIdToken: String, installationId: String): NativeOperation<Session> =
        session(post("/v1/auth/firebase", null, JSONObject().put("idToken", firebaseIdToken).put("installationId", installationId)))
    /**
     * Unlike sign-in and migration finish, the reply is returned as raw JSON and is not passed
     * through session, so the caller must parse the new tokens.
     */
    fun refreshSession(refreshToken: String) = post("/v1/auth/refresh", null, JSONObject().put("refreshToken", refreshToken))
    fun registerPushInstallation(accessToken: String, fcmToken: String) =
        post("/v1/push/installation", accessToken, JSONObject().put("token", fcmToken).put("platform", "android"))
    /**
     * Passes no body, so jsonRequestBody turns this DELETE into a request carrying "{}".
     */
    fun unregisterPushInstallation(accessToken: String) = call("DELETE", "/v1/push/installation", accessToken, null)
    /**
     * Neither migration step sends a bearer header; the Firebase token travels in the body as
     * idToken. The finish step parses its reply into a Session.
     */
    fun requestOriginalV3MigrationChallenge(firebaseToken: String, deviceId: Int) =
        post("/v1/aegis/v3/migration/challenge", null, JSONObject().put("idToken", firebaseToken).put("deviceId", deviceId))
    fun finishOriginalV3Migration(firebaseToken: String, deviceId: Int, challengeId: String, signature: String): NativeOperation<Session> =
        session(post("/v1/aegis/v3/migration/finish", null, JSONObject().put("idToken", firebaseToken).put("deviceId", deviceId).put("challengeId", challengeId).put("signature", signature)))

    // Aegis V3 keys, handshakes and messages
    fun registerV3Keys(accessToken: String, body: JSONObject) = post("/v1/aegis/v3/keys", accessToken, body)
    fun requestV3ApprovalChallenge(accessToken: String, candidateDeviceId: Int) =
        post("/v1/aegis/v3/approval/challenge", accessToken, JSONObject().put("candidateDeviceId", candidateDeviceId))
    fun submitV3Approval(accessToken: String, candidateDeviceId: Int, challengeId: String, signature: String) =
        post("/v1/aegis/v3/approval", accessToken, JSONObject().put("candidateDeviceId", candidateDeviceId).put("challengeId", challengeId).put("signature", signature))
    /**
     * query drops the null value, so with no preferred device the path carries no query string at
     * all.
     */
    fun v3QaPeer(accessToken: String, preferredPeerDevice: Int?) =
        get("/v1/aegis/v3/qa-peer" + query("preferredDevice" to preferredPeerDevice?.toString()), accessToken)
    /**
     * The device id and the flag are sent as decimal text and "true" or "false".
     */
    fun v3PeerBundles(accessToken: String, peerUserId: String, peerDeviceId: Int, requireQaPair: Boolean) =
        get("/v1/aegis/v3/bundles" + query("userId" to peerUserId, "deviceId" to peerDeviceId.toString(), "qaPair" to requireQaPair.toString()), accessToken)
    fun discoverV3Recipients(accessToken: String, phones: List<String>) =
        post("/v1/aegis/v3/discover", accessToken, JSONObject().put("phones", JSONArray(phones)))
    /**
     * The raw wire bytes go out as standard Base64 in "body", and relayId is sent under the key
     * "id".
     */
    fun v3SendHandshake(accessToken: String, relayId: String, peerUserId: String, peerDeviceId: Int, wire: ByteArray) =
        post("/v1/aegis/v3/handshakes", accessToken, JSONObject().put("id", relayId).put("to", peerUserId).put("toDevice", peerDeviceId).put("body", b64(wire)))
    fun v3PendingHandshakes(accessToken: String) = get("/v1/aegis/v3/handshakes", accessToken)
    fun v3AckHandshake(accessToken: String, queueId: String, handled: Boolean) =
        post("/v1/aegis/v3/handshakes/ack", accessToken, JSONObject().put("qid", queueId).put("handled", handled))
    fun v3SendCommittedMessage(accessToken: String, clientId: String, peerUserId: String, peerDeviceId: Int, wire: ByteArray) =
        post("/v1/aegis/v3/messages", accessToken, JSONObject().put("clientId", clientId).put("to", peerUserId).put("toDevice", peerDeviceId).put("body", b64(wire)))
    /**
     * Device numbers become JSON object keys as decimal strings, and the frame strings are sent
     * unchanged, not Base64-encoded here as in the single-message send. Example: {1: "abc", 2:
     * "def"} gives frames {"1":"abc","2":"def"}.
     */
    fun sendV3CommittedBatch(accessToken: String, batchId: String, recipientUserId: String, frames: Map<Int, String>) =
        post("/v1/aegis/v3/messages/batch", accessToken, JSONObject().put("batchId", batchId).put("to", recipientUserId)
            .put("frames", JSONObject().apply { frames.forEach { (device, wire) -> put(device.toString(), wire) } }))
    fun v3Inbox(accessToken: String) = get("/v1/aegis/v3/inbox", accessToken)
    fun acknowledgeV3Message(accessToken: String, queueId: String, handled: Boolean) =
        post("/v1/aegis/v3/inbox/ack", accessToken, JSONObject().put("qid", queueId).put("handled", handled))

    // Aegis V3 groups
    fun v3Groups(accessToken: String) = get("/v1/aegis/v3/groups", accessToken)
    fun createV3Group(accessToken: String, name: String) = post("/v1/aegis/v3/groups", accessToken, JSONObject().put("name", name))
    fun joinV3Group(accessToken: String, inviteCode: String) = post("/v1/aegis/v3/groups/join", accessToken, JSONObject().put("code", inviteCode))
    /**
     * path URL-encodes the group id, so a slash in it becomes %2F and cannot add a route segment.
     * expectedRevision is passed through to the server.
     */
    fun renameV3Group(accessToken: String, groupId: String, name: String, expectedRevision: Int) =
        post("/v1/aegis/v3/groups/${path(groupId)}/rename", accessToken, JSONObject().put("name", name).put("expectedRevision", expectedRevision))
    fun inviteV3Group(accessToken: String, groupId: String) = post("/v1/aegis/v3/groups/${path(groupId)}/invite", accessToken, JSONObject())
    /**
     * Same request as inviteV3Group, taking the token from a Session.
     */
    fun inviteMember(session: Session, groupId: String) = inviteV3Group(session.accessToken, groupId)
    /**
     * Both ids are encoded separately. Like every DELETE without a body, this sends "{}".
     */
    fun removeV3GroupMember(accessToken: String, groupId: String, memberUserId: String) =
        call("DELETE", "/v1/aegis/v3/groups/${path(groupId)}/members/${path(memberUserId)}", accessToken, null)

    // Attachments: the backend stores ciphertext only
    fun createAttachment(accessToken: String, ciphertextSize: Int) = post("/v1/attachments", accessToken, JSONObject().put("size", ciphertextSize))
    /**
     * The server's reply body is discarded on success, leaving only Unit. Failure cases carry no
     * value, so they pass through unchanged under the new type.
     */
    fun uploadAttachment(accessToken: String, upload: JSONObject, ciphertext: ByteArray): NativeOperation<Unit> =
        when (val r = post("/v1/attachments/upload", accessToken, JSONObject().put("upload", upload).put("data", b64(ciphertext)))) {
            is NativeOperation.Success -> NativeOperation.Success(Unit)
            is NativeOperation.Rejected -> r
            is NativeOperation.Unavailable -> r
        }
    /**
     * Only descriptor.id is used. A reply without "data", or with text that is not valid Base64,
     * becomes Rejected("Voxera API: invalid attachment") instead of throwing.
     */
    fun downloadAttachment(accessToken: String, descriptor: NativeV3AttachmentDescriptor): NativeOperation<ByteArray> =
        when (val r = get("/v1/attachments/${path(descriptor.id)}", accessToken)) {
            is NativeOperation.Success -> runCatching { NativeOperation.Success(Base64.getDecoder().decode(r.value.getString("data"))) }
                .getOrElse { NativeOperation.Rejected("Voxera API: invalid attachment") }
            is NativeOperation.Rejected -> r
            is NativeOperation.Unavailable -> r
        }

    // Billing, assistant and SMS checks
    fun billingEntitlement(accessToken: String) = get("/v1/billing/entitlement", accessToken)
    /**
     * Same request as billingEntitlement.
     */
    fun entitlement(accessToken: String) = billingEntitlement(accessToken)
    fun billingPurchaseConfig(accessToken: String) = get("/v1/billing/config", accessToken)
    fun verifyGooglePlayPurchase(accessToken: String, purchaseToken: String) =
        post("/v1/billing/google-play/verify", accessToken, JSONObject().put("purchaseToken", purchaseToken))
    fun checkSmsScam(accessToken: String, text: String) = post("/v1/security/sms-check", accessToken, JSONObject().put("text", text))
    /**
     * consent is always sent as true here. A reply without "answer" yields Success with an empty
     * string, because optString defaults to "".
     */
    fun askAssistant(accessToken: String, question: String, mode: String, locale: String, signals: List<String>): NativeOperation<String> =
        when (val r = post("/v1/assistant", accessToken, JSONObject().put("question", question).put("mode", mode).put("locale", locale).put("signals", JSONArray(signals)).put("consent", true))) {
            is NativeOperation.Success -> NativeOperation.Success(r.value.optString("answer"))
            is NativeOperation.Rejected -> r
            is NativeOperation.Unavailable -> r
        }
    /**
     * Unlike askAssistant, this lets the caller set consent, sends no signals, uses the mode's
     * wireValue and returns the raw JSON.
     */
    fun assistant(token: String, mode: NativeAssistantMode, question: String, consent: Boolean, locale: String) =
        post("/v1/assistant", token, JSONObject().put("question", question).put("mode", mode.wireValue).put("locale", locale).put("consent", consent))

    // Caller ID
    fun lookupCallerId(accessToken: String, query: String) = get("/v1/caller-id" + query("q" to query), accessToken)
    fun reportCallerSpam(accessToken: String, number: String, category: String) =
        post("/v1/caller-id/reports", accessToken, JSONObject().put("number", number).put("category", category))

    // Profile photo and privacy
    fun myAvatarStatus(accessToken: String) = get("/v1/profile/avatar", accessToken)
    fun upsertAvatar(accessToken: String, jpegBase64: String) = post("/v1/profile/avatar", accessToken, JSONObject().put("jpeg", jpegBase64))
    /**
     * Same request as upsertAvatar; the string must already be Base64 JPEG data.
     */
    fun uploadMyAvatar(accessToken: String, encoded: String) = upsertAvatar(accessToken, encoded)
    fun verifyMyAvatar(accessToken: String) = post("/v1/profile/avatar/verify", accessToken, JSONObject())
    fun deleteAvatar(accessToken: String) = call("DELETE", "/v1/profile/avatar", accessToken, null)
    /**
     * Same request as deleteAvatar.
     */
    fun deleteMyAvatar(accessToken: String) = deleteAvatar(accessToken)
    fun profileVisitStats(accessToken: String) = get("/v1/profile/visits", accessToken)
    fun privacyControls(accessToken: String) = get("/v1/profile/privacy", accessToken)
    /**
     * putOpt leaves out each null argument, so only the controls given are sent. With all four
     * null, the body is "{}".
     */
    fun updatePrivacyControls(accessToken: String, privateSearch: Boolean?, shareAvailability: Boolean?, profileViewNotifications: Boolean?, shareProfileVisits: Boolean?) =
        post("/v1/profile/privacy", accessToken, JSONObject().putOpt("privateSearch", privateSearch).putOpt("shareAvailability", shareAvailability)
            .putOpt("profileViewNotifications", profileViewNotifications).putOpt("shareProfileVisits", shareProfileVisits))
    fun updateIncognito(accessToken: String, enabled: Boolean) = post("/v1/profile/incognito", accessToken, JSONObject().put("incognito", enabled))
    /**
     * Same request as updateIncognito.
     */
    fun setIncognito(accessToken: String, enabled: Boolean) = updateIncognito(accessToken, enabled)

    // Community scam feed
    fun scamFeed(accessToken: String, category: String?) = get("/v1/community/feed" + query("category" to category), accessToken)
    fun publishScamFeed(accessToken: String, category: String, title: String, body: String, consent: Boolean) =
        post("/v1/community/feed", accessToken, JSONObject().put("category", category).put("title", title).put("body", body).put("consent", consent))
    fun voteScamFeed(accessToken: String, postId: String, kind: String, active: Boolean) =
        post("/v1/community/feed/${path(postId)}/vote", accessToken, JSONObject().put("kind", kind).put("active", active))
    fun deleteOwnScamFeed(accessToken: String, postId: String) = call("DELETE", "/v1/community/feed/${path(postId)}", accessToken, null)

    // Family
    fun familyOverview(accessToken: String) = get("/v1/family", accessToken)
    fun createFamily(accessToken: String, name: String) = post("/v1/family", accessToken, JSONObject().put("name", name))
    fun joinFamily(accessToken: String, inviteCode: String) = post("/v1/family/join", accessToken, JSONObject().put("code", inviteCode))
    fun inviteFamilyMember(accessToken: String) = post("/v1/family/invite", accessToken, JSONObject())
    fun grantFamilyLocation(accessToken: String, memberUserId: String) =
        post("/v1/family/location/grants", accessToken, JSONObject().put("memberId", memberUserId))
    fun revokeFamilyLocation(accessToken: String, memberUserId: String) =
        call("DELETE", "/v1/family/location/grants/${path(memberUserId)}", accessToken, null)
    fun publishFamilyPosition(accessToken: String, latitude: Double, longitude: Double, accuracy: Float) =
        post("/v1/family/location", accessToken, JSONObject().put("lat", latitude).put("lng", longitude).put("accuracy", accuracy.toDouble()))
    fun familyStatuses(accessToken: String) = get("/v1/family/statuses", accessToken)
    fun publishFamilyStatus(accessToken: String, text: String, consent: Boolean) =
        post("/v1/family/statuses", accessToken, JSONObject().put("body", text).put("consent", consent))
    fun deleteFamilyStatus(accessToken: String, id: String) = call("DELETE", "/v1/family/statuses/${path(id)}", accessToken, null)
    fun familyAlerts(accessToken: String) = get("/v1/family/alerts", accessToken)
    fun requestFamilyHangup(accessToken: String, alertId: String) = post("/v1/family/alerts/${path(alertId)}/hangup", accessToken, JSONObject())
    fun requestFamilySos(accessToken: String, clientId: String, consent: Boolean) =
        post("/v1/family/sos", accessToken, JSONObject().put("clientId", clientId).put("consent", consent))
    fun reportFamilyCallAlert(accessToken: String, kind: String, numberTail: String, share: Boolean) =
        post("/v1/family/alerts", accessToken, JSONObject().put("kind", kind).put("numberTail", numberTail).put("share", share))
    /**
     * Both SMS helpers post to the same endpoint as reportFamilyCallAlert, with kind fixed to
     * "sms" or "sms_link" and share always true.
     */
    fun reportFamilySmsAlert(accessToken: String, numberTail: String) =
        post("/v1/family/alerts", accessToken, JSONObject().put("kind", "sms").put("numberTail", numberTail).put("share", true))
    fun familyAlertSmsLinkForTail(accessToken: String, numberTail: String) =
        post("/v1/family/alerts", accessToken, JSONObject().put("kind", "sms_link").put("numberTail", numberTail).put("share", true))

    /**
     * GET passes no body, so jsonRequestBody makes call send none.
     */
    private fun get(path: String, token: String?) = call("GET", path, token, null)
    /**
     * POST always carries a body, even an empty object.
     */
    private fun post(path: String, token: String?, body: JSONObject) = call("POST", path, token, body)

    private fun call(method: String, path: String, token: String?, body: JSONObject?): NativeOperation<JSONObject> {
        // A malformed URL or a failure to open the connection returns Unavailable before any
        // request is made, with no connection to close.
        val connection = try {
            URL(base + path).openConnection() as HttpURLConnection
        } catch (_: Exception) {
            return NativeOperation.Unavailable("No fue posible conectar con Voxera.")
        }
        return try {
            connection.requestMethod = method
            // A slow connect or read throws a timeout exception, which the outer catch reports as
            // Unavailable.
            connection.connectTimeout = 10_000
            connection.readTimeout = 30_000
            // A 3xx reply is returned as its own status and becomes Rejected, so the bearer token
            // is never sent to a redirect target.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            // The sign-in and migration calls pass a null token and send no Authorization header.
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            // doOutput must be set before outputStream is requested, and the body must be fully
            // written before responseCode is read, because reading it completes the request.
            jsonRequestBody(method, body)?.let { json ->
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(json.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // errorStream can be null when a failed reply has no body; the safe calls and orEmpty
            // then give "".
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                // A non-JSON error body makes runCatching give null, and a JSON body without
                // "error" gives "". voxeraHttpFailure drops both, so only the status is shown.
                voxeraHttpFailure(status, runCatching { JSONObject(text).optString("error") }.getOrNull())
            } else {
                // A blank 2xx body, such as a 204, becomes an empty object. A non-JSON 2xx body
                // throws here and is caught below as Unavailable.
                NativeOperation.Success(if (text.isBlank()) JSONObject() else JSONObject(text))
            }
        } catch (_: Exception) {
            // Any I/O or parse exception reaches here and returns the same fixed message as a
            // failed open, without the status.
            NativeOperation.Unavailable("No fue posible conectar con Voxera.")
        } finally {
            // Runs on every path, after the stream has been fully read into text.
            connection.disconnect()
        }
    }

    /**
     * Failures pass through unchanged. A success missing any field, or holding a field of the
     * wrong type, becomes Rejected("Voxera API: invalid session").
     */
    private fun session(result: NativeOperation<JSONObject>): NativeOperation<Session> = when (result) {
        is NativeOperation.Success -> runCatching {
            val json = result.value
            NativeOperation.Success(
                Session(
                    json.getString("userId"),
                    json.getInt("deviceId"),
                    json.getString("accessToken"),
                    json.getString("refreshToken"),
                    json.getInt("expiresIn"),
                )
            )
        }.getOrElse { NativeOperation.Rejected("Voxera API: invalid session") }
        is NativeOperation.Rejected -> result
        is NativeOperation.Unavailable -> result
    }

    /**
     * Standard Base64 alphabet, with padding and no line breaks.
     */
    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)
    /**
     * Uses form encoding: a slash becomes %2F and a space becomes "+".
     */
    private fun path(segment: String) = URLEncoder.encode(segment, "UTF-8")
    /**
     * Drops pairs with null values and encodes only the values. If every value is null,
     * joinToString yields a bare "?", which is turned into "". Example: query("a" to null, "b" to
     * "x y") gives "?b=x+y".
     */
    private fun query(vararg pairs: Pair<String, String?>): String =
        pairs.filter { it.second != null }.joinToString("&", prefix = "?") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }
            .let { if (it == "?") "" else it }
}
