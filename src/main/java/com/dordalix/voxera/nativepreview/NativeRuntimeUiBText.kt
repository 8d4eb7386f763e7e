/*
 * Translates a fixed set of Spanish status and error messages into one of nine languages, and
 * returns any text it does not recognise unchanged. Every table is a list whose positions follow
 * the order of `supported`, so slot 0 is Spanish and slot 1 is English. `index` turns a locale tag
 * into a slot. `translate` uses that slot for whole-message lookups, for three prefixed messages
 * whose trailing detail is translated separately, and for the session-count message, whose number
 * is carried over. `complete` checks that every table keeps the nine-slot layout; all state is
 * immutable, so calls need no particular order.
 */
package com.dordalix.voxera.nativepreview

/**
 * Stateless singleton. Callers pass the locale tag on every call instead of setting it once, so
 * one instance serves any mix of locales.
 */
object NativeRuntimeUiBText {
    /**
     * The position of each code here is the slot used in every list below. Reordering this list,
     * or adding a language, means changing every translation list and the literal 9 checked in
     * `complete`.
     */
    private val supported = listOf("es", "en", "pt", "fr", "de", "it", "zh", "ja", "ar")

    /**
     * Keys are the exact Spanish source strings, and each value list repeats that key in slot 0,
     * so a Spanish lookup returns the same text. Matching is exact, including accents, punctuation
     * and the trailing period. A Spanish string that differs by one character finds no entry and
     * reaches the prefix checks in `translate`, or comes back untranslated.
     */
    private val exact = mapOf(
        "Consulta tu suscripción con Voxera." to listOf(
            "Consulta tu suscripción con Voxera.",
            "Check your subscription with Voxera.",
            "Consulte sua assinatura com a Voxera.",
            "Consultez votre abonnement avec Voxera.",
            "Prüfe dein Abonnement mit Voxera.",
            "Controlla il tuo abbonamento con Voxera.",
            "查看你的 Voxera 订阅。",
            "Voxera のサブスクリプションを確認します。",
            "تحقق من اشتراكك مع Voxera.",
        ),
        "Suscripción activa, confirmada por Voxera." to listOf(
            "Suscripción activa, confirmada por Voxera.",
            "Active subscription, confirmed by Voxera.",
            "Assinatura ativa, confirmada pela Voxera.",
            "Abonnement actif, confirmé par Voxera.",
            "Aktives Abonnement, von Voxera bestätigt.",
            "Abbonamento attivo, confermato da Voxera.",
            "订阅有效，已由 Voxera 确认。",
            "有効なサブスクリプションです。Voxera により確認済みです。",
            "الاشتراك نشط ومؤكد من Voxera.",
        ),
        "Plan gratuito: sin suscripción activa." to listOf(
            "Plan gratuito: sin suscripción activa.",
            "Free plan: no active subscription.",
            "Plano gratuito: sem assinatura ativa.",
            "Offre gratuite : aucun abonnement actif.",
            "Kostenloser Tarif: kein aktives Abonnement.",
            "Piano gratuito: nessun abbonamento attivo.",
            "免费方案：没有有效订阅。",
            "無料プラン：有効なサブスクリプションはありません。",
            "الخطة المجانية: لا يوجد اشتراك نشط.",
        ),
        "No se encontró una aplicación para abrir Google Play." to listOf(
            "No se encontró una aplicación para abrir Google Play.",
            "No app was found to open Google Play.",
            "Nenhum aplicativo foi encontrado para abrir o Google Play.",
            "Aucune application permettant d'ouvrir Google Play n'a été trouvée.",
            "Es wurde keine App zum Öffnen von Google Play gefunden.",
            "Non è stata trovata un'app per aprire Google Play.",
            "未找到可打开 Google Play 的应用。",
            "Google Play を開くアプリが見つかりませんでした。",
            "لم يتم العثور على تطبيق لفتح Google Play.",
        ),
        "Las nuevas compras dependen de Google Play y de la validación de Voxera." to listOf(
            "Las nuevas compras dependen de Google Play y de la validación de Voxera.",
            "New purchases depend on Google Play and Voxera validation.",
            "Novas compras dependem do Google Play e da validação da Voxera.",
            "Les nouveaux achats dépendent de Google Play et de la validation de Voxera.",
            "Neue Käufe hängen von Google Play und der Validierung durch Voxera ab.",
            "I nuovi acquisti dipendono da Google Play e dalla convalida di Voxera.",
            "新购买项目取决于 Google Play 和 Voxera 验证。",
            "新規購入は Google Play と Voxera の検証に依存します。",
            "تعتمد المشتريات الجديدة على Google Play والتحقق من Voxera.",
        ),
        "No hay compras disponibles en esta instalación. El plan vigente puede consultarse y gestionarse en Google Play." to listOf(
            "No hay compras disponibles en esta instalación. El plan vigente puede consultarse y gestionarse en Google Play.",
            "Purchases are not available in this installation. Your current plan can be viewed and managed in Google Play.",
            "As compras não estão disponíveis nesta instalação. O plano atual pode ser consultado e gerenciado no Google Play.",
            "Les achats ne sont pas disponibles dans cette installation. L'offre actuelle peut être consultée et gérée dans Google Play.",
            "In dieser Installation sind keine Käufe verfügbar. Der aktuelle Tarif kann in Google Play angezeigt und verwaltet werden.",
            "Gli acquisti non sono disponibili in questa installazione. Il piano attuale può essere visualizzato e gestito in Google Play.",
            "此安装版本不提供购买。你可以在 Google Play 中查看和管理当前方案。",
            "このインストールでは購入できません。現在のプランは Google Play で確認・管理できます。",
            "المشتريات غير متاحة في هذا التثبيت. يمكنك عرض الخطة الحالية وإدارتها في Google Play.",
        ),
        "El historial permanece solamente en tu teléfono." to listOf(
            "El historial permanece solamente en tu teléfono.",
            "Call history remains only on your phone.",
            "O histórico permanece apenas no seu telefone.",
            "L'historique reste uniquement sur votre téléphone.",
            "Der Verlauf bleibt ausschließlich auf deinem Telefon.",
            "La cronologia rimane solo sul tuo telefono.",
            "通话记录仅保留在你的手机上。",
            "通話履歴は端末内にのみ保持されます。",
            "يبقى سجل المكالمات على هاتفك فقط.",
        ),
        "Android no concedió el acceso al historial; no se ha leído ningún registro." to listOf(
            "Android no concedió el acceso al historial; no se ha leído ningún registro.",
            "Android did not grant access to call history; no records were read.",
            "O Android não concedeu acesso ao histórico; nenhum registro foi lido.",
            "Android n'a pas accordé l'accès à l'historique ; aucun enregistrement n'a été lu.",
            "Android hat keinen Zugriff auf den Anrufverlauf gewährt; es wurden keine Einträge gelesen.",
            "Android non ha concesso l'accesso alla cronologia; non è stato letto alcun registro.",
            "Android 未授予通话记录访问权限；未读取任何记录。",
            "Android で通話履歴へのアクセスが許可されなかったため、記録は読み取られていません。",
            "لم يمنح Android إذن الوصول إلى سجل المكالمات؛ لم تتم قراءة أي سجلات.",
        ),
        "No hay registros disponibles." to listOf(
            "No hay registros disponibles.",
            "No records are available.",
            "Não há registros disponíveis.",
            "Aucun enregistrement n'est disponible.",
            "Keine Einträge verfügbar.",
            "Nessun registro disponibile.",
            "没有可用记录。",
            "利用可能な記録はありません。",
            "لا توجد سجلات متاحة.",
        ),
        "Se muestran hasta 50 registros locales, sin sincronización." to listOf(
            "Se muestran hasta 50 registros locales, sin sincronización.",
            "Up to 50 local records are shown, with no synchronization.",
            "São exibidos até 50 registros locais, sem sincronização.",
            "Jusqu'à 50 enregistrements locaux sont affichés, sans synchronisation.",
            "Es werden bis zu 50 lokale Einträge ohne Synchronisierung angezeigt.",
            "Vengono mostrati fino a 50 registri locali, senza sincronizzazione.",
            "最多显示 50 条本地记录，不进行同步。",
            "同期せずに最大 50 件のローカル記録を表示します。",
            "يتم عرض ما يصل إلى 50 سجلًا محليًا دون مزامنة.",
        ),
        "Android revocó el permiso de llamadas." to listOf(
            "Android revocó el permiso de llamadas.",
            "Android revoked the call permission.",
            "O Android revogou a permissão de chamadas.",
            "Android a révoqué l'autorisation d'accès aux appels.",
            "Android hat die Anrufberechtigung widerrufen.",
            "Android ha revocato l'autorizzazione per le chiamate.",
            "Android 已撤销通话权限。",
            "Android により通話権限が取り消されました。",
            "ألغى Android إذن المكالمات.",
        ),
        "Android no permitió consultar el historial." to listOf(
            "Android no permitió consultar el historial.",
            "Android did not allow the call history to be queried.",
            "O Android não permitiu consultar o histórico.",
            "Android n'a pas permis de consulter l'historique.",
            "Android hat das Abfragen des Anrufverlaufs nicht erlaubt.",
            "Android non ha consentito di consultare la cronologia.",
            "Android 不允许查询通话记录。",
            "Android で通話履歴を照会できませんでした。",
            "لم يسمح Android بالاستعلام عن سجل المكالمات.",
        ),
        "No hay aplicación de teléfono disponible." to listOf(
            "No hay aplicación de teléfono disponible.",
            "No phone app is available.",
            "Não há aplicativo de telefone disponível.",
            "Aucune application de téléphone n'est disponible.",
            "Keine Telefon-App ist verfügbar.",
            "Nessuna app telefono è disponibile.",
            "没有可用的电话应用。",
            "利用可能な電話アプリがありません。",
            "لا يوجد تطبيق هاتف متاح.",
        ),
        "La bandeja SMS pertenece a Android y permanece local." to listOf(
            "La bandeja SMS pertenece a Android y permanece local.",
            "The SMS inbox belongs to Android and remains local.",
            "A caixa de entrada de SMS pertence ao Android e permanece local.",
            "La boîte de réception SMS appartient à Android et reste locale.",
            "Der SMS-Posteingang gehört zu Android und bleibt lokal.",
            "La casella SMS appartiene ad Android e rimane locale.",
            "短信收件箱由 Android 管理并保留在本地。",
            "SMS 受信箱は Android が管理し、端末内に保持されます。",
            "صندوق رسائل SMS تابع لنظام Android ويبقى محليًا.",
        ),
        "Android no autorizó leer SMS. Puedes compartir un mensaje con Voxera para analizarlo." to listOf(
            "Android no autorizó leer SMS. Puedes compartir un mensaje con Voxera para analizarlo.",
            "Android did not allow SMS reading. You can share a message with Voxera for analysis.",
            "O Android não autorizou a leitura de SMS. Você pode compartilhar uma mensagem com a Voxera para analisá-la.",
            "Android n'a pas autorisé la lecture des SMS. Vous pouvez partager un message avec Voxera pour l'analyser.",
            "Android hat das Lesen von SMS nicht erlaubt. Du kannst eine Nachricht zur Analyse mit Voxera teilen.",
            "Android non ha autorizzato la lettura degli SMS. Puoi condividere un messaggio con Voxera per analizzarlo.",
            "Android 未授权读取短信。你可以将消息分享给 Voxera 进行分析。",
            "Android で SMS の読み取りが許可されませんでした。メッセージを Voxera と共有して分析できます。",
            "لم يسمح Android بقراءة رسائل SMS. يمكنك مشاركة رسالة مع Voxera لتحليلها.",
        ),
        "Consulta local de hasta 60 mensajes. No se envía ningún contenido al servidor." to listOf(
            "Consulta local de hasta 60 mensajes. No se envía ningún contenido al servidor.",
            "Up to 60 messages are queried locally. No content is sent to the server.",
            "Até 60 mensagens são consultadas localmente. Nenhum conteúdo é enviado ao servidor.",
            "Jusqu'à 60 messages sont consultés localement. Aucun contenu n'est envoyé au serveur.",
            "Bis zu 60 Nachrichten werden lokal abgefragt. Es werden keine Inhalte an den Server gesendet.",
            "Fino a 60 messaggi vengono consultati localmente. Nessun contenuto viene inviato al server.",
            "最多在本地查询 60 条消息。不会向服务器发送任何内容。",
            "最大 60 件のメッセージを端末内で照会します。内容はサーバーへ送信されません。",
            "يتم فحص ما يصل إلى 60 رسالة محليًا. لا يتم إرسال أي محتوى إلى الخادم.",
        ),
        "Android revocó o restringió el permiso READ_SMS." to listOf(
            "Android revocó o restringió el permiso READ_SMS.",
            "Android revoked or restricted the READ_SMS permission.",
            "O Android revogou ou restringiu a permissão READ_SMS.",
            "Android a révoqué ou restreint l'autorisation READ_SMS.",
            "Android hat die READ_SMS-Berechtigung widerrufen oder eingeschränkt.",
            "Android ha revocato o limitato l'autorizzazione READ_SMS.",
            "Android 已撤销或限制 READ_SMS 权限。",
            "Android により READ_SMS 権限が取り消されたか制限されました。",
            "ألغى Android إذن READ_SMS أو قيّده.",
        ),
        "Android no permitió consultar los mensajes." to listOf(
            "Android no permitió consultar los mensajes.",
            "Android did not allow the messages to be queried.",
            "O Android não permitiu consultar as mensagens.",
            "Android n'a pas permis de consulter les messages.",
            "Android hat das Abfragen der Nachrichten nicht erlaubt.",
            "Android non ha consentito di consultare i messaggi.",
            "Android 不允许查询消息。",
            "Android でメッセージを照会できませんでした。",
            "لم يسمح Android بالاستعلام عن الرسائل.",
        ),
        "No hay una aplicación SMS para responder." to listOf(
            "No hay una aplicación SMS para responder.",
            "No SMS app is available for replying.",
            "Não há aplicativo de SMS disponível para responder.",
            "Aucune application SMS n'est disponible pour répondre.",
            "Keine SMS-App zum Antworten verfügbar.",
            "Nessuna app SMS disponibile per rispondere.",
            "没有可用于回复的短信应用。",
            "返信に使用できる SMS アプリがありません。",
            "لا يوجد تطبيق SMS متاح للرد.",
        ),
        "Aegis V3 listo para establecer una sesión." to listOf(
            "Aegis V3 listo para establecer una sesión.",
            "Aegis V3 is ready to establish a session.",
            "O Aegis V3 está pronto para estabelecer uma sessão.",
            "Aegis V3 est prêt à établir une session.",
            "Aegis V3 ist bereit, eine Sitzung aufzubauen.",
            "Aegis V3 è pronto a stabilire una sessione.",
            "Aegis V3 已准备好建立会话。",
            "Aegis V3 はセッションを確立する準備ができています。",
            "Aegis V3 جاهز لإنشاء جلسة.",
        ),
        "Adjunto verificado y guardado." to listOf(
            "Adjunto verificado y guardado.",
            "Attachment verified and saved.",
            "Anexo verificado e salvo.",
            "Pièce jointe vérifiée et enregistrée.",
            "Anhang überprüft und gespeichert.",
            "Allegato verificato e salvato.",
            "附件已验证并保存。",
            "添付ファイルを検証して保存しました。",
            "تم التحقق من المرفق وحفظه.",
        ),
        "Adjunto cifrado preparado. Confirma el envío a todos los dispositivos." to listOf(
            "Adjunto cifrado preparado. Confirma el envío a todos los dispositivos.",
            "Encrypted attachment prepared. Confirm sending to all devices.",
            "Anexo criptografado preparado. Confirme o envio para todos os dispositivos.",
            "Pièce jointe chiffrée prête. Confirmez l'envoi à tous les appareils.",
            "Verschlüsselter Anhang vorbereitet. Bestätige das Senden an alle Geräte.",
            "Allegato cifrato pronto. Conferma l'invio a tutti i dispositivi.",
            "加密附件已准备好。请确认发送到所有设备。",
            "暗号化された添付ファイルの準備ができました。すべての端末への送信を確認してください。",
            "تم تجهيز المرفق المشفر. أكد الإرسال إلى جميع الأجهزة.",
        ),
        "Dispositivo pendiente de vinculación segura." to listOf(
            "Dispositivo pendiente de vinculación segura.",
            "Device pending secure linking.",
            "Dispositivo aguardando vinculação segura.",
            "Appareil en attente de liaison sécurisée.",
            "Gerät wartet auf sichere Verknüpfung.",
            "Dispositivo in attesa di collegamento sicuro.",
            "设备正在等待安全关联。",
            "端末は安全なリンクを待機しています。",
            "الجهاز بانتظار الربط الآمن.",
        ),
        "Sesión no renovada. Envío bloqueado." to listOf(
            "Sesión no renovada. Envío bloqueado.",
            "Session not renewed. Sending blocked.",
            "Sessão não renovada. Envio bloqueado.",
            "Session non renouvelée. Envoi bloqué.",
            "Sitzung nicht erneuert. Senden blockiert.",
            "Sessione non rinnovata. Invio bloccato.",
            "会话未续期。发送已阻止。",
            "セッションを更新できませんでした。送信はブロックされています。",
            "لم يتم تجديد الجلسة. تم حظر الإرسال.",
        ),
        "Canal cifrado Aegis V3 activo." to listOf(
            "Canal cifrado Aegis V3 activo.",
            "Aegis V3 encrypted channel active.",
            "Canal criptografado Aegis V3 ativo.",
            "Canal chiffré Aegis V3 actif.",
            "Verschlüsselter Aegis-V3-Kanal aktiv.",
            "Canale cifrato Aegis V3 attivo.",
            "Aegis V3 加密通道已启用。",
            "Aegis V3 暗号化チャネルは有効です。",
            "قناة Aegis V3 المشفرة نشطة.",
        ),
        "Autenticando dispositivos." to listOf(
            "Autenticando dispositivos.",
            "Authenticating devices.",
            "Autenticando dispositivos.",
            "Authentification des appareils.",
            "Geräte werden authentifiziert.",
            "Autenticazione dei dispositivi.",
            "正在验证设备。",
            "端末を認証しています。",
            "جارٍ مصادقة الأجهزة.",
        ),
        "Destinatario no disponible o no registrado." to listOf(
            "Destinatario no disponible o no registrado.",
            "Recipient unavailable or not registered.",
            "Destinatário indisponível ou não registrado.",
            "Destinataire indisponible ou non enregistré.",
            "Empfänger nicht verfügbar oder nicht registriert.",
            "Destinatario non disponibile o non registrato.",
            "收件人不可用或尚未注册。",
            "受信者が利用できないか、登録されていません。",
            "المستلم غير متاح أو غير مسجل.",
        ),
        "Mensaje no válido: revisa el texto o la reacción." to listOf(
            "Mensaje no válido: revisa el texto o la reacción.",
            "Invalid message: check the text or reaction.",
            "Mensagem inválida: verifique o texto ou a reação.",
            "Message invalide : vérifiez le texte ou la réaction.",
            "Ungültige Nachricht: Prüfe Text oder Reaktion.",
            "Messaggio non valido: controlla il testo o la reazione.",
            "消息无效：请检查文本或回应。",
            "無効なメッセージです。テキストまたはリアクションを確認してください。",
            "رسالة غير صالحة: تحقق من النص أو التفاعل.",
        ),
    )

