/*
 * Maps known Family tier codes to fixed contracts, each holding a display label and a member
 * limit.
 */
package com.dordalix.voxera.nativepreview

/** Known Family tiers and their member limits. */
internal object NativeFamilyTierPolicy {
    private val contracts = mapOf(
        "basic" to NativeFamilyTierContract("basic", "Básica", 4),
        "advanced" to NativeFamilyTierContract("advanced", "Avanzada", 8),
        "maximum" to NativeFamilyTierContract("maximum", "Máxima", 12),
    )

    /**
     * Returns null unless the code is known and the reported limit matches, so "advanced" with 8
     * returns its contract but with 10 returns null.
     */
    fun resolve(code: String, reportedMaxMembers: Int): NativeFamilyTierContract? {
        val contract = contracts[code] ?: return null
        return contract.takeIf { it.maxMembers == reportedMaxMembers }
    }

    fun label(code: String): String? = contracts[code]?.label
}
