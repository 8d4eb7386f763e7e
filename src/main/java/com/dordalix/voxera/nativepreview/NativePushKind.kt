/*
 * Maps a raw push type string to one of four kinds; null or any unrecognized string yields null.
 */
package com.dordalix.voxera.nativepreview

enum class NativePushKind {
    CHAT,
    FAMILY_SOS,
    FAMILY_ALERT,
    FAMILY_HANGUP;

    companion object {
        fun parse(type: String?): NativePushKind? = when (type) {
            "msg" -> CHAT
            "family_sos" -> FAMILY_SOS
            "family_alert" -> FAMILY_ALERT
            "family_hangup" -> FAMILY_HANGUP
            else -> null
        }
    }
}
