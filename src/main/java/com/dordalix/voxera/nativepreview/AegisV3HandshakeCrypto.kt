/*
 * Runs a hybrid authenticated key exchange. The initiator combines an X25519 agreement with an
 * ML-KEM-768 encapsulation to the responder's one-time key. Both sides sign, with Ed25519, a
 * SHA-256 hash of a length-prefixed transcript, and HKDF-SHA512 turns both shared secrets into
 * four 32-byte keys. Control runs initiate, then respond, then InitiatorPending.finish, then
 * ResponderPending.confirm, each side checking the other's HMAC key confirmation. Pending objects
 * can run their final step once and zero their secrets, while exportPending and restoreInitiator
 * let the initiator's secrets leave the pending state and be rebuilt later.
 */
package com.dordalix.voxera.nativepreview

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMExtractor
import org.bouncycastle.pqc.crypto.mlkem.MLKEMGenerator
import org.bouncycastle.pqc.crypto.mlkem.MLKEMParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPrivateKeyParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPublicKeyParameters

object AegisV3HandshakeCrypto {
    const val ORIGIN = "https://staging-api.example"
    /**
     * Encoded into both the transcript and the HKDF info, so peers using a different string get
     * different signature payloads and different keys.
     */
    private const val SUITE =
        "VX-AEGIS-3-X25519-MLKEM768-ED25519-HKDFSHA512-CHACHA20POLY1305"
    /**
     * Every canonical encoding starts with this prefix plus a purpose label, so transcript,
     * signature payload, key schedule and confirmation inputs differ in their first field.
     */
    private const val DOMAIN = "voxera/aegis/v3/"
    /**
     * Used only for ML-KEM encapsulation; X25519 prekeys come from
     * AegisV3Crypto.newClassicalPrekey.
     */
    private val rng = SecureRandom()

    data class Transcript(
        val sessionId: String,
        val initiatorDevice: String,
        val responderDevice: String,
        val serverOrigin: String,
        val initiatorIdentityKey: ByteArray,
        val responderIdentityKey: ByteArray,
        val initiatorX25519Key: ByteArray,
        val responderX25519Key: ByteArray,
        val mlKem768EncapsulationKey: ByteArray,
        val mlKem768Ciphertext: ByteArray,
        val classicalPreKeyId: Int,
        val pqPreKeyId: Int,
    ) {
        // Any Transcript that exists has fixed-size keys and a bounded device pair, so
        // canonicalBytes never meets unexpected lengths.
        init {
            // Accepts any 36 characters of hex digits and hyphens; positions of hyphens are not
            // checked, and UUID.randomUUID().toString() yields 36 such characters.
            require(Regex("[0-9a-fA-F-]{36}").matches(sessionId))
            require(initiatorDevice.isNotEmpty() && responderDevice.isNotEmpty())
            require(initiatorDevice.length <= 128 && responderDevice.length <= 128)
            require(serverOrigin == ORIGIN)
            require(initiatorIdentityKey.size == 32 && responderIdentityKey.size == 32)
            require(initiatorX25519Key.size == 32 && responderX25519Key.size == 32)
            // These are the ML-KEM-768 encapsulation key and ciphertext sizes.
            require(mlKem768EncapsulationKey.size == 1184)
            require(mlKem768Ciphertext.size == 1088)
            // Non-negative ids keep u64's upper four bytes zero, e.g. 7 encodes as 00 00 00 00 00
            // 00 00 07.
            require(classicalPreKeyId >= 0 && pqPreKeyId >= 0)
        }

        // Field order and the literal labels are part of the hash both sides sign, so reordering
        // or renaming any of them makes peers disagree. Length prefixes keep device "ab" plus "c"
        // distinct from "a" plus "bc".
        fun canonicalBytes(): ByteArray =
            canonical(
                "${DOMAIN}handshake-transcript".toByteArray(),
                "initiator".toByteArray(),
                sessionId.toByteArray(),
                initiatorDevice.toByteArray(),
                "responder".toByteArray(),
                responderDevice.toByteArray(),
                "3".toByteArray(),
                SUITE.toByteArray(),
                serverOrigin.toByteArray(),
                initiatorIdentityKey,
                responderIdentityKey,
                initiatorX25519Key,
                responderX25519Key,
                mlKem768EncapsulationKey,
                mlKem768Ciphertext,
                u64(classicalPreKeyId),
                u64(pqPreKeyId),
            )
    }

    /**
     * The signature is the initiator's Ed25519 signature over signaturePayload(transcript).
     */
    data class Hello(val transcript: Transcript, val signature: ByteArray)

