/*
 * Billing helpers: one hashes a user id into the account id passed to Google Play, the other maps
 * base-plan ids to Spanish labels.
 */
@file:JvmName("NativePlayBillingControllerKt")

package com.dordalix.voxera.nativepreview

import java.security.MessageDigest

/**
 * Requires exactly 36 hex digits or hyphens, otherwise IllegalArgumentException. Returns 64
 * lowercase hex characters.
 */
fun accountHash(userId: String): String {
    require(
        Regex("^[0-9a-fA-F-]{36}$").matches(userId),
    )

    return MessageDigest.getInstance("SHA-256")
        .digest(userId.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
}

/**
 * Unknown ids are returned unchanged.
 */
fun billingBasePlanLabel(id: String): String = when (id) {
    "weekly" -> "Semanal"
    "monthly" -> "Mensual"
    "semiannual" -> "Semestral"
    "annual" -> "Anual"
    else -> id
}
