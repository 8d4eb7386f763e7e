/*
 * Creates Ed25519 identity keys and X25519 and ML-KEM-768 prekey pairs, rebuilds public keys from
 * stored secrets, and signs or verifies prekey payloads with the identity key. All key generation
 * draws from one shared SecureRandom. signed() first builds the payload from user, device, kind
 * and id, then signs it. The decoders accept only Base64 text whose re-encoding matches the input
 * exactly, at the expected byte length.
 */
package com.dordalix.voxera.nativepreview

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Arrays
import java.util.Base64
import kotlin.text.Charsets
import kotlin.text.Regex
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyGenerationParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyPairGenerator
import org.bouncycastle.pqc.crypto.mlkem.MLKEMParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPrivateKeyParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPublicKeyParameters

/**
 * Primitives natives du schéma hybride AegisV3 (Ed25519 + X25519 + ML-KEM-768).
 */
object AegisV3Crypto {
    const val PQ_PUBLIC_SIZE = 1184
    const val PQ_PRIVATE_SIZE = 2400
    private val random = SecureRandom()
    private val b64 = Base64.getEncoder()
    private val decoder = Base64.getDecoder()

    /**
     * The secret comes first and the public key second. Because the fields are ByteArray,
     * data-class equality compares array references, not contents.
     */
    data class PairBytes(val secret: ByteArray, val public: ByteArray)

    data class Signed(val id: Int, val public: ByteArray, val signature: ByteArray)

    fun newIdentity(): PairBytes {
        val key = Ed25519PrivateKeyParameters(random)
        return PairBytes(key.encoded, key.generatePublicKey().encoded)
    }

    fun newClassicalPrekey(): PairBytes {
        val key = X25519PrivateKeyParameters(random)
        return PairBytes(key.encoded, key.generatePublicKey().encoded)
    }

    /** ML-KEM-768 via BouncyCastle. Privée au format 2 (clé étendue, 2400 octets). */
    fun newPqPrekey(): PairBytes {
        val gen = MLKEMKeyPairGenerator()
        gen.init(MLKEMKeyGenerationParameters(random, MLKEMParameters.ml_kem_768))
        val pair = gen.generateKeyPair()
        val pub = (pair.public as MLKEMPublicKeyParameters).encoded
        val priv = (pair.private as MLKEMPrivateKeyParameters).getParametersWithFormat(2).encoded
        if (pub.size != PQ_PUBLIC_SIZE || priv.size != PQ_PRIVATE_SIZE) error("v3_mlkem_provider_incompatible")
        return PairBytes(priv, pub)
    }

    /** Clé publique Ed25519 dérivée d'un seed de 32 octets. */
    fun deriveIdentityPublic(seed: ByteArray): ByteArray {
        require(seed.size == 32)
        return Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().encoded
    }

    fun deriveClassicalPublic(secret: ByteArray): ByteArray {
        require(secret.size == 32)
        return X25519PrivateKeyParameters(secret, 0).generatePublicKey().encoded
    }

    fun derivePqPublic(secret: ByteArray): ByteArray {
        require(secret.size == PQ_PRIVATE_SIZE)
        // Reads the public key out of the expanded private key instead of generating a new pair.
        return MLKEMPrivateKeyParameters(MLKEMParameters.ml_kem_768, secret).publicKey
    }

    fun signedPrekeyPayload(user: String, device: Int, kind: String, id: Int, publicKey: ByteArray): ByteArray {
        // Checks only that there are 36 characters of hex digits or hyphens. Where the hyphens
        // fall is not checked.
        require(user.matches(Regex("^[0-9a-fA-F-]{36}$")))
        // The id must fit in 24 bits, so 1 to 16777215.
        require(device in 1..127 && id in 1..0xFF_FFFF)
        require(kind == "classical" || kind == "pq-signed" || kind == "pq-onetime")
        // The classical kind expects a 32-byte X25519 key, and both pq kinds expect 1184 bytes.
        val expected = if (kind == "classical") 32 else PQ_PUBLIC_SIZE
        require(publicKey.size == expected)
        val head =
            "voxera/aegis/v3/prekey/v1\u0000$user\u0000$device\u0000$kind\u0000$id\u0000"
                .toByteArray(Charsets.UTF_8)
        return head + publicKey
    }

    fun sign(identitySeed: ByteArray, payload: ByteArray): ByteArray {
        require(identitySeed.size == 32)
        val signer = Ed25519Signer()
        signer.init(true, Ed25519PrivateKeyParameters(identitySeed, 0))
        signer.update(payload, 0, payload.size)
        return signer.generateSignature()
    }

    fun verify(identityPublic: ByteArray, payload: ByteArray, signature: ByteArray): Boolean {
        // Wrong sizes return false rather than throwing, so callers get only a yes or no answer.
        if (identityPublic.size != 32 || signature.size != 64) return false
        return try {
            val verifier = Ed25519Signer()
            verifier.init(false, Ed25519PublicKeyParameters(identityPublic, 0))
            verifier.update(payload, 0, payload.size)
            verifier.verifySignature(signature)
        } catch (_: IllegalArgumentException) {
            false
        }
    }

    fun signed(seed: ByteArray, user: String, device: Int, kind: String, id: Int, publicKey: ByteArray): Signed {
        // Signed keeps its own copy, so later changes to the caller's array do not alter the
        // stored public key.
        val copy = Arrays.copyOf(publicKey, publicKey.size)
        val signature = sign(seed, signedPrekeyPayload(user, device, kind, id, publicKey))
        return Signed(id, copy, signature)
    }

    fun encode(bytes: ByteArray): String = b64.encodeToString(bytes)

    fun decodeCanonical(text: String, size: Int): ByteArray {
        // Caps the input length before decoding. Invalid Base64 makes decode throw
        // IllegalArgumentException.
        require(text.length <= 3_300)
        val bytes = decoder.decode(text)
        // Re-encoding rejects text the decoder tolerates, such as missing padding or nonzero
        // trailing bits.
        if (bytes.size != size || encode(bytes) != text) throw IllegalArgumentException("v3_noncanonical_or_invalid_key")
        return bytes
    }

    fun decodeCanonicalUnknown(text: String, minimum: Int, maximum: Int): ByteArray {
        // This is the padded Base64 length of maximum bytes. For maximum 1184: (1186 / 3) * 4 =
        // 395 * 4 = 1580 characters.
        val maximumEncoded = ((maximum + 2) / 3) * 4
        require(text.length in 1..maximumEncoded)
        val bytes = decoder.decode(text)
        if (bytes.size !in minimum..maximum || encode(bytes) != text) throw IllegalArgumentException("v3_noncanonical_envelope")
        return bytes
    }

    /**
     * MessageDigest.isEqual compares the arrays in time that does not depend on where they first
     * differ.
     */
    fun equal(a: ByteArray, b: ByteArray) = MessageDigest.isEqual(a, b)
}