    /**
     * Carries the responder's signature over the same payload and its "responder" confirmation
     * MAC.
     */
    data class Challenge(val signature: ByteArray, val confirmation: ByteArray)

    /**
     * Holds the 128-byte HKDF output split in order; confirmation is the HMAC key used by
     * confirmation().
     */
    data class KeySchedule(
        val root: ByteArray,
        val initiatorSend: ByteArray,
        val responderSend: ByteArray,
        val confirmation: ByteArray,
    ) {
        /**
         * Zeroes the arrays in place, so every holder of this same KeySchedule sees zeros
         * afterwards.
         */
        fun clear() {
            root.fill(0); initiatorSend.fill(0); responderSend.fill(0); confirmation.fill(0)
        }
    }

    /** Holds both one-time secrets; finish() may run once and always clears them. */
    class InitiatorPending(
        val hello: Hello,
        private val ephemeralSecret: ByteArray,
        private val pqSecret: ByteArray,
    ) {
        private var consumed = false

        /** Exports copies of the two one-time secrets for sealing; the originals stay
         *  in this single-use pending state. */
        internal fun exportForSealing(): Pair<ByteArray, ByteArray> {
            // After finish the secrets are already zeroed, so export is refused.
            check(!consumed)
            return ephemeralSecret.copyOf() to pqSecret.copyOf()
        }

        fun finish(
            challenge: Challenge,
            pinnedResponderIdentity: ByteArray,
        ): Pair<KeySchedule, ByteArray> {
            // Marked consumed before any check, so a failed finish cannot be retried with another
            // challenge.
            check(!consumed) { "v3_handshake_already_consumed" }; consumed = true
            try {
                val t = hello.transcript
                require(AegisV3Crypto.equal(pinnedResponderIdentity, t.responderIdentityKey)) {
                    "v3_responder_identity_not_pinned"
                }
                // derive verifies both signatures, so a challenge signature not made by the
                // transcript's responder key fails here.
                val keys = derive(
                    t, ephemeralSecret, t.responderX25519Key, pqSecret,
                    hello.signature, challenge.signature,
                )
                try {
                    require(
                        MessageDigest.isEqual(
                            confirmation(keys, t, "responder"), challenge.confirmation,
                        )
                    ) { "v3_responder_confirmation_invalid" }
                    // The second value is the initiator's MAC that the responder checks in
                    // confirm.
                    return keys to confirmation(keys, t, "initiator")
                } catch (error: Exception) {
                    // Keys derived for a rejected challenge are wiped before the error propagates.
                    keys.clear(); throw error
                }
            } finally {
                // Runs on success and failure, so the one-time secrets never outlive this call.
                clear()
            }
        }

        fun clear() { ephemeralSecret.fill(0); pqSecret.fill(0) }
    }

    /**
     * Keeps the derived keys until the initiator's confirmation MAC arrives.
     */
    class ResponderPending(
        val challenge: Challenge,
        private val keys: KeySchedule,
        private val transcript: Transcript,
    ) {
        private var consumed = false

        fun confirm(mac: ByteArray): KeySchedule {
            check(!consumed) { "v3_handshake_already_consumed" }; consumed = true
            // The message lambda runs only on mismatch, so keys are cleared exactly when the MAC
            // is rejected.
            require(MessageDigest.isEqual(mac, confirmation(keys, transcript, "initiator"))) {
                keys.clear(); "v3_initiator_confirmation_invalid"
            }
            return keys
        }

        /**
         * Does nothing once confirm has run, so keys already handed to the caller are not wiped.
         */
        fun clear() { if (!consumed) { consumed = true; keys.clear() } }
    }

    /**
     * The returned arrays are copies owned by the caller; zeroing them leaves the pending state
     * intact.
     */
    fun exportPending(pending: InitiatorPending): Pair<ByteArray, ByteArray> =
        pending.exportForSealing()

    /** Rebuilds initiator state from restored secrets after checking that the local
     *  private key matches the transcript's initiator X25519 key. */
    fun restoreInitiator(
        hello: Hello,
        localPrivate: ByteArray,
        sharedMlKemSecret: ByteArray,
    ): InitiatorPending {
        require(localPrivate.size == 32 && sharedMlKemSecret.size == 32)
        // A private key whose public key differs from the signed transcript would derive different
        // keys than the responder, so it is refused before anything is stored.
        require(
            AegisV3Crypto.equal(
                AegisV3Crypto.deriveClassicalPublic(localPrivate),
                hello.transcript.initiatorX25519Key,
            )
        ) { "v3_restored_ephemeral_key_mismatch" }
        // Copies let the caller wipe its own arrays without affecting the pending state.
        return InitiatorPending(hello, localPrivate.copyOf(), sharedMlKemSecret.copyOf())
    }

