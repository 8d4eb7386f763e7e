/*
 * Hashes a 32-byte public identity key with SHA-256 and returns 64 uppercase hex characters; any
 * other length throws.
 */
package com.dordalix.voxera.nativepreview

import java.security.MessageDigest
import java.util.Locale

object AegisV3IdentityFingerprint {
  fun sha256(publicIdentity: ByteArray): String {
    require(publicIdentity.size == 32)
    return MessageDigest.getInstance("SHA-256").digest(publicIdentity).joinToString("") {
      String.format(Locale.ROOT, "%02X", it.toInt() and 0xff)
    }
  }
}
