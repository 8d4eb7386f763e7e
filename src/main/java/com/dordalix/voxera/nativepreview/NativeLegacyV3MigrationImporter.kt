/*
 * Reads a legacy identity staged on disk and hands it to an AegisV3IdentityStore, and only does so
 * when the app runs under the original package name. Two sealed files are involved: an index that
 * names the staged account, and a per-account file whose name is derived from a hash of the
 * account. Both are AES-GCM blobs laid out as version byte, nonce, ciphertext. Both are opened
 * with one Android Keystore key and bound to fixed associated-data strings. Callers can use
 * stagedDescriptorOrNull to find the account and then pass it to importIfStaged. Decrypted buffers
 * are overwritten with zeros in finally blocks once parsing ends or fails.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class NativeLegacyV3MigrationImporter(
    private val context: Context
) {
    /**
     * The application context is held so the package name and no-backup directory refer to the app
     * rather than to whatever context was passed in.
     */
    private val app = context.applicationContext
    /**
     * Every public method compares the running package name to this value and does nothing when
     * they differ.
     */
    private val originalPackage = "com.dordalix.voxera"
    /**
     * Keystore alias of the AES key that opens both the index and the per-account files.
     */
    private val alias = "voxera.native.aegis.v3.migration.v1"

    /**
     * Account named by the decrypted index; importIfStaged can take its values as arguments.
     */
    data class StagedDescriptor(
        val userId: String,
        val deviceId: Int
    )

    /**
     * Builds the per-account sealed file path and throws IllegalArgumentException unless userId is
     * 36 characters of hex digits or hyphens and deviceId is in 1..127.
     */
    private fun source(
        userId: String,
        deviceId: Int
    ): File {
        require(
            Regex("^[0-9a-fA-F-]{36}$").matches(
                userId
            ) &&
                deviceId in 1..127
        )
        /**
         * Hashes "userId/deviceId" to 64 lowercase hex characters, so the file name holds no raw
         * account data and differs for each device of the same user.
         */
        val digest = MessageDigest
            .getInstance("SHA-256")
            .digest(
                "$userId/$deviceId"
                    .toByteArray(
                        Charsets.UTF_8
                    )
            )
            .joinToString("") { "%02x".format(it) }
        return File(
            app.noBackupFilesDir,
            "voxera_v3_legacy_$digest.sealed"
        )
    }

    /**
     * Associated data for the per-account blob; if the package, userId or deviceId differ from the
     * ones it was sealed with, GCM authentication fails in doFinal.
     */
    private fun aad(
        userId: String,
        deviceId: Int
    ): ByteArray =
            "voxera/aegis/v3/legacy-import/v1|${app.packageName}|$userId|$deviceId"
            .toByteArray(
                Charsets.UTF_8
            )

    /**
     * Decrypts one per-account blob and returns the plaintext; the caller owns it and must clear
     * it.
     */
    private fun decrypt(
        file: File,
        userId: String,
        deviceId: Int
    ): ByteArray {
        // Keystore keys have no password, hence the null argument; a missing or non-secret entry
        // ends in IllegalStateException.
        val key = (KeyStore.getInstance(
            "AndroidKeyStore"
        ).also { it.load(null) }).getKey(alias, null) as? SecretKey
            ?: error(
                "v3_legacy_migration_key_missing"
            )
        require(key.algorithm.equals("AES",true))
        // AtomicFile reads from the backup file when one is present, which is why callers also
        // accept "<path>.bak" as proof the file exists.
        val sealed = AtomicFile(file).readFully()
        // The lower bound 30 is 1 version byte, 12 nonce bytes and a 16-byte tag, which adds up to
        // 29, plus at least one byte of ciphertext.
        try {
            // Layout: version byte, 12-byte GCM nonce, then ciphertext with tag.
            require(sealed.size in 30..524_288 && sealed[0] == 1.toByte()) {
                "v3_legacy_migration_ciphertext_invalid"
            }
            return Cipher.getInstance(
                "AES/GCM/NoPadding"
            ).apply {
                init(
                    Cipher.DECRYPT_MODE,
                    key,
                    GCMParameterSpec(128,sealed.copyOfRange(1,13))
                )
                updateAAD(aad(userId,deviceId))
            }.doFinal(sealed.copyOfRange(13,sealed.size))
        } finally {
            // The sealed copy is wiped whether decryption succeeds or throws.
            sealed.fill(0)
        }
    }

    /**
     * Returns null when the package differs or neither the index nor its backup exists. It throws
     * when the key is missing, the index fails to authenticate or parse, or the account file it
     * names is absent.
     */
    fun stagedDescriptorOrNull(): StagedDescriptor? {
        if (app.packageName != originalPackage) return null
        val index = File(app.noBackupFilesDir,"voxera_v3_legacy_index_v1.sealed")
        if (
            !index.exists() &&
            !File("${index.path}.bak").exists()
        ) return null
        val key = (KeyStore.getInstance(
            "AndroidKeyStore"
        ).also { it.load(null) }).getKey(alias,null) as? SecretKey
            ?: error("v3_migration_index_keystore_missing")
        val sealed = AtomicFile(index).readFully()
        try {
            // The index is capped at 1024 bytes because it holds only a small JSON object.
            require(sealed.size in 30..1024 && sealed[0] == 1.toByte()) {
                "v3_migration_index_corrupt"
            }
            val decoded = Cipher.getInstance(
                "AES/GCM/NoPadding"
            ).apply {
                init(
                    Cipher.DECRYPT_MODE,
                    key,
                    GCMParameterSpec(128,sealed.copyOfRange(1,13))
                )
                // The index uses its own associated data, which binds only the package, so a
                // per-account blob cannot be passed off as the index.
                updateAAD(
                    "voxera/aegis/v3/legacy-index/v1|${app.packageName}"
                        .toByteArray(
                            Charsets.UTF_8
                        )
                )
            }.doFinal(sealed.copyOfRange(13,sealed.size))
            try {
                val payload = JSONObject(
                    String(decoded,Charsets.UTF_8)
                )
                // Index payloads carry version 1; per-account payloads must carry version 3.
                require(
                    payload.getInt("version")==1
                )
                val userId = payload.getString("userId")
                val deviceId = payload.getInt("deviceId")
                // source re-validates the userId and deviceId read from the index, so malformed
                // values throw here.
                val file = source(userId,deviceId)
                require(
                    file.exists() ||
                        File("${file.path}.bak").exists()
                ) {
                    "v3_migration_index_without_identity"
                }
                return StagedDescriptor(
                    userId,
                    deviceId
                )
            } finally {
                // The decrypted bytes are cleared before the outer finally clears the ciphertext.
                decoded.fill(0)
            }
        } finally {
            sealed.fill(0)
        }
    }

    /**
     * Reports whether older storage remains: a staging sessions database, or any shared_prefs file
     * whose name contains either secure-storage marker.
     */
    fun legacyStorageExists(): Boolean {
        if (app.packageName != originalPackage) return false
        val dataDir = File(
            app.applicationInfo.dataDir
        )
        val database = File(
            dataDir,
            "databases/aegis_v3_staging_sessions.db"
        )
        val preferences = File(
            dataDir,
            "shared_prefs"
        ).listFiles()
            ?.any {
                it.isFile &&
                    (
                        it.name.contains(
                            "FlutterSecureStorage"
                        ) ||
                            it.name.contains(
                                "flutter_secure_storage"
                            )
                        )
            } == true
        return database.exists() || preferences
    }

    /**
     * Synchronized on this instance so two imports through the same importer do not run at once.
     * Returns false when the package differs or no staged file exists, and throws on any
     * decryption or validation failure.
     */
    @Synchronized
    fun importIfStaged(
        userId:String,
        deviceId:Int,
        destination:
            AegisV3IdentityStore
    ): Boolean {
        if (
            app.packageName !=
            originalPackage
        ) return false
        val file = source(
            userId,
            deviceId
        )
        if (
            !file.exists() &&
                !File(
                    "${file.path}.bak"
                ).exists()
        ) {
            return false
        }
        val decoded = decrypt(
            file,
            userId,
            deviceId
        )
        val imported = try {
            val payload = JSONObject(
                String(
                    decoded,
                    Charsets.UTF_8
                )
            )
            // The decrypted payload must name the same account the caller asked for, in addition
            // to the associated-data binding.
            require(
                payload.getInt(
                    "version"
                )==3 &&
                    payload.getString(
                        "userId"
                    )==userId &&
                    payload.getInt(
                        "deviceId"
                    )==deviceId
            ) {
                "v3_migration_account_mismatch"
            }
            // Decodes a named string field through AegisV3Crypto.decodeCanonical, passing the byte
            // length expected for that field.
            fun field(
                name:String,
                size:Int
            ) = AegisV3Crypto
                .decodeCanonical(
                    payload.getString(name),
                    size
                )
            val signedSeed =
                field(
                    "identitySeed",
                    32
                )
            val classicalPublic =
                field(
                    "identityPublic",
                    32
                )
            val classicalPrivate =
                field(
                    "classicalPrivate",
                    32
                )
            val classicalCertificate =
                field(
                    "classicalPublic",
                    32
                )
            val finalPqSecret =
                field(
                    "pqSecret",
                    2400
                )
            val finalPqPublic =
                field(
                    "pqPublic",
                    1184
                )
            val oneTime =
                payload.getJSONArray(
                    "oneTime"
                )
            // The one-time pool must hold 1 to 256 entries; an empty array is rejected.
            require(
                oneTime.length()
                    in 1..256
            ) {
                "v3_legacy_prekey_pool_unavailable"
            }
            val ids =
                mutableSetOf<Int>()
            val pool =
                mutableListOf<
                    AegisV3IdentityStore.PqRecord
                    >()
            for (
                index in
                0 until
                oneTime.length()
            ) {
                val item =
                    oneTime.getJSONObject(
                        index
                    )
                val id =
                    item.getInt(
                        "id"
                    )
                // Each id must fall in 1..16,777,215 and be unique. Set.add returns false on a
                // repeat, so ids 5, 7, 5 fail at the third entry.
                require(
                    id in 1..0xFFFFFF &&
                        ids.add(
                            id
                        )
                )
                pool +=
                    AegisV3IdentityStore.PqRecord(
                        id,
                        AegisV3Crypto
                            .decodeCanonical(
                                item.getString(
                                    "secretKey"
                                ),
                                2400
                            ),
                        AegisV3Crypto
                            .decodeCanonical(
                                item.getString(
                                    "publicKey"
                                ),
                                1184
                            )
                    )
            }
            AegisV3IdentityStore.State(
                userId,
                deviceId,
                payload.getInt(
                    "registrationId"
                ),
                signedSeed,
                classicalPublic,
                classicalPrivate,
                classicalCertificate,
                AegisV3IdentityStore.PqRecord(
                    payload.getInt(
                        "pqKeyId"
                    ),
                    finalPqSecret,
                    finalPqPublic
                ),
                pool,
                payload.getInt(
                    "classicalKeyId"
                )
            )
        } finally {
            // Plaintext is wiped once the State is built or parsing throws, before the destination
            // sees any data.
            decoded.fill(0)
        }
        // clearTemporarySecrets runs even when the destination import throws.
        try {
            destination.importValidatedLegacyState(
                imported
            )
        } finally {
            imported.clearTemporarySecrets()
        }
        return true
    }
}
