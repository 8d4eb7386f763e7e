/*
 * Uploads the ciphertext with the access token and the creation response's "upload" object;
 * getJSONObject throws JSONException if that field is missing.
 */
package com.dordalix.voxera.nativepreview

import org.json.JSONObject

internal suspend fun uploadEncryptedAttachment(
    api: VoxeraApiGateway,
    activeSession: VoxeraApiGateway.Session,
    created: NativeOperation.Success<JSONObject>,
    encrypted: NativeV3EncryptedAttachment,
): NativeOperation<Unit> = api.uploadAttachment(
    activeSession.accessToken,
    created.value.getJSONObject("upload"),
    encrypted.ciphertext,
)