    /**
     * Each prefix keeps its language's own separator: a space before the colon in French, a
     * full-width colon with no space in Chinese. Concatenating the detail directly therefore gives
     * correct spacing, and editing an entry must preserve its trailing separator.
     */
    private val noSavePrefix = listOf("No se guardó el adjunto: ", "Attachment was not saved: ", "O anexo não foi salvo: ", "La pièce jointe n'a pas été enregistrée : ", "Anhang wurde nicht gespeichert: ", "L'allegato non è stato salvato: ", "附件未保存：", "添付ファイルを保存できませんでした: ", "لم يتم حفظ المرفق: ")
    /**
     * Built the same way as `noSavePrefix`. `translate` reaches this list only when the input
     * starts with the Spanish entry in slot 0.
     */
    private val rejectedAttachmentPrefix = listOf("Adjunto rechazado: ", "Attachment rejected: ", "Anexo rejeitado: ", "Pièce jointe rejetée : ", "Anhang abgelehnt: ", "Allegato rifiutato: ", "附件被拒绝：", "添付ファイルが拒否されました: ", "تم رفض المرفق: ")
    /**
     * The literal `%s` is swapped for the captured digits by plain text replacement in
     * `translate`, not by `String.format`. Each entry must keep exactly that token, because any
     * other placeholder would appear verbatim in the output.
     */
    private val confirmingFormat = listOf(
        "Confirmando sesiones con %s dispositivo(s).",
        "Confirming sessions with %s device(s).",
        "Confirmando sessões com %s dispositivo(s).",
        "Confirmation des sessions avec %s appareil(s).",
        "Sitzungen mit %s Gerät(en) werden bestätigt.",
        "Conferma delle sessioni con %s dispositivo/i.",
        "正在确认与 %s 台设备的会话。",
        "%s 台の端末とのセッションを確認しています。",
        "جارٍ تأكيد الجلسات مع %s جهاز.",
    )
    /**
     * This list and the two below hold the only detail phrases that `translatedDetail` knows. Slot
     * 0 of each is the Spanish text that must match the message tail exactly, so "verificación
     * fallida" becomes "verification failed" in slot 1.
     */
    private val failedVerification = listOf("verificación fallida", "verification failed", "verificação falhou", "échec de la vérification", "Überprüfung fehlgeschlagen", "verifica non riuscita", "验证失败", "検証に失敗しました", "فشل التحقق")
    /**
     * Chosen for the tail "no disponible". That Spanish phrase also appears in the exact-map key
     * "Destinatario no disponible o no registrado.", but that whole message is resolved by the
     * exact map first and never reaches this list.
     */
    private val unavailable = listOf("no disponible", "not available", "não disponível", "indisponible", "nicht verfügbar", "non disponibile", "不可用", "利用できません", "غير متاح")
    /**
     * Chosen for the tail "verificación no completada". The Spanish source phrase differs from the
     * English wording, so it has to be matched through this table rather than by a literal key.
     */
    private val incompleteVerification = listOf("verificación no completada", "verification incomplete", "verificação não concluída", "vérification incomplète", "Überprüfung nicht abgeschlossen", "verifica non completata", "验证未完成", "検証が完了していません", "لم يكتمل التحقق")