    /** Starts a handshake: encapsulates to the peer's one-time ML-KEM key, signs the
     *  transcript and keeps copies of the one-time secrets in the pending state. */
    fun initiate(
        ownEd25519Seed: ByteArray,
        localAccountDevice: String,
        peer: AegisV3PeerVerifier.Peer,
        peerAccountDevice: String,
    ): InitiatorPending {
        // The responder device in the transcript must be exactly "userId:deviceId" of the verified
        // peer.
        require(
            peerAccountDevice ==
            "${peer.userId}:${peer.deviceId}"
        )
        val local = AegisV3Crypto.deriveIdentityPublic(ownEd25519Seed)
        val prekey = AegisV3Crypto.newClassicalPrekey()
        val encapsulated = MLKEMGenerator(rng).generateEncapsulated(
            MLKEMPublicKeyParameters(
                MLKEMParameters.ml_kem_768, peer.pqOneTime.public,
            ),
        )
        // Secret and ciphertext are copied out before destroy() so they survive it.
        val pqSecret = encapsulated.secret.copyOf()
        val pqCiphertext = encapsulated.encapsulation.copyOf()
        encapsulated.destroy()
        try {
            require(pqSecret.size == 32 && pqCiphertext.size == 1088)
            // A fresh random session id per handshake; responder key material and prekey ids come
            // from the peer record.
            val transcript = Transcript(
                UUID.randomUUID().toString(), localAccountDevice, peerAccountDevice,
                ORIGIN,
                local, peer.identity.copyOf(),
                prekey.public, peer.classical.public.copyOf(),
                peer.pqOneTime.public.copyOf(), pqCiphertext,
                peer.classical.id, peer.pqOneTime.id,
            )
            val hello = Hello(
                transcript, AegisV3Crypto.sign(ownEd25519Seed, signaturePayload(transcript)),
            )
            // The pending state gets its own copies because the finally block zeroes the local
            // arrays.
            return InitiatorPending(hello, prekey.secret.copyOf(), pqSecret.copyOf())
        } finally {
            // Also runs when Transcript or signing throws.
            pqSecret.fill(0); prekey.secret.fill(0)
        }
    }

    fun respond(
        hello: Hello,
        pinnedInitiatorEd25519: ByteArray,
        ownEd25519Seed: ByteArray,
        ownClassicalSecret: ByteArray,
        ownClassicalPublic: ByteArray,
        ownPqOneTimeSecret: ByteArray,
        ownPqOneTimePublic: ByteArray,
        ownClassicalId: Int,
        ownOneTimeId: Int,
        expectedInitiator: String,
        expectedResponder: String,
    ): ResponderPending {
        val t = hello.transcript
        // Cheap identity and prekey checks run before the signature verification.
        require(t.initiatorDevice == expectedInitiator && t.responderDevice == expectedResponder) {
            "v3_sender_device_mismatch"
        }
        require(AegisV3Crypto.equal(pinnedInitiatorEd25519, t.initiatorIdentityKey)) {
            "v3_initiator_identity_not_pinned"
        }
        require(
            AegisV3Crypto.equal(AegisV3Crypto.deriveIdentityPublic(ownEd25519Seed), t.responderIdentityKey)
        ) { "v3_local_identity_mismatch" }
        // Ids and public material must both match, so a hello aimed at an older prekey is
        // rejected.
        require(t.classicalPreKeyId == ownClassicalId && t.pqPreKeyId == ownOneTimeId) {
            "v3_prekey_id_mismatch"
        }
        require(
            AegisV3Crypto.equal(ownClassicalPublic, t.responderX25519Key) &&
                AegisV3Crypto.equal(ownPqOneTimePublic, t.mlKem768EncapsulationKey)
        ) { "v3_prekey_material_mismatch" }
        require(
            AegisV3Crypto.verify(
                pinnedInitiatorEd25519, signaturePayload(t), hello.signature,
            )
        ) { "v3_initiator_signature_invalid" }
        // The responder signs the same payload as the initiator; only the key tells the two
        // signatures apart.
        val responderSignature = AegisV3Crypto.sign(ownEd25519Seed, signaturePayload(t))
        val pqSecret = MLKEMExtractor(
            MLKEMPrivateKeyParameters(
                MLKEMParameters.ml_kem_768, ownPqOneTimeSecret,
            ),
        ).extractSecret(t.mlKem768Ciphertext)
        try {
            // Arguments mirror the initiator's call: own X25519 secret with the other side's
            // public key gives the same agreement on both sides.
            val keys = derive(
                t, ownClassicalSecret, t.initiatorX25519Key, pqSecret,
                hello.signature, responderSignature,
            )
            return ResponderPending(
                Challenge(
                    responderSignature, confirmation(keys, t, "responder"),
                ),
                keys, t,
            )
        } finally {
            // pqSecret is wiped whether derive succeeds or throws.
            pqSecret.fill(0)
        }
    }

