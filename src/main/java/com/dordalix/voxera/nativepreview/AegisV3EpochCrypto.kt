/*
 * Advances a two-party ratchet by one epoch per frame. prepareSend draws a new key pair, runs
 * X25519 between its secret and the peer's current public key, and passes the result and the old
 * root through HKDF to get a next root and a message key; it then encrypts, signs and serializes a
 * JSON frame. prepareReceive checks the header and signature, runs the mirror agreement with its
 * stored secret and the frame's public key, then decrypts. Both return a new State one epoch
 * higher, which callers pass to the next call. verifyRetiredFrameIdentity repeats the header and
 * signature checks for an ended session without touching key state.
 */
package com.dordalix.voxera.nativepreview

import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom

// Aegis-3 epoch ratchet: every frame carries a fresh X25519 ratchet key, is signed with the
// sender's Ed25519 identity key and sealed with ChaCha20-Poly1305 under a key derived from
// the previous root via HKDF.
object AegisV3EpochCrypto {
    /**
     * The value goes both into the JSON "suite" field and into the AAD, and receivers reject any
     * other string, so changing it breaks frames built with the old value.
     */
    const val SUITE = "VX-AEGIS-3-X25519-MLKEM768-ED25519-HKDFSHA512-CHACHA20POLY1305"
    private val rng = SecureRandom()

    /**
     * Fixed 4-byte big-endian encoding, e.g. 5 becomes 00 00 00 05; u64 does the same in 8 bytes.
     */
    private fun u32(value: Int): ByteArray = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(value).array()

    private fun u64(value: Long): ByteArray = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(value).array()

    /**
     * Prefixes each field with its 4-byte length so boundaries cannot shift: ("ab","c") encodes as
     * 00000002 'a' 'b' 00000001 'c', which differs from ("a","bc"). An empty field adds only
     * 00000000.
     */
    private fun canonical(vararg fields: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        for (field in fields) {
            out.write(u32(field.size))
            out.write(field)
        }
        return out.toByteArray()
    }

    /**
     * Sender and receiver sit in separate positions, so a frame from A to B authenticates
     * differently from one from B to A. The constant u64(0) matches the "n" field, which is always
     * 0.
     */
    private fun aadFor(
        sid: String,
        transcriptHash: ByteArray,
        epoch: Int,
        sender: String,
        receiver: String,
    ): ByteArray = canonical(
        SUITE.toByteArray(Charsets.UTF_8),
        "3".toByteArray(Charsets.UTF_8),
        sid.toByteArray(Charsets.UTF_8),
        u64(epoch.toLong()),
        u64(0L),
        sender.toByteArray(Charsets.UTF_8),
        receiver.toByteArray(Charsets.UTF_8),
        transcriptHash,
    )

    private fun State.aad(epoch: Int, sender: String, receiver: String): ByteArray =
        aadFor(sid, transcriptHash, epoch, sender, receiver)

    /**
     * The leading label keeps this signed payload distinct from any other canonical encoding
     * signed with the same identity key.
     */
    private fun signPayload(aad: ByteArray, publicKey: ByteArray, ciphertext: ByteArray): ByteArray = canonical(
        "voxera/aegis/v3/signed-epoch-frame/v1".toByteArray(Charsets.UTF_8),
        aad,
        publicKey,
        ciphertext,
    )