    // Unsupported locales fall back to English (index 1).
    private fun index(localeTag: String?): Int =
        supported.indexOf(NativeLocales.normalize(localeTag)).takeIf { it >= 0 } ?: 1

    /**
     * Tries four strategies in a fixed order and returns on the first hit. The order is:
     * whole-message lookup, the two attachment prefixes, the session-count pattern, then the
     * "Aegis V3: " prefix. The exact map is checked first, so a string that is itself a key is
     * never split as a prefixed message. The prefixes tested here are the Spanish source texts in
     * every case, whatever locale is requested.
     */
    fun translate(localeTag: String?, value: String): String {
        // `index` only ever yields 0 through 8. An unknown or null tag gives 1, so the result is
        // English unless `NativeLocales.normalize` maps the tag onto one of the supported codes.
        val i = index(localeTag)
        // `getOrElse` falls back to the English entry if a list were shorter than the slot. Every
        // list in `exact` has nine entries, so the slot from `index` is normally found. Example:
        // the key "No hay registros disponibles." with slot 1 returns "No records are available."
        exact[value]?.let { values -> return values.getOrElse(i) { values[1] } }
        // The prefix test uses the Spanish slot-0 text, so only the Spanish form of this message
        // is recognised. An already-translated English message falls through and is returned as
        // given.
        if (value.startsWith("No se guardó el adjunto: ")) {
            // What remains after the prefix is treated as a single detail phrase. An empty
            // remainder matches no phrase in `translatedDetail` and stays empty, so the result is
            // just the translated prefix.
            val detailEs = value.removePrefix("No se guardó el adjunto: ")
            // Example with slot 1: "No se guardó el adjunto: verificación fallida" becomes
            // "Attachment was not saved: verification failed". With an unknown tail such as "disco
            // lleno", the English prefix is joined to the untranslated Spanish tail.
            return noSavePrefix[i] + translatedDetail(i, detailEs)
        }
        // Handled the same way as the not-saved case. Only the prefix list differs, and the same
        // three detail phrases apply.
        if (value.startsWith("Adjunto rechazado: ")) {
            // The tail is passed on verbatim, so extra spaces or different capitalisation prevent
            // a detail match.
            val detailEs = value.removePrefix("Adjunto rechazado: ")
            // Example with slot 3: "Adjunto rechazado: no disponible" becomes "Pièce jointe
            // rejetée : indisponible".
            return rejectedAttachmentPrefix[i] + translatedDetail(i, detailEs)
        }
        // The prefix alone is not enough. The rest must also match the count pattern below,
        // otherwise control continues to the "Aegis V3: " check and the input is finally returned
        // unchanged.
        if (value.startsWith("Confirmando sesiones con ")) {
            // The regex must match the whole remainder, with anchors and `matchEntire` both
            // enforcing this. It accepts one or more ASCII digits, whitespace, then the literal
            // "dispositivo(s)." with its escaped brackets and dot. The digits stay a string, so a
            // very long number cannot overflow. A word such as "tres" makes count null.
            val count = Regex("^([0-9]+)\\s+dispositivo\\(s\\)\\.$").matchEntire(value.removePrefix("Confirmando sesiones con "))?.groupValues?.getOrNull(1)
            // Example with slot 1: "Confirmando sesiones con 3 dispositivo(s)." captures "3" and
            // returns "Confirming sessions with 3 device(s)." The replacement puts the number
            // wherever each language's `%s` sits, so Japanese and Chinese place it before the
            // counter word.
            if (count != null) return confirmingFormat[i].replace("%s", count)
        }
        // The "Aegis V3: " label is kept literally in every language, and only the tail after it
        // passes through `translatedDetail`. For example, "Aegis V3: verificación no completada"
        // with slot 6 gives "Aegis V3: 验证未完成".
        if (value.startsWith("Aegis V3: ")) {
            return "Aegis V3: " + translatedDetail(i, value.removePrefix("Aegis V3: "))
        }
        // Reached for any text that none of the rules recognise, including messages already in
        // another language. The caller therefore always gets a displayable string, never null and
        // never an exception.
        return value
    }

