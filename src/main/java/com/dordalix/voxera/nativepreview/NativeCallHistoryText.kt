/*
 * Holds the call-history screen's strings, each key mapped to one translation per supported
 * language, with list positions following the order of the supported codes. A locale tag is turned
 * into a list position once, in index, and every lookup goes through text. format, callType and
 * status all build on text, and complete checks one locale's coverage. Wherever a language or
 * entry is missing, lookups settle on English, at position 1, and then on the key itself.
 */
package com.dordalix.voxera.nativepreview

object NativeCallHistoryText {
    /**
     * The order here fixes the position of each language in every list below, so adding or moving
     * a code means reordering all the lists in the same way. "en" must stay at position 1 because
     * the fallbacks in index and text point there.
     */
    private val supported = listOf("es", "en", "pt", "fr", "de", "it", "zh", "ja", "ar")
    /**
     * Each list is meant to hold exactly nine entries, in the order of supported. The Spanish
     * entry at position 0 is also the text that status matches against.
     */
    private val texts: Map<String, List<String>> = mapOf(
        "status_local" to listOf("El historial permanece solamente en tu teléfono.", "Call history remains only on your phone.", "O histórico permanece somente no seu telefone.", "L'historique reste uniquement sur votre téléphone.", "Der Anrufverlauf bleibt ausschließlich auf deinem Telefon.", "La cronologia rimane soltanto sul tuo telefono.", "通话记录仅保留在你的手机上。", "通話履歴は端末内にのみ保持されます。", "يبقى سجل المكالمات على هاتفك فقط."),
        "title" to listOf("Historial de llamadas", "Call history", "Histórico de chamadas", "Historique des appels", "Anrufverlauf", "Cronologia chiamate", "通话记录", "通話履歴", "سجل المكالمات"),
        "intro" to listOf("Los registros solo se consultan tras tu autorización y nunca se envían al servidor.", "Records are read only after your authorization and are never sent to the server.", "Os registros só são consultados após sua autorização e nunca são enviados ao servidor.", "Les enregistrements ne sont consultés qu'après votre autorisation et ne sont jamais envoyés au serveur.", "Einträge werden erst nach deiner Genehmigung gelesen und niemals an den Server gesendet.", "I registri vengono consultati solo dopo la tua autorizzazione e non vengono mai inviati al server.", "只有在你授权后才会读取记录，并且绝不会发送到服务器。", "記録は許可後にのみ読み取られ、サーバーには送信されません。", "لا تتم قراءة السجلات إلا بعد موافقتك ولا يتم إرسالها إلى الخادم."),
        "authorize" to listOf("Autorizar historial en Android", "Authorize call history in Android", "Autorizar histórico no Android", "Autoriser l'historique dans Android", "Anrufverlauf in Android erlauben", "Autorizza cronologia in Android", "在 Android 中授权通话记录", "Androidで通話履歴を許可", "السماح بسجل المكالمات في Android"),
        "refresh" to listOf("Actualizar historial", "Refresh history", "Atualizar histórico", "Actualiser l'historique", "Verlauf aktualisieren", "Aggiorna cronologia", "刷新记录", "履歴を更新", "تحديث السجل"),
        "permission_note" to listOf("Según la versión de Android, esta autorización puede requerir que Voxera sea la aplicación telefónica predeterminada.", "Depending on the Android version, this permission may require Voxera to be the default phone app.", "Dependendo da versão do Android, esta permissão pode exigir que o Voxera seja o aplicativo de telefone padrão.", "Selon la version d'Android, cette autorisation peut nécessiter que Voxera soit l'application téléphonique par défaut.", "Je nach Android-Version kann diese Berechtigung erfordern, dass Voxera die Standard-Telefon-App ist.", "A seconda della versione di Android, questa autorizzazione può richiedere che Voxera sia l'app telefono predefinita.", "根据 Android 版本，此权限可能要求 Voxera 成为默认电话应用。", "Androidのバージョンによっては、Voxeraを既定の電話アプリに設定する必要があります。", "بحسب إصدار Android، قد يتطلب هذا الإذن أن يكون Voxera تطبيق الهاتف الافتراضي."),
        "empty" to listOf("No hay registros disponibles.", "No call records are available.", "Não há registros disponíveis.", "Aucun enregistrement n'est disponible.", "Keine Anrufeinträge verfügbar.", "Non sono disponibili registri.", "没有可用的通话记录。", "利用可能な通話記録はありません。", "لا توجد سجلات مكالمات متاحة."),
        "loaded" to listOf("Se muestran hasta 50 registros locales, sin sincronización.", "Up to 50 local records are shown, with no synchronization.", "São exibidos até 50 registros locais, sem sincronização.", "Jusqu'à 50 enregistrements locaux sont affichés, sans synchronisation.", "Bis zu 50 lokale Einträge werden ohne Synchronisierung angezeigt.", "Vengono mostrati fino a 50 registri locali, senza sincronizzazione.", "最多显示 50 条本地记录，不进行同步。", "同期せず、最大50件のローカル記録を表示します。", "يتم عرض ما يصل إلى 50 سجلًا محليًا بدون مزامنة."),
        "permission_denied" to listOf("Android no concedió el acceso al historial; no se ha leído ningún registro.", "Android did not grant call-history access; no records were read.", "O Android não concedeu acesso ao histórico; nenhum registro foi lido.", "Android n'a pas accordé l'accès à l'historique ; aucun enregistrement n'a été lu.", "Android hat keinen Zugriff auf den Anrufverlauf gewährt; es wurden keine Einträge gelesen.", "Android non ha concesso l'accesso alla cronologia; nessun registro è stato letto.", "Android 未授予通话记录访问权限；未读取任何记录。", "Androidが通話履歴へのアクセスを許可しなかったため、記録は読み取られていません。", "لم يمنح Android إذن الوصول إلى سجل المكالمات؛ لم تتم قراءة أي سجلات."),
        "query_failed" to listOf("Android no permitió consultar el historial.", "Android did not allow the call history to be queried.", "O Android não permitiu consultar o histórico.", "Android n'a pas permis de consulter l'historique.", "Android hat das Abfragen des Anrufverlaufs nicht erlaubt.", "Android non ha consentito di consultare la cronologia.", "Android 不允许查询通话记录。", "Androidが通話履歴の取得を許可しませんでした。", "لم يسمح Android بالاستعلام عن سجل المكالمات."),
        "no_phone_app" to listOf("No hay aplicación de teléfono disponible.", "No phone app is available.", "Não há aplicativo de telefone disponível.", "Aucune application téléphonique n'est disponible.", "Keine Telefon-App ist verfügbar.", "Non è disponibile alcuna app telefono.", "没有可用的电话应用。", "利用可能な電話アプリがありません。", "لا يتوفر تطبيق هاتف."),
        "private_number" to listOf("Número privado", "Private number", "Número privado", "Numéro privé", "Private Nummer", "Numero privato", "私人号码", "非通知番号", "رقم خاص"),
        "duration" to listOf("Duración: {seconds} s", "Duration: {seconds} s", "Duração: {seconds} s", "Durée : {seconds} s", "Dauer: {seconds} s", "Durata: {seconds} s", "时长：{seconds} 秒", "通話時間：{seconds} 秒", "المدة: {seconds} ث"),
        "permission_revoked" to listOf("Android revocó el permiso de llamadas.", "Android revoked the call-log permission.", "O Android revogou a permissão de chamadas.", "Android a révoqué l'autorisation du journal d'appels.", "Android hat die Anrufprotokoll-Berechtigung widerrufen.", "Android ha revocato l'autorizzazione al registro chiamate.", "Android 已撤销通话记录权限。", "Androidが通話履歴の権限を取り消しました。", "ألغى Android إذن سجل المكالمات."),
        "dial" to listOf("Llamar con Android", "Call with Android", "Ligar com Android", "Appeler avec Android", "Mit Android anrufen", "Chiama con Android", "使用 Android 拨打", "Androidで発信", "الاتصال باستخدام Android"),
        "incoming" to listOf("Entrante", "Incoming", "Recebida", "Entrant", "Eingehend", "In entrata", "来电", "着信", "واردة"),
        "outgoing" to listOf("Saliente", "Outgoing", "Realizada", "Sortant", "Ausgehend", "In uscita", "去电", "発信", "صادرة"),
        "missed" to listOf("Perdida", "Missed", "Perdida", "Manqué", "Verpasst", "Persa", "未接", "不在着信", "فائتة"),
        "rejected" to listOf("Rechazada", "Rejected", "Rejeitada", "Rejeté", "Abgelehnt", "Rifiutata", "已拒接", "拒否", "مرفوضة"),
        "blocked" to listOf("Bloqueada", "Blocked", "Bloqueada", "Bloqué", "Blockiert", "Bloccata", "已拦截", "ブロック済み", "محظورة"),
        "voicemail" to listOf("Buzón de voz", "Voicemail", "Correio de voz", "Messagerie vocale", "Mailbox", "Segreteria telefonica", "语音信箱", "ボイスメール", "بريد صوتي"),
        "call" to listOf("Llamada", "Call", "Chamada", "Appel", "Anruf", "Chiamata", "通话", "通話", "مكالمة")
    )
    /**
     * Offered as a set view of the map's keys, giving internal callers the full key list without
     * access to the translations.
     */
    internal val requiredKeys: Set<String> = texts.keys

