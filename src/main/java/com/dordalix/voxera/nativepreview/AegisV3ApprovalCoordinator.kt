/*
 * Signs a server-issued V3 device-approval challenge with this device's existing identity key so
 * that a new candidate device can be approved. approve checks its inputs, loads the stored
 * identity and requests a challenge through VoxeraApiGateway. It then validates the challenge
 * envelope and the decoded pipe-separated payload field by field. Signing happens only if the
 * payload names this device's public key as approver and the SHA-256 fingerprint of its candidate
 * key equals the caller's fingerprint. The signature is then submitted and zeroed, and the
 * identity's temporary secrets are cleared on every exit after loading.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import java.util.Base64
import java.util.Locale

/**
 * Autoriza la aprobación V3 desde un dispositivo activo existente. La firma solo se produce
 * tras validar el desafío del servidor y la huella del candidato verificada de forma independiente.
 */
class AegisV3ApprovalCoordinator(context: Context) {
    /**
     * Identity store built from the given context; approve only calls loadExisting on it, for the
     * session's user and device.
     */
    private val store = AegisV3IdentityStore(context)

    @Suppress("ReturnCount")
    fun approve(
        session: VoxeraApiGateway.Session,
        apiOrigin: String,
        candidateDevice: Int,
        independentlyVerifiedCandidateFingerprint: String
    ): NativeOperation<Int> {
        // Rejects before any key or network access. The origin must equal one fixed value, and the
        // candidate must be a device number in 1..127 other than this session's own device. The
        // fingerprint must be exactly 64 hex characters in either case.
        if (
            apiOrigin != "https://staging-api.example" ||
            candidateDevice !in 1..127 ||
            candidateDevice == session.deviceId ||
            !independentlyVerifiedCandidateFingerprint.matches(Regex("[0-9A-Fa-f]{64}"))
        ) {
            return NativeOperation.Rejected("Aprobación V3: origen, dispositivo o huella inválida.")
        }
        // A failure to load the local identity is reported as Rejected, and nothing has been
        // requested from the server yet.
        val identity = try {
            store.loadExisting(
                session.userId,
                session.deviceId
            )
        } catch (_: Exception) {
            return NativeOperation.Rejected("Aprobación V3: identidad local previa no disponible.")
        }
        // Everything below runs in one try whose finally wipes the identity's temporary secrets,
        // so every early return still clears them.
        return try {
            val gateway = VoxeraApiGateway(apiOrigin)
            // Gateway outcomes keep their category and gain a prefix naming the step, so an
            // Unavailable request stays Unavailable and a Rejected one stays Rejected.
            val challenge = when (
                val requested = gateway.requestV3ApprovalChallenge(session.accessToken, candidateDevice)
            ) {
                is NativeOperation.Success -> requested.value
                is NativeOperation.Unavailable -> return NativeOperation.Unavailable(
                    "Aprobación V3 · solicitar desafío: ${requested.reason}"
                )
                is NativeOperation.Rejected -> return NativeOperation.Rejected(
                    "Aprobación V3 · solicitar desafío: ${requested.reason}"
                )
            }
            val challengeId = challenge.optString("challengeId")
            val expiresInSeconds = challenge.optInt("expiresInSeconds")
            // The challenge must declare protocol version 3, expire within 1 to 300 seconds, and
            // carry a 36-character id made only of hex digits and hyphens.
            if (
                challenge.optInt("protocolVersion") != 3 ||
                expiresInSeconds !in 1..300 ||
                !challengeId.matches(Regex("^[0-9a-fA-F-]{36}$"))
            ) {
                return NativeOperation.Rejected("Aprobación V3: desafío del servidor inválido.")
            }
            val payload = challenge.optString("payload")
            // Limits the Base64 text to 2048 characters before it is decoded.
            if (payload.length !in 1..2048) {
                return NativeOperation.Rejected("Aprobación V3: desafío demasiado grande.")
            }
            val payloadBytes = try {
                Base64.getDecoder().decode(payload)
            } catch (_: Exception) {
                return NativeOperation.Rejected("Aprobación V3: desafío no canónico.")
            }
            // Re-encoding and comparing rejects text the decoder accepts but the encoder would not
            // produce, for example text without '=' padding, so the signed bytes match exactly one
            // string. The decoded payload must be 80 to 1024 bytes.
            if (
                Base64.getEncoder().encodeToString(payloadBytes) != payload ||
                payloadBytes.size !in 80..1024
            ) {
                return NativeOperation.Rejected("Aprobación V3: desafío inválido.")
            }
            val fields = try {
                // split keeps empty fields, so "a||b" yields three fields.
                payloadBytes.toString(Charsets.UTF_8).split("|")
            } catch (_: Exception) {
                return NativeOperation.Rejected("Aprobación V3: formato inválido.")
            }
            // Fields 0 to 4 bind the payload to the fixed domain label, this session's user and
            // device, the requested candidate and the challenge id just received. For example, a
            // payload naming device 5 when candidateDevice is 4 is rejected.
            if (
                fields.size != 8 ||
                fields[0] != "voxera/aegis/v3/device-approval/v1" ||
                fields[1] != session.userId ||
                fields[2] != session.deviceId.toString() ||
                fields[3] != candidateDevice.toString() ||
                fields[4] != challengeId
            ) {
                return NativeOperation.Rejected(
                    "Aprobación V3: destinatario o sesión incorrectos."
                )
            }
            // Fields 5 to 7 must each decode canonically to 32 bytes; field 7 is decoded only as a
            // check, and its bytes are not kept.
            val (approverIdentity, candidateIdentity) = try {
                val approver = AegisV3Crypto.decodeCanonical(
                    fields[5],
                    32
                )
                val candidate =
                    AegisV3Crypto.decodeCanonical(
                        fields[6],
                        32
                    )
                AegisV3Crypto.decodeCanonical(
                    fields[7],
                    32
                )
                approver to candidate
            } catch (_: Exception) {
                return NativeOperation.Rejected("Aprobación V3: identidades no canónicas.")
            }
            // The server must name this device's own public key as approver; otherwise signing
            // stops here.
            if (!AegisV3Crypto.equal(approverIdentity, identity.identityPublic)) {
                return NativeOperation.Rejected(
                    "Aprobación V3: huella no coincide; firma bloqueada."
                )
            }
            // The fingerprint is recomputed from the key inside the server payload. The caller's
            // value is uppercased with Locale.ROOT so that the comparison does not depend on the
            // device locale.
            val freshlyComputedPayloadFingerprint =
                AegisV3IdentityFingerprint.sha256(candidateIdentity)
            if (
                freshlyComputedPayloadFingerprint !=
                independentlyVerifiedCandidateFingerprint.uppercase(Locale.ROOT)
            ) {
                return NativeOperation.Rejected(
                    "Aprobación V3: huella no coincide; firma bloqueada."
                )
            }
            // The whole decoded payload, not only the challenge id, is signed with the identity
            // seed.
            val signature = AegisV3Crypto.sign(identity.identitySeed, payloadBytes)
            val result = try {
                gateway.submitV3Approval(
                    session.accessToken,
                    candidateDevice,
                    challengeId,
                    AegisV3Crypto.encode(signature)
                )
            } finally {
                // The signature bytes are zeroed whether submission returns or throws; by then
                // they have been encoded for the request.
                signature.fill(0)
            }
            when (result) {
                is NativeOperation.Success -> {
                    // Success needs ok, protocol version 3 and the same device id that was
                    // requested; any other reply is Rejected and never reported as an approval.
                    if (
                        result.value.optBoolean("ok") &&
                        result.value.optInt("protocolVersion") == 3 &&
                        result.value.optInt("deviceId") == candidateDevice
                    ) {
                        NativeOperation.Success(candidateDevice)
                    } else {
                        NativeOperation.Rejected("Aprobación V3 no confirmada por el servidor.")
                    }
                }
                is NativeOperation.Unavailable ->
                    NativeOperation.Unavailable("Aprobación V3 · enviar firma: ${result.reason}")
                is NativeOperation.Rejected ->
                    NativeOperation.Rejected("Aprobación V3 · enviar firma: ${result.reason}")
            }
        } catch (_: Exception) {
            // Unexpected errors, from signing, parsing or the network, become Unavailable.
            NativeOperation.Unavailable("Aprobación V3 falló. Ningún vínculo se presume activo.")
        } finally {
            identity.clearTemporarySecrets()
        }
    }
}
