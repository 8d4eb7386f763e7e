/*
 * Supplies localized notification strings (channel names, descriptions, titles, bodies and action
 * labels) for a given locale tag. Each row in the text table is positional: its entry at position
 * i belongs to the language code at position i of the supported list. A tag is turned into a
 * column index, and that index picks the entry in the row for the requested key. A companion check
 * tells whether a locale's column is filled in for every key, and the key set is exposed for
 * outside checks.
 */
package com.dordalix.voxera.nativepreview

internal object NativeBackgroundNotificationText {
    /**
     * Order matters: this list defines the column order of every row in texts, so a new language
     * must be appended here and to each row at the same position.
     */
    private val supported = listOf("es", "en", "pt", "fr", "de", "it", "zh", "ja", "ar")
    /**
     * Nine entries per row, matching the supported list; English sits at position 1 and serves as
     * the fallback column.
     */
    private val texts = mapOf(
        "channel_chat" to listOf("Voxera Chat", "Voxera Chat", "Voxera Chat", "Voxera Chat", "Voxera Chat", "Voxera Chat", "Voxera 聊天", "Voxera チャット", "دردشة Voxera"),
        "channel_family" to listOf("Voxera Family", "Voxera Family", "Voxera Family", "Voxera Family", "Voxera Family", "Voxera Family", "Voxera 家庭", "Voxera ファミリー", "عائلة Voxera"),
        "channel_chat_description" to listOf("Avisos genéricos, sin contenido del mensaje", "Generic alerts without message content", "Avisos genéricos, sem conteúdo da mensagem", "Alertes génériques sans contenu du message", "Allgemeine Hinweise ohne Nachrichteninhalt", "Avvisi generici senza contenuto del messaggio", "不含消息内容的通用提醒", "メッセージ内容を含まない一般通知", "تنبيهات عامة بدون محتوى الرسالة"),
        "channel_family_description" to listOf("Alertas de emergencia de tu grupo familiar", "Emergency alerts from your family group", "Alertas de emergência do seu grupo familiar", "Alertes d'urgence de votre groupe familial", "Notfallwarnungen deiner Familiengruppe", "Avvisi di emergenza del tuo gruppo familiare", "家庭群组的紧急警报", "ファミリーグループの緊急アラート", "تنبيهات الطوارئ من مجموعتك العائلية"),
        "title_chat" to listOf("Mensaje nuevo en Voxera", "New message in Voxera", "Nova mensagem no Voxera", "Nouveau message dans Voxera", "Neue Nachricht in Voxera", "Nuovo messaggio in Voxera", "Voxera 中有新消息", "Voxera に新しいメッセージ", "رسالة جديدة في Voxera"),
        "title_sos" to listOf("SOS Voxera Family", "SOS Voxera Family", "SOS Voxera Family", "SOS Voxera Family", "SOS Voxera Family", "SOS Voxera Family", "SOS Voxera Family", "SOS Voxera Family", "SOS Voxera Family"),
        "title_family_alert" to listOf("Alerta familiar", "Family alert", "Alerta familiar", "Alerte familiale", "Familienwarnung", "Avviso familiare", "家庭警报", "ファミリーアラート", "تنبيه عائلي"),
        "title_family_hangup" to listOf("Protección de llamadas Family", "Family call protection", "Proteção de chamadas Family", "Protection des appels Family", "Family-Anrufschutz", "Protezione chiamate Family", "家庭通话保护", "Family 通話保護", "حماية المكالمات العائلية"),
        "body_chat" to listOf("Abre Voxera para consultar mensajes cifrados.", "Open Voxera to view encrypted messages.", "Abra o Voxera para consultar mensagens criptografadas.", "Ouvrez Voxera pour consulter les messages chiffrés.", "Öffne Voxera, um verschlüsselte Nachrichten anzuzeigen.", "Apri Voxera per consultare i messaggi cifrati.", "打开 Voxera 查看加密消息。", "暗号化されたメッセージを確認するには Voxera を開いてください。", "افتح Voxera لعرض الرسائل المشفرة."),
        "body_sos" to listOf("Un integrante de tu grupo necesita ayuda.", "A member of your group needs help.", "Um integrante do seu grupo precisa de ajuda.", "Un membre de votre groupe a besoin d'aide.", "Ein Mitglied deiner Gruppe benötigt Hilfe.", "Un membro del tuo gruppo ha bisogno di aiuto.", "你的群组中有成员需要帮助。", "グループのメンバーが助けを必要としています。", "أحد أفراد مجموعتك يحتاج إلى المساعدة."),
        "body_family_alert" to listOf("Consulta una nueva alerta de protección familiar.", "View a new family protection alert.", "Consulte um novo alerta de proteção familiar.", "Consultez une nouvelle alerte de protection familiale.", "Sieh dir eine neue Familienschutzwarnung an.", "Consulta un nuovo avviso di protezione familiare.", "查看新的家庭保护警报。", "新しいファミリー保護アラートを確認してください。", "اعرض تنبيهًا جديدًا لحماية العائلة."),
        "body_family_hangup" to listOf("Abre Voxera para revisar el estado de la solicitud. No se ha confirmado el fin de la llamada.", "Open Voxera to check the request. Call termination is not yet confirmed.", "Abra o Voxera para verificar a solicitação. O fim da chamada ainda não foi confirmado.", "Ouvrez Voxera pour vérifier la demande. La fin de l'appel n'est pas confirmée.", "Öffne Voxera und prüfe die Anfrage. Das Anrufende ist noch nicht bestätigt.", "Apri Voxera per controllare la richiesta. La fine della chiamata non è confermata.", "打开 Voxera 查看请求状态。通话结束尚未确认。", "Voxera で要求を確認してください。通話の終了はまだ確認されていません。", "افتح Voxera للتحقق من الطلب. لم يتم تأكيد إنهاء المكالمة بعد."),
        "action_reply" to listOf("Responder", "Reply", "Responder", "Répondre", "Antworten", "Rispondi", "回复", "返信", "رد"),
        "action_open" to listOf("Abrir", "Open", "Abrir", "Ouvrir", "Öffnen", "Apri", "打开", "開く", "فتح"),
        "action_close" to listOf("Cerrar", "Close", "Fechar", "Fermer", "Schließen", "Chiudi", "关闭", "閉じる", "إغلاق")
    )

    // Unsupported locales fall back to English (index 1).
    private fun index(localeTag: String?): Int = NativeLocales.normalize(localeTag).let { locale ->
        supported.indexOf(locale).takeIf { it >= 0 } ?: 1
    }

    /**
     * Example: if NativeLocales.normalize returns "ja" for the tag, index is 7 and text(tag,
     * "action_open") returns "開く"; an unknown language yields the English "Open".
     */
    fun text(localeTag: String?, key: String): String {
        // An unknown key is returned unchanged as its own text, so a missing entry shows the raw
        // key instead of throwing.
        val row = texts[key] ?: return key
        // getOrElse covers a row shorter than the computed index by falling back to the English
        // column.
        return row.getOrElse(index(localeTag)) { row[1] }
    }

    /**
     * Unsupported tags map to the English column, so for them this reports whether English is
     * complete.
     */
    fun complete(localeTag: String): Boolean {
        val index = index(localeTag)
        // True only if every row has exactly one entry per supported language and this locale's
        // entry is not blank; an empty table gives true.
        return texts.values.all { it.size == supported.size && it[index].isNotBlank() }
    }

    /**
     * Exposes the keys of the text table, so it always matches the set of keys that text can
     * translate.
     */
    internal val requiredKeys: Set<String>
        get() = texts.keys
}