    // Unsupported locales fall back to English.
    private fun index(localeTag: String?): Int = NativeLocales.normalize(localeTag).let { supported.indexOf(it).takeIf { i -> i >= 0 } ?: 1 }

    /**
     * Resolves a key for a locale. For example, text("fr", "title") finds position 3 and returns
     * "Historique des appels".
     */
    fun text(localeTag: String?, key: String): String {
        // An unknown key is returned as it is, so a misspelled key shows up on screen instead of
        // failing.
        val values = texts[key] ?: return key
        // Guards against a list shorter than expected: a missing entry falls back to the English
        // one, and if that is missing too, to the key.
        return values.getOrElse(index(localeTag)) { values.getOrElse(1) { key } }
    }

    /**
     * Fills named placeholders written in braces. For example, format("en", "duration", "seconds"
     * to "42") gives "Duration: 42 s".
     */
    fun format(localeTag: String?, key: String, vararg args: Pair<String, String>): String {
        // Starts from the localized text, so a key that is not found still gets its placeholders
        // replaced in the key string itself.
        var result = text(localeTag, key)
        // Replacements are plain, literal and applied in argument order. Any placeholder without a
        // matching argument stays in the output as written.
        args.forEach { (name, value) -> result = result.replace("{$name}", value) }
        return result
    }

