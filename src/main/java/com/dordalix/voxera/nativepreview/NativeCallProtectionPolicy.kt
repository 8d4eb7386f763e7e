package com.dordalix.voxera.nativepreview

/** What a call alert may share with the family, and the shape of alert and control ids. */
object NativeCallProtectionPolicy {
    private val canonicalUuid = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

    /** Only the number's last digits (2 to 4) are shared; null means the family is not alerted. */
    fun familyTail(number: String): String? = NativeSmsProtectionPolicy.senderTail(number)

    fun validAlertId(id: String): Boolean = canonicalUuid.matches(id)
}
