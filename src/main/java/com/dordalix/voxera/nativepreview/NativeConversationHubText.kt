/*
 * Gives UI labels for the conversation hub in nine languages, with English as the fallback. Each
 * key maps to a list whose positions follow the order of `supported`. `text` resolves a locale to
 * a position and reads the list there. `complete` checks whether every key has a usable entry for
 * a locale.
 */
package com.dordalix.voxera.nativepreview

internal object NativeConversationHubText {
    /**
     * The order here is a contract: slot 1 ("en") is the fallback index everywhere below.
     */
    private val supported = listOf("es", "en", "pt", "fr", "de", "it", "zh", "ja", "ar")

    private val texts = mapOf(
        "groups_short" to listOf("Grupos", "Groups", "Grupos", "Groupes", "Gruppen", "Gruppi", "群组", "グループ", "المجموعات"),
        "backups_short" to listOf("Copias", "Backups", "Cópias", "Sauvegardes", "Sicherungen", "Backup", "备份", "バックアップ", "النسخ"),
        "back_conversations" to listOf("‹ Conversaciones", "‹ Conversations", "‹ Conversas", "‹ Conversations", "‹ Unterhaltungen", "‹ Conversazioni", "‹ 对话", "‹ 会話", "المحادثات ›"),
        "aegis_groups" to listOf("Grupos Aegis V3", "Aegis V3 groups", "Grupos Aegis V3", "Groupes Aegis V3", "Aegis-V3-Gruppen", "Gruppi Aegis V3", "Aegis V3 群组", "Aegis V3 グループ", "مجموعات Aegis V3"),
        "encrypted_backups" to listOf("Copias de seguridad cifradas", "Encrypted backups", "Backups criptografados", "Sauvegardes chiffrées", "Verschlüsselte Sicherungen", "Backup cifrati", "加密备份", "暗号化バックアップ", "نسخ احتياطية مشفرة")
    )

    internal val requiredKeys = texts.keys

    /**
     * A null tag, or one that normalizes to a code outside this list, gives 1 (English), while a
     * tag normalizing to "de" gives 4.
     */
    private fun index(localeTag: String?): Int = supported.indexOf(NativeLocales.normalize(localeTag)).takeIf { it >= 0 } ?: 1

    /**
     * Falls back to the English slot, then to the key itself, so an unknown key returns the key
     * unchanged.
     */
    fun text(localeTag: String?, key: String): String = texts[key]?.let { list -> list.getOrNull(index(localeTag)) ?: list.getOrNull(1) ?: key } ?: key

    fun complete(localeTag: String): Boolean {
        val index = index(localeTag)
        // A list shorter than `supported` fails the size test, and the "" default turns a missing
        // slot into blank. An unknown locale is judged by its English entries.
        return texts.all { it.value.size == supported.size && !it.value.getOrElse(index) { "" }.isNullOrBlank() }
    }
}