    /**
     * Returns (nextRoot, messageKey) from HKDF with the X25519 secret as input key, the previous
     * root as salt, and the label plus transcript hash as info, with 64 bytes split 32/32. Both
     * sides get the same pair because X25519(a, B) equals X25519(b, A).
     */
    private fun ratchet(
        previousRoot: ByteArray,
        localPrivate: ByteArray,
        remotePublic: ByteArray,
        transcriptHash: ByteArray,
    ): Pair<ByteArray, ByteArray> {
        val dh = ByteArray(32)
        X25519Agreement().apply {
            init(X25519PrivateKeyParameters(localPrivate, 0))
            calculateAgreement(X25519PublicKeyParameters(remotePublic, 0), dh, 0)
        }
        try {
            // ORs every byte rather than stopping early, so the check rejects an all-zero shared
            // secret, which X25519 yields for small-order public keys.
            var nonZero = 0
            for (b in dh) nonZero = nonZero or b.toInt()
            require(nonZero != 0) { "v3_invalid_dh_secret" }
            val info = "Voxera/Aegis-v3/DH-root-step/v1".toByteArray(Charsets.UTF_8) + transcriptHash
            val okm = ByteArray(64)
            HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(dh, previousRoot, info)) }.generateBytes(okm, 0, 64)
            try {
                // The copies are made before the finally block wipes okm. Callers own them and
                // wipe them in their own finally blocks.
                return okm.copyOfRange(0, 32) to okm.copyOfRange(32, 64)
            } finally {
                okm.fill(0)
            }
        } finally {
            // Runs even when the require above throws, so the raw shared secret is wiped on every
            // path.
            dh.fill(0)
        }
    }

    private fun encrypt(key: ByteArray, aad: ByteArray, plain: ByteArray): ByteArray {
        // A fresh random 12-byte nonce per call is placed in front of the ciphertext. A 100-byte
        // plaintext yields 12 + 100 + 16 = 128 bytes.
        val nonce = ByteArray(12).also(rng::nextBytes)
        val cipher = ChaCha20Poly1305().apply {
            init(true, AEADParameters(KeyParameter(key), 128, nonce, aad))
        }
        val ct = ByteArray(cipher.getOutputSize(plain.size))
        val processed = cipher.processBytes(plain, 0, plain.size, ct, 0)
        val produced = processed + cipher.doFinal(ct, processed)
        require(produced == plain.size + 16)
        return nonce + ct
    }

    private fun decrypt(key: ByteArray, aad: ByteArray, wire: ByteArray): ByteArray {
        // The minimum of 28 is a 12-byte nonce plus a 16-byte tag with no plaintext.
        require(wire.size in 28..60000)
        val nonce = wire.copyOfRange(0, 12)
        val ciphertext = wire.copyOfRange(12, wire.size)
        val cipher = ChaCha20Poly1305().apply {
            init(false, AEADParameters(KeyParameter(key), 128, nonce, aad))
        }
        val plain = ByteArray(cipher.getOutputSize(ciphertext.size))
        try {
            val processed = cipher.processBytes(ciphertext, 0, ciphertext.size, plain, 0)
            // doFinal throws on a tag mismatch, for example a wrong key, a wrong AAD or altered
            // bytes. The catch wipes any partial plaintext before rethrowing.
            val produced = processed + cipher.doFinal(plain, processed)
            require(produced == ciphertext.size - 16)
            return plain
        } catch (e: Exception) {
            plain.fill(0)
            throw e
        }
    }

    /**
     * An immutable snapshot of one epoch. Its byte arrays are not copied here, so the send and
     * receive paths pass copies when building the next State. clear() wipes only root and
     * localSecret.
     */
    data class State(
        val sid: String,
        val localDevice: String,
        val peerDevice: String,
        val epoch: Int,
        val root: ByteArray,
        val localSecret: ByteArray,
        val localPublic: ByteArray,
        val peerPublic: ByteArray,
        val transcriptHash: ByteArray,
    ) {
        init {
            require(sid.length in 1..128 && localDevice.length in 1..128 && peerDevice.length in 1..128)
            // Keeping epoch below Int.MAX_VALUE lets epoch + 1 in the send and receive paths never
            // overflow.
            require(epoch in 0..<Int.MAX_VALUE)
            require(root.size == 32 && localSecret.size == 32 && localPublic.size == 32)
            require(peerPublic.size == 32 && transcriptHash.size == 32)
            // Construction fails unless localPublic equals the public key that AegisV3Crypto
            // derives from localSecret.
            require(AegisV3Crypto.equal(AegisV3Crypto.deriveClassicalPublic(localSecret), localPublic)) { "v3_local_ratchet_key_mismatch" }
        }

        fun clear() {
            root.fill(0)
            localSecret.fill(0)
        }
    }

    data class Prepared(val wire: ByteArray, val state: State)

    fun prepareSend(
        state: State,
        ed25519Seed: ByteArray,
        plaintext: ByteArray,
    ): Prepared {
        require(plaintext.size in 1..4096)
        val next = AegisV3Crypto.newClassicalPrekey()
        /**
         * Uses the new secret with the peer's current public key. The receiver mirrors this with
         * its stored localSecret and the frame's "dh".
         */
        val (nextRoot, messageKey) = ratchet(state.root, next.secret, state.peerPublic, state.transcriptHash)
        try {
            // A state at epoch 4 sends a frame marked 5, and the returned State records 5.
            val epoch = state.epoch + 1
            val aad = state.aad(epoch, state.localDevice, state.peerDevice)
            val ciphertext = encrypt(messageKey, aad, plaintext)
            // The signature covers the AAD, the new public key and the ciphertext, so changing the
            // header, "dh" or "ct" makes verification fail.
            val signature = AegisV3Crypto.sign(ed25519Seed, signPayload(aad, next.public, ciphertext))
            val wire = JSONObject()
                .put("v", 3).put("suite", SUITE).put("sid", state.sid).put("epoch", epoch)
                .put("n", 0).put("from", state.localDevice).put("to", state.peerDevice)
                .put("hash", AegisV3Crypto.encode(state.transcriptHash))
                .put("dh", AegisV3Crypto.encode(next.public))
                .put("ct", AegisV3Crypto.encode(ciphertext))
                .put("sig", AegisV3Crypto.encode(signature))
                .toString().toByteArray(Charsets.UTF_8)
            require(wire.size <= 65536)
            return Prepared(
                wire,
                State(state.sid, state.localDevice, state.peerDevice, epoch, nextRoot.copyOf(), next.secret.copyOf(), next.public, state.peerPublic.copyOf(), state.transcriptHash.copyOf()),
            )
        } finally {
            nextRoot.fill(0)
            messageKey.fill(0)
            next.secret.fill(0)
        }
    }

    data class Received(val plaintext: ByteArray, val state: State)

    fun prepareReceive(
        state: State,
        pinnedPeerEd25519: ByteArray,
        wire: ByteArray,
    ): Received {
        require(wire.size in 1..65536)
        val input = JSONObject(String(wire, Charsets.UTF_8))
        val finalSid = state.sid
        val expectedKeys = setOf("v", "suite", "sid", "epoch", "n", "from", "to", "hash", "dh", "ct", "sig")
        /**
         * Frames with any extra or missing key are rejected before any field is read.
         */
        require(input.keys().asSequence().toSet() == expectedKeys) { "v3_epoch_replay_or_wrong_session" }
        /**
         * Epoch must be exactly one higher than the stored epoch: a state at 4 accepts only 5.
         * Replayed, skipped or reordered frames fail here.
         */
        require(
            input.optInt("v") == 3 &&
                input.optString("suite") == SUITE &&
                input.optString("sid") == finalSid &&
                input.optString("from") == state.peerDevice &&
                input.optString("to") == state.localDevice &&
                input.optInt("n") == 0 &&
                input.optInt("epoch", -1) == state.epoch + 1,
        ) { "v3_epoch_replay_or_wrong_session" }
        /**
         * Uses a constant-time comparison of the frame's transcript hash with the stored one.
         */
        require(MessageDigest.isEqual(AegisV3Crypto.decodeCanonical(input.getString("hash"), 32), state.transcriptHash)) { "v3_transcript_hash_mismatch" }
        val nextPublic = AegisV3Crypto.decodeCanonical(input.getString("dh"), 32)
        val ciphertext = AegisV3Crypto.decodeCanonicalUnknown(input.getString("ct"), 28, 60000)
        val signature = AegisV3Crypto.decodeCanonical(input.getString("sig"), 64)
        /**
         * Direction is swapped relative to sending because the peer is the sender here.
         */
        val aad = state.aad(state.epoch + 1, state.peerDevice, state.localDevice)
        /**
         * The signature is checked before any ratchet or decryption, so unsigned frames never
         * touch the root.
         */
        require(AegisV3Crypto.verify(pinnedPeerEd25519, signPayload(aad, nextPublic, ciphertext), signature)) { "v3_frame_identity_signature_invalid" }
        val (nextRoot, messageKey) = ratchet(state.root, state.localSecret, nextPublic, state.transcriptHash)
        try {
            val plaintext = decrypt(messageKey, aad, ciphertext)
            return Received(
                plaintext,
                State(finalSid, state.localDevice, state.peerDevice, state.epoch + 1, nextRoot.copyOf(), state.localSecret.copyOf(), state.localPublic.copyOf(), nextPublic, state.transcriptHash.copyOf()),
            )
        } finally {
            nextRoot.fill(0)
            messageKey.fill(0)
        }
    }

    /**
     * Checks the header and the Ed25519 frame signature of an epoch frame that belongs to a
     * retired session, without ratcheting or decrypting. Returns `false` on any failure.
     */
    fun verifyRetiredFrameIdentity(
        wire: ByteArray,
        pinnedPeerEd25519: ByteArray,
        retiredSid: String,
        expectedSender: String,
        expectedReceiver: String,
    ): Boolean {
        // Any failure inside, such as a failed require, bad JSON or a failed decode, is caught
        // below and returned as false.
        return try {
            require(wire.size in 1..65536 && pinnedPeerEd25519.size == 32)
            val input = JSONObject(String(wire, Charsets.UTF_8))
            val expectedKeys = setOf("v", "suite", "sid", "epoch", "n", "from", "to", "hash", "dh", "ct", "sig")
            require(
                input.keys().asSequence().toSet() == expectedKeys &&
                    input.optInt("v") == 3 &&
                    input.optString("suite") == SUITE &&
                    input.optString("sid") == retiredSid &&
                    input.optString("from") == expectedSender &&
                    input.optString("to") == expectedReceiver &&
                    input.optInt("n") == 0 &&
                    input.optInt("epoch", -1) > 0
            )
            val transcriptHash = AegisV3Crypto.decodeCanonical(input.getString("hash"), 32)
            val nextPublic = AegisV3Crypto.decodeCanonical(input.getString("dh"), 32)
            val ciphertext = AegisV3Crypto.decodeCanonicalUnknown(input.getString("ct"), 28, 60000)
            val signature = AegisV3Crypto.decodeCanonical(input.getString("sig"), 64)
            try {
                // Rebuilds the AAD from the frame's own transcript hash and epoch instead of from
                // a stored State.
                val aad = aadFor(
                    retiredSid,
                    transcriptHash,
                    input.getInt("epoch"),
                    expectedSender,
                    expectedReceiver,
                )
                AegisV3Crypto.verify(pinnedPeerEd25519, signPayload(aad, nextPublic, ciphertext), signature)
            } finally {
                // Wipes the decoded buffers whether verification succeeds or throws.
                transcriptHash.fill(0)
                nextPublic.fill(0)
                ciphertext.fill(0)
                signature.fill(0)
            }
        } catch (_: Exception) {
            false
        }
    }
}