    /**
     * Maps a Spanish detail phrase to slot `i` of one of the three detail lists. Anything else,
     * including an empty string, is returned unchanged, so unknown details stay in Spanish inside
     * a translated sentence.
     */
    private fun translatedDetail(i: Int, detailEs: String): String = when (detailEs) {
        "verificación fallida" -> failedVerification[i]
        "verificación no completada" -> incompleteVerification[i]
        "no disponible" -> unavailable[i]
        else -> detailEs
    }

    /**
     * Reports whether the tables can serve the given locale. Unsupported tags map to English
     * through `index`, so they report the completeness of English, not of the requested language.
     */
    fun complete(localeTag: String): Boolean {
        // `complete` uses the same locale-to-slot mapping as `translate`, so both functions agree
        // on which column is checked.
        val i = index(localeTag)
        // `values.size == 9` is evaluated before `values[i]`, and `&&` short-circuits. A list of
        // the wrong length therefore yields false rather than throwing, and `i` is always below 9.
        // Blank entries are rejected only for the requested slot of the exact map. The prefix,
        // format and detail lists are checked only for their length, not for blank entries.
        return exact.values.all { values -> values.size == 9 && values[i].isNotBlank() } &&
            noSavePrefix.size == 9 && rejectedAttachmentPrefix.size == 9 &&
            confirmingFormat.size == 9 && failedVerification.size == 9 &&
            unavailable.size == 9 && incompleteVerification.size == 9
    }
}
