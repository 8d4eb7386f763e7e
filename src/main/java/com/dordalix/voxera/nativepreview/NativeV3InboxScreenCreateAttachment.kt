/*
 * Reserves a server attachment for an encrypted payload, sending the access token and only the
 * ciphertext's byte count.
 */
package com.dordalix.voxera.nativepreview

import org.json.JSONObject

internal suspend fun createEncryptedAttachment(
    api: VoxeraApiGateway,
    activeSession: VoxeraApiGateway.Session,
    encrypted: NativeV3EncryptedAttachment,
): NativeOperation<JSONObject> = api.createAttachment(
    activeSession.accessToken,
    encrypted.ciphertext.size,
)