    /**
     * Turns a numeric call kind into a localized label. Only 1 to 6 have their own labels.
     */
    fun callType(localeTag: String?, kind: Int): String = when (kind) {
        // Kinds 1 and 2 are the incoming and outgoing directions.
        1 -> text(localeTag, "incoming")
        2 -> text(localeTag, "outgoing")
        3 -> text(localeTag, "missed")
        // Kind 4 maps to voicemail and kind 5 to rejected, so the labels do not follow the order
        // in which the keys are declared.
        4 -> text(localeTag, "voicemail")
        5 -> text(localeTag, "rejected")
        // Kind 6 is the last specific label. Any other value, such as 0 or 7, falls through to the
        // generic "call" label.
        6 -> text(localeTag, "blocked")
        else -> text(localeTag, "call")
    }

    // Translates the Spanish status messages into the requested locale.
    fun status(localeTag: String?, value: String): String = when (value) {
        "El historial permanece solamente en tu teléfono." -> text(localeTag, "status_local")
        "Se muestran hasta 50 registros locales, sin sincronización." -> text(localeTag, "loaded")
        "Android no concedió el acceso al historial; no se ha leído ningún registro." -> text(localeTag, "permission_denied")
        "Android revocó el permiso de llamadas." -> text(localeTag, "permission_revoked")
        "Android no permitió consultar el historial." -> text(localeTag, "query_failed")
        "No hay registros disponibles." -> text(localeTag, "empty")
        "No hay aplicación de teléfono disponible." -> text(localeTag, "no_phone_app")
        else -> value
    }

    /**
     * Reports whether the given locale has a usable string for every key. An unsupported tag
     * resolves to English, so its result really describes English coverage.
     */
    fun complete(localeTag: String): Boolean {
        // The position is worked out once and then reused for every list.
        val i = index(localeTag)
        // The size check runs first, and && stops at the first failure, so it[i] is only read from
        // a list known to hold all nine entries. A blank or whitespace-only translation makes the
        // locale count as incomplete.
        return texts.values.all { it.size == supported.size && it[i].isNotBlank() }
    }
}
