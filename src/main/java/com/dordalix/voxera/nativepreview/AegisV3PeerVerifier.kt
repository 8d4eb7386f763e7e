/*
 * Checks a peer's key bundle JSON against an expected user, device and a separately pinned
 * identity key, and returns a Peer only if every check passes. The steps run in order: argument
 * shape, bundle header fields, equality of the bundle's identity key with the pin, then three
 * nested signed prekeys through the local check helper. Any failed require throws
 * IllegalArgumentException, so callers never get a partially verified Peer.
 */
package com.dordalix.voxera.nativepreview

import org.json.JSONObject

// Exact, signature-checking bundle parser/verifier. `independentlyPinnedIdentity`
// must come from a source independent of the server response being checked;
// the key bundle is never trusted to vouch for itself.
object AegisV3PeerVerifier {
    data class SignedPrekey(val id: Int, val `public`: ByteArray)
    data class Peer(
        val userId: String,
        val deviceId: Int,
        val identity: ByteArray,
        val classical: SignedPrekey,
        val pqSigned: SignedPrekey,
        val pqOneTime: SignedPrekey,
    )

    fun verifyBundle(
        bundle: JSONObject,
        expectedUserId: String,
        expectedDeviceId: Int,
        independentlyPinnedIdentity: ByteArray,
    ): Peer {
        /**
         * expectedUserId must be exactly 36 characters, each a hex digit or a hyphen.
         */
        require(Regex("^[0-9a-fA-F-]{36}$").matches(expectedUserId))
        require(expectedDeviceId in 1..127)
        require(independentlyPinnedIdentity.size == 32) {
            "v3_independent_identity_pin_required"
        }
        /**
         * optInt returns 0 for a missing or non-numeric field, so an absent version, device or
         * registration id fails these comparisons instead of throwing.
         */
        require(
            bundle.optInt("protocolVersion") == 3 &&
                bundle.optInt("deviceId") == expectedDeviceId &&
                bundle.optInt("registrationId") in 1..16380,
        ) { "v3_protocol_downgrade_or_wrong_device" }
        val identity = AegisV3Crypto.decodeCanonical(
            bundle.getString("identityKey"),
            32,
        )
        require(
            AegisV3Crypto.equal(identity, independentlyPinnedIdentity),
        ) { "v3_identity_changed_or_not_verified" }
        /**
         * Each call reads one nested prekey object by field name and turns it into a SignedPrekey.
         * The type string goes into the signed payload together with user, device and id.
         */
        fun check(field: String, type: String, keyLen: Int): SignedPrekey {
            val prekey = bundle.getJSONObject(field)
            // Requiring a size of three plus all three named keys means the object may hold no
            // extra fields.
            require(
                prekey.length() == 3 &&
                    prekey.has("id") &&
                    prekey.has("publicKey") &&
                    prekey.has("signature"),
            ) { "v3_invalid_signed_prekey_schema" }
            val id = prekey.getInt("id")
            require(id in 0..16_777_215)
            val publicKey = AegisV3Crypto.decodeCanonical(prekey.getString("publicKey"), keyLen)
            // Rejects a public key in which every byte is zero.
            require(publicKey.any { it.toInt() != 0 }) { "v3_zero_prekey" }
            val signature = AegisV3Crypto.decodeCanonical(
                prekey.getString("signature"),
                64,
            )
            // The signature is checked against the pinned identity and not against a key taken
            // from the bundle.
            require(
                AegisV3Crypto.verify(
                    independentlyPinnedIdentity,
                    AegisV3Crypto.signedPrekeyPayload(
                        expectedUserId,
                        expectedDeviceId,
                        type,
                        id,
                        publicKey,
                    ),
                    signature,
                ),
            ) { "v3_signed_prekey_signature_invalid" }
            return SignedPrekey(id, publicKey)
        }
        /**
         * Kotlin evaluates the arguments left to right, so the classical prekey is checked first.
         * The first failure throws before any Peer is built.
         */
        return Peer(
            expectedUserId,
            expectedDeviceId,
            identity,
            check(
                "classicalSignedPreKey",
                "classical",
                32,
            ),
            check(
                "pqSignedPreKey",
                "pq-signed",
                1184,
            ),
            check(
                "oneTimePqPreKey",
                "pq-onetime",
                1184,
            ),
        )
    }
}
