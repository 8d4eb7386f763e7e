/*
 * Turns raw sender strings into a stable comparison form or a short digit tail, and flags text
 * that the scam rules rate high.
 */
package com.dordalix.voxera.nativepreview

import java.util.Locale

object NativeSmsProtectionPolicy {
    fun normalizedSender(raw: String): String? {
        val trimmed = raw.trim()
        // Input outside 2..80 characters after trimming yields null, which callers treat as an
        // invalid sender.
        if (trimmed.length !in 2..80) return null
        val digits = buildString {
            trimmed.forEach { char ->
                if (char.isDigit()) append(char)
            }
        }
        val diagnosticOnly = trimmed.all { char ->
            char.isDigit() || char in "+ -()"
        }
        // For example, "+1 (555) 010-9999" has only digits and phone punctuation and at least five
        // digits, so it becomes "phone:15550109999". "My  Bank" becomes "sender:my bank".
        if (digits.length >= 5 && diagnosticOnly) return "phone:$digits"
        val normalizedName = trimmed.lowercase(Locale.ROOT).replace(Regex("\\s+"), " ")
        return "sender:$normalizedName"
    }

    fun senderTail(raw: String): String? {
        val digits = raw.filter(Char::isDigit)
        if (digits.length < 2) return null
        // For example, "+15550109999" gives "9999", and "a12" gives "12".
        return digits.takeLast(minOf(4, digits.length))
    }

    fun highRisk(text: String): Boolean = NativeScamRules.risk(text) == "high"
}