    /**
     * Re-verifies both signatures so neither side derives keys from a transcript the other did not
     * sign.
     */
    private fun derive(
        t: Transcript,
        ownClassicalSecret: ByteArray,
        remoteClassicalPublic: ByteArray,
        pqSecret: ByteArray,
        initiatorSignature: ByteArray,
        responderSignature: ByteArray,
    ): KeySchedule {
        val payload = signaturePayload(t)
        require(
            AegisV3Crypto.verify(t.initiatorIdentityKey, payload, initiatorSignature) &&
                AegisV3Crypto.verify(t.responderIdentityKey, payload, responderSignature)
        ) { "v3_identity_signature_invalid" }
        require(
            ownClassicalSecret.size == 32 &&
                remoteClassicalPublic.size == 32 &&
                pqSecret.size == 32
        )
        val classical = ByteArray(32)
        X25519Agreement().run {
            init(X25519PrivateKeyParameters(ownClassicalSecret, 0))
            calculateAgreement(X25519PublicKeyParameters(remoteClassicalPublic, 0), classical, 0)
        }
        try {
            // An all-zero X25519 output arises from low-order public keys, so such agreements are
            // refused.
            require(!classical.all { it.toInt() == 0 }) { "v3_all_zero_classical_secret" }
            // The transcript hash serves as HKDF salt and is also inside info, binding the keys to
            // this exact transcript.
            val transcriptHash = transcriptHash(t)
            val info = canonical(
                "${DOMAIN}hybrid-key-schedule".toByteArray(),
                SUITE.toByteArray(), transcriptHash,
            )
            // 64 bytes: classical secret followed by the ML-KEM secret; both are needed to
            // reproduce the keys.
            val input = classical + pqSecret
            // 128 bytes are four 32-byte keys.
            val output = ByteArray(128)
            try {
                HKDFBytesGenerator(SHA512Digest()).run {
                    init(HKDFParameters(input, transcriptHash, info))
                    generateBytes(output, 0, output.size)
                }
                return KeySchedule(
                    output.copyOfRange(0, 32), output.copyOfRange(32, 64),
                    output.copyOfRange(64, 96), output.copyOfRange(96, 128),
                )
            } finally {
                output.fill(0); input.fill(0)
            }
        } finally {
            classical.fill(0)
        }
    }

    /**
     * Signs the transcript hash under its own label instead of the raw transcript.
     */
    fun signaturePayload(t: Transcript): ByteArray =
        canonical(
            "${DOMAIN}authenticate-transcript".toByteArray(),
            transcriptHash(t),
        )

    fun transcriptHash(t: Transcript): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(t.canonicalBytes())

    /**
     * The role label makes initiator and responder MACs differ under the same key, so one cannot
     * be replayed as the other.
     */
    fun confirmation(
        keys: KeySchedule,
        t: Transcript,
        senderRole: String,
    ): ByteArray {
        require(senderRole == "initiator" || senderRole == "responder")
        val input = canonical(
            "${DOMAIN}key-confirmation".toByteArray(),
            senderRole.toByteArray(), transcriptHash(t),
        )
        val hmac = HMac(SHA256Digest())
        hmac.init(KeyParameter(keys.confirmation))
        hmac.update(input, 0, input.size)
        // HMAC-SHA256 output is 32 bytes.
        return ByteArray(32).also { hmac.doFinal(it, 0) }
    }

    /**
     * Writes each field as a 4-byte big-endian length then its bytes; "3" becomes 00 00 00 01
     * followed by one byte.
     */
    private fun canonical(vararg fields: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        for (field in fields) {
            // Fields over 8192 bytes are rejected; the largest transcript field is 1184 bytes.
            require(field.size <= 8192); out.write(
                ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN)
                    .putInt(field.size).array(),
            )
            out.write(field)
        }
        return out.toByteArray()
    }

    /**
     * Sign-extends to a long, so only non-negative ids give the zero upper bytes shown in
     * Transcript.
     */
    private fun u64(value: Int) = ByteBuffer
        .allocate(8)
        .order(ByteOrder.BIG_ENDIAN)
        .putLong(value.toLong())
        .array()
}
