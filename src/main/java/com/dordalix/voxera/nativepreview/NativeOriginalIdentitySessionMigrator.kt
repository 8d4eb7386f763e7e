/*
 * Restores a server session for an identity staged from an older install by proving that the
 * device still holds the original signing key. The steps run in a fixed order: check the package
 * and staged descriptor, validate the origin and token, import and load the local identity,
 * request a challenge, check every challenge field and the payload, compare the server's public
 * key with the local one, sign, finish, then check the returned session. Null means there is
 * nothing to migrate. Failed checks return Rejected, and Rejected or Unavailable results from the
 * gateway are passed through unchanged. Once the identity is loaded, nested finally blocks wipe
 * the payload, the signature and the temporary identity secrets.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import java.util.Base64

internal class NativeOriginalIdentitySessionMigrator(context: Context) {
    private val app = context.applicationContext
    private val importer = NativeLegacyV3MigrationImporter(app)
    private val identities = AegisV3IdentityStore(app)

    fun hasStagedIdentity(): Boolean = importer.stagedDescriptorOrNull() != null

    fun migrateIfStaged(
        firebaseToken: String,
        apiOrigin: String
    ): NativeOperation<VoxeraApiGateway.Session>? {
        // Another package gets null, the same answer as having nothing staged, rather than a
        // rejection.
        if (app.packageName != APPROVED_PACKAGE) return null
        // A descriptor that cannot be read is rejected, while a missing one yields null through
        // the elvis below.
        val descriptor = try {
            importer.stagedDescriptorOrNull()
        } catch (_: Exception) {
            return NativeOperation.Rejected(
                "Migración segura Aegis V3 bloqueada: identidad anterior no recuperable."
            )
        } ?: return null
        val userId = descriptor.userId
        val deviceId = descriptor.deviceId
        // The origin must equal the constant exactly, and the token length must fall within the
        // inclusive range, so 19 characters is rejected and 20 is accepted.
        if (apiOrigin != APPROVED_API_ORIGIN || firebaseToken.length !in 20..4096) {
            return NativeOperation.Rejected("V3: origen o identidad Firebase no autorizado.")
        }
        // Any failure while importing or loading is rejected before any network call is made.
        val localIdentity = try {
            // Imports a staged legacy identity if present, then loads the stored v3 identity.
            importer.importIfStaged(userId, deviceId, identities)
            identities.loadExisting(userId, deviceId)
        } catch (_: Exception) {
            return NativeOperation.Rejected(
                "No se pudo verificar la identidad criptográfica original. No se generaron nuevas claves ni se modificaron las antiguas."
            )
        }
        // From here on, the finally block at the end clears the loaded identity's temporary
        // secrets, whatever the result.
        try {
            val client = VoxeraApiGateway(apiOrigin)
            val challenge = when (
                val operation = client.requestOriginalV3MigrationChallenge(
                    firebaseToken,
                    deviceId
                )
            ) {
                is NativeOperation.Rejected -> return operation
                is NativeOperation.Unavailable -> return operation
                is NativeOperation.Success -> operation.value
            }
            val challengeId = challenge.optString("challengeId")
            // The challenge must echo this account and device, use protocol 3 and expire within 1
            // to 300 seconds. The id must be 36 characters made only of hex digits and hyphens.
            if (
                challenge.optInt("protocolVersion") != 3 ||
                challenge.optString("userId") != userId ||
                challenge.optInt("deviceId") != deviceId ||
                challenge.optInt("expiresInSeconds") !in 1..300 ||
                !challengeId.matches(Regex("^[0-9a-fA-F-]{36}$"))
            ) return NativeOperation.Rejected("El servidor no confirmó la cuenta original.")
            val payload = challenge.optString("payload")
            // The length is bounded before decoding, so oversized input is never decoded.
            if (payload.length !in 80..2048) {
                return NativeOperation.Rejected("Desafío Aegis V3 inválido.")
            }
            val decoded = try {
                Base64.getDecoder().decode(payload)
            } catch (_: Exception) {
                return NativeOperation.Rejected("Codificación del desafío inválida.")
            }
            try {
                // Re-encoding must reproduce the text exactly, so any payload whose encoding
                // differs from the canonical form is refused.
                if (Base64.getEncoder().encodeToString(decoded) != payload) {
                    return NativeOperation.Rejected("Desafío no canónico.")
                }
                // The payload must split into exactly six fields. For example, a userId containing
                // "|" adds a field and fails the size check.
                val parts = String(decoded, Charsets.UTF_8).split("|")
                val valid = parts.size == 6 &&
                    parts[0] == "voxera/aegis/v3/native-migration/v1" &&
                    parts[1] == userId &&
                    parts[2] == deviceId.toString() &&
                    parts[3] == challengeId
                if (!valid) return NativeOperation.Rejected("El desafío no corresponde al dispositivo original.")
                val serverIdentity = try { AegisV3Crypto.decodeCanonical(parts[4], 32) } catch (_: Exception) {
                    return NativeOperation.Rejected("Clave pública de migración inválida.")
                }
                try {
                    // The server must present the same identity public key that is stored locally,
                    // or the migration stops before anything is signed.
                    if (!AegisV3Crypto.equal(serverIdentity, localIdentity.identityPublic)) {
                        return NativeOperation.Rejected("El servidor presenta una identidad diferente. Migración bloqueada.")
                    }
                    // The sixth field is decoded only as a check, and its bytes are wiped at once.
                    AegisV3Crypto.decodeCanonical(parts[5], 32).fill(0)
                } finally {
                    serverIdentity.fill(0)
                }
                // The raw decoded payload bytes are signed, not their Base64 text.
                val signature = AegisV3Crypto.sign(localIdentity.identitySeed, decoded)
                try {
                    val operation = client.finishOriginalV3Migration(
                        firebaseToken,
                        deviceId,
                        challengeId,
                        AegisV3Crypto.encode(signature)
                    )
                    // Even a successful response is rejected if the session names a different user
                    // or device than the staged descriptor.
                    if (
                        operation is NativeOperation.Success &&
                        (
                            operation.value.userId != userId ||
                                operation.value.deviceId != deviceId
                            )
                    ) {
                        return NativeOperation.Rejected("La API devolvió otra cuenta o dispositivo. Inicio de sesión bloqueado.")
                    }
                    return operation
                } finally {
                    // The signature is wiped after the finish call, whether it succeeds or fails.
                    signature.fill(0)
                }
            } finally {
                decoded.fill(0)
            }
        } finally {
            localIdentity.clearTemporarySecrets()
        }
    }

    private companion object {
        const val APPROVED_PACKAGE = "com.dordalix.voxera"
        const val APPROVED_API_ORIGIN = "https://edge-api.example"
    }
}
