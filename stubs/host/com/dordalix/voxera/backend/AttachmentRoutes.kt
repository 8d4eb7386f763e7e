/*
 * Part of the backend replacement: the attachment endpoints, an opaque blob store. The app
 * encrypts before it creates an attachment (NativeV3AttachmentCodec), so only ciphertext ever
 * arrives here; key, nonce and digest travel inside the encrypted chat message. An attachment is
 * reserved with its ciphertext size, uploaded once by the account that reserved it with exactly
 * that many bytes, and then read by id by any signed-in account (the random id is what a
 * recipient learns from the message). Call signals have no endpoint: they are chat messages.
 */
package com.dordalix.voxera.backend

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class AttachmentRoutes(private val backend: VoxeraBackend) {
    private class Blob(val ownerUserId: String, val size: Int, val uploadToken: String) {
        @Volatile var data: ByteArray? = null
    }

    private val blobs = ConcurrentHashMap<String, Blob>()
    private val random = SecureRandom()

    fun register(router: Router) {
        // Reserve: {size} -> {id, upload: {id, size, token}}; the upload object comes back as is.
        router.post("/v1/attachments") { request ->
            val size = request.body.optInt("size", -1)
            if (size !in MIN_SIZE..MAX_SIZE) fail(413, "attachment_size_invalid")
            val id = UUID.randomUUID().toString()
            val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
            blobs[id] = Blob(request.account.userId, size, token)
            JSONObject().put("id", id).put("upload", JSONObject().put("id", id).put("size", size).put("token", token))
        }
        // Upload: {upload, data (base64)}; only by the reserving account, once, with the declared size.
        router.post("/v1/attachments/upload") { request ->
            val upload = request.body.getJSONObject("upload")
            val blob = blobs[upload.getString("id")] ?: fail(404, "attachment_not_found")
            val tokenMatches = MessageDigest.isEqual(
                upload.getString("token").toByteArray(Charsets.UTF_8),
                blob.uploadToken.toByteArray(Charsets.UTF_8),
            )
            if (!tokenMatches || blob.ownerUserId != request.account.userId) fail(403, "attachment_forbidden")
            val data = Base64.getDecoder().decode(request.body.getString("data"))
            if (data.size != blob.size) fail(400, "attachment_size_mismatch")
            synchronized(blob) {
                if (blob.data != null) fail(409, "attachment_already_uploaded")
                blob.data = data
            }
            JSONObject().put("ok", true)
        }
        // Download: {data (base64)} once uploaded.
        router.get("/v1/attachments/{id}") { request ->
            val data = blobs[request.params.getValue("id")]?.data ?: fail(404, "attachment_not_found")
            JSONObject().put("data", Base64.getEncoder().encodeToString(data))
        }
    }

    private companion object {
        // AES-GCM adds a 16-byte tag to 1 byte .. 25 MiB of clear bytes.
        const val MIN_SIZE = 1 + 16
        const val MAX_SIZE = 25 * 1024 * 1024 + 16
    }
}
