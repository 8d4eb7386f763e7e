/*
 * Looks up localized user-facing strings for the family alerts screen by message key and locale
 * tag, picking a column from a fixed per-key row of translations. The private index helper turns a
 * locale tag into a column position, and text, format, status and who all resolve through it.
 * format fills named placeholders after lookup. status and who translate values that arrive
 * already in Spanish into the requested locale. complete reports whether every row has a full,
 * non-blank entry for a given locale.
 */
package com.dordalix.voxera.nativepreview

object NativeFamilyAlertsText {
  /**
   * The position of each tag here is the column used in every row of texts, so rows must list
   * translations in this same order; position 1, "en", is the fallback column used elsewhere.
   */
  private val supported = listOf("es", "en", "pt", "fr", "de", "it", "zh", "ja", "ar")
  /**
   * Each row holds one translation per supported language, in the order of the supported list.
   * Placeholders such as {member}, {kind}, {tail} and {id} are left in the text for format to
   * fill.
   */
  private val texts: Map<String, List<String>> = mapOf(
    "push_failed" to listOf("No fue posible registrar las notificaciones. Inténtalo de nuevo.", "Could not register notifications. Try again.", "Não foi possível registrar notificações. Tente novamente.", "Impossible d’enregistrer les notifications. Réessayez.", "Benachrichtigungen konnten nicht registriert werden. Bitte erneut versuchen.", "Impossibile registrare le notifiche. Riprova.", "无法注册通知，请重试。", "通知を登録できませんでした。もう一度お試しください。", "تعذر تسجيل الإشعارات. حاول مرة أخرى."),
    "hangup_action" to listOf("Solicitar finalizar llamada", "Request call end", "Solicitar encerramento da chamada", "Demander la fin de l’appel", "Anrufende anfordern", "Richiedi fine chiamata", "请求结束通话", "通話終了をリクエスト", "طلب إنهاء المكالمة"),
    "hangup_sending" to listOf("Solicitando…", "Requesting…", "Solicitando…", "Demande en cours…", "Anfrage läuft…", "Richiesta in corso…", "正在请求…", "リクエスト中…", "جارٍ الطلب…"),
    "hangup_confirm_title" to listOf("Confirmar solicitud", "Confirm request", "Confirmar solicitação", "Confirmer la demande", "Anfrage bestätigen", "Conferma richiesta", "确认请求", "リクエストの確認", "تأكيد الطلب"),
    "hangup_confirm_body" to listOf("¿Solicitar al dispositivo autorizado finalizar la llamada de {member}? No se garantiza que termine.", "Ask the authorized device to end the call for {member}? Ending the call is not guaranteed.", "Solicitar ao dispositivo autorizado que encerre a chamada de {member}? O encerramento não é garantido.", "Demander à l’appareil autorisé de terminer l’appel de {member} ? La fin de l’appel n’est pas garantie.", "Das autorisierte Gerät auffordern, den Anruf von {member} zu beenden? Das Ende ist nicht garantiert.", "Chiedere al dispositivo autorizzato di terminare la chiamata di {member}? Non è garantito.", "请求授权设备结束 {member} 的通话？不保证能够结束。", "承認された端末に {member} の通話終了を依頼しますか？終了は保証されません。", "هل تريد طلب إنهاء مكالمة {member} من الجهاز المصرح له؟ لا يوجد ضمان للإنهاء."),
    "hangup_confirm" to listOf("Solicitar", "Request", "Solicitar", "Demander", "Anfordern", "Richiedi", "请求", "リクエスト", "إرسال الطلب"),
    "hangup_cancel" to listOf("Cancelar", "Cancel", "Cancelar", "Annuler", "Abbrechen", "Annulla", "取消", "キャンセル", "إلغاء"),
    "hangup_sent" to listOf("Solicitud enviada al dispositivo autorizado. No confirma que la llamada haya terminado.", "Request sent to the authorized device. This does not confirm the call ended.", "Solicitação enviada ao dispositivo autorizado. Isso não confirma o fim da chamada.", "Demande envoyée à l’appareil autorisé. Cela ne confirme pas la fin de l’appel.", "Anfrage an das autorisierte Gerät gesendet. Das bestätigt nicht das Ende des Anrufs.", "Richiesta inviata al dispositivo autorizzato. Non conferma la fine della chiamata.", "请求已发送至授权设备，但不代表通话已结束。", "承認された端末に送信しました。通話終了は確認されていません。", "أُرسل الطلب إلى الجهاز المصرح له. هذا لا يؤكد انتهاء المكالمة."),
    "hangup_unconfirmed" to listOf("Solicitud registrada; no se confirmó la entrega al dispositivo.", "Request recorded; delivery to the device is unconfirmed.", "Solicitação registrada; entrega ao dispositivo não confirmada.", "Demande enregistrée ; livraison à l’appareil non confirmée.", "Anfrage gespeichert; Zustellung an das Gerät nicht bestätigt.", "Richiesta registrata; consegna al dispositivo non confermata.", "请求已记录，但尚未确认送达设备。", "リクエストを記録しましたが、端末への配信は未確認です。", "تم تسجيل الطلب، لكن لم يتأكد وصوله إلى الجهاز."),
    "hangup_failed" to listOf("No se pudo confirmar la solicitud. Verifica la conexión e inténtalo de nuevo.", "Could not confirm the request. Check the connection and try again.", "Não foi possível confirmar a solicitação. Verifique a conexão e tente novamente.", "Impossible de confirmer la demande. Vérifiez la connexion et réessayez.", "Anfrage konnte nicht bestätigt werden. Verbindung prüfen und erneut versuchen.", "Impossibile confermare la richiesta. Controlla la connessione e riprova.", "无法确认请求。请检查网络后重试。", "リクエストを確認できませんでした。接続を確認して再試行してください。", "تعذر تأكيد الطلب. تحقق من الاتصال وحاول مرة أخرى."),
    "title" to listOf("Alertas familiares", "Family alerts", "Alertas familiares", "Alertes familiales", "Familienwarnungen", "Avvisi famiglia", "家庭警报", "ファミリーアラート", "تنبيهات العائلة"),
    "intro" to listOf("Consulta el historial real del servidor. Solo los tutores autorizados pueden ver las alertas de otros integrantes.", "View the real server history. Only authorized guardians can see alerts from other members.", "Consulte o histórico real do servidor. Somente responsáveis autorizados podem ver alertas de outros integrantes.", "Consultez l'historique réel du serveur. Seuls les tuteurs autorisés peuvent voir les alertes des autres membres.", "Zeige den tatsächlichen Serververlauf an. Nur autorisierte Erziehungsberechtigte können Warnungen anderer Mitglieder sehen.", "Consulta la cronologia reale del server. Solo i tutori autorizzati possono vedere gli avvisi degli altri membri.", "查看服务器上的真实历史记录。只有获得授权的监护人才能查看其他成员的警报。", "サーバー上の実際の履歴を確認します。承認された保護者のみが他のメンバーのアラートを確認できます。", "اعرض السجل الفعلي من الخادم. لا يمكن إلا للأوصياء المصرح لهم رؤية تنبيهات الأعضاء الآخرين."),
    "registering" to listOf("Registrando...", "Registering...", "Registrando...", "Enregistrement...", "Registrierung...", "Registrazione...", "正在注册...", "登録中...", "جارٍ التسجيل..."),
    "enable_sos_notifications" to listOf("Activar avisos SOS de Android", "Enable Android SOS notifications", "Ativar avisos SOS do Android", "Activer les notifications SOS Android", "Android-SOS-Benachrichtigungen aktivieren", "Attiva notifiche SOS Android", "启用 Android SOS 通知", "Android SOS 通知を有効にする", "تفعيل إشعارات SOS في Android"),
    "refresh" to listOf("Actualizar", "Refresh", "Atualizar", "Actualiser", "Aktualisieren", "Aggiorna", "刷新", "更新", "تحديث"),
    "sos_help" to listOf("SOS — requiere ayuda", "SOS — help required", "SOS — precisa de ajuda", "SOS — aide requise", "SOS — Hilfe erforderlich", "SOS — assistenza richiesta", "SOS — 需要帮助", "SOS — 支援が必要です", "SOS — يحتاج إلى مساعدة"),
    "alert_kind" to listOf("Alerta: {kind}", "Alert: {kind}", "Alerta: {kind}", "Alerte : {kind}", "Warnung: {kind}", "Avviso: {kind}", "警报：{kind}", "アラート：{kind}", "تنبيه: {kind}"),
    "number_tail" to listOf("Número terminado en •••• {tail}", "Number ending in •••• {tail}", "Número terminado em •••• {tail}", "Numéro se terminant par •••• {tail}", "Nummer endet auf •••• {tail}", "Numero terminante con •••• {tail}", "号码末尾为 •••• {tail}", "番号の末尾 •••• {tail}", "رقم ينتهي بـ •••• {tail}"),
    "sos_safety" to listOf("Una alerta registrada no confirma que la persona esté a salvo. Comunícate directamente y contacta emergencias cuando proceda.", "A recorded alert does not confirm that the person is safe. Contact them directly and call emergency services when appropriate.", "Um alerta registrado não confirma que a pessoa esteja segura. Entre em contato diretamente e acione os serviços de emergência quando necessário.", "Une alerte enregistrée ne confirme pas que la personne est en sécurité. Contactez-la directement et appelez les services d'urgence si nécessaire.", "Eine gespeicherte Warnung bestätigt nicht, dass die Person sicher ist. Kontaktiere sie direkt und verständige bei Bedarf den Notdienst.", "Un avviso registrato non conferma che la persona sia al sicuro. Contattala direttamente e chiama i servizi di emergenza quando necessario.", "已记录的警报并不表示该人员安全。请直接联系对方，并在需要时联系紧急服务。", "記録されたアラートだけでは本人の安全は確認できません。直接連絡し、必要に応じて緊急サービスへ連絡してください。", "لا يعني تسجيل التنبيه أن الشخص بأمان. تواصل معه مباشرة واتصل بخدمات الطوارئ عند الحاجة."),
    "member_fallback" to listOf("Integrante {id}", "Member {id}", "Integrante {id}", "Membre {id}", "Mitglied {id}", "Membro {id}", "成员 {id}", "メンバー {id}", "العضو {id}"),
    "push_linked" to listOf("Notificaciones vinculadas al dispositivo Aegis V3.", "Notifications linked to the Aegis V3 device.", "Notificações vinculadas ao dispositivo Aegis V3.", "Notifications associées à l'appareil Aegis V3.", "Benachrichtigungen mit dem Aegis-V3-Gerät verknüpft.", "Notifiche collegate al dispositivo Aegis V3.", "通知已关联到 Aegis V3 设备。", "通知を Aegis V3 デバイスに関連付けました。", "تم ربط الإشعارات بجهاز Aegis V3."),
    "notifications_denied" to listOf("Android no autorizó notificaciones. El historial seguirá disponible.", "Android did not allow notifications. History will remain available.", "O Android não autorizou notificações. O histórico continuará disponível.", "Android n'a pas autorisé les notifications. L'historique restera disponible.", "Android hat Benachrichtigungen nicht erlaubt. Der Verlauf bleibt verfügbar.", "Android non ha autorizzato le notifiche. La cronologia resterà disponibile.", "Android 未授权通知。历史记录仍可查看。", "Android で通知が許可されませんでした。履歴は引き続き利用できます。", "لم يسمح Android بالإشعارات. سيظل السجل متاحًا."),
    "loading" to listOf("Consultando las alertas de tu grupo...", "Checking your group alerts...", "Consultando os alertas do seu grupo...", "Consultation des alertes de votre groupe...", "Gruppenwarnungen werden abgerufen...", "Consultazione degli avvisi del gruppo...", "正在查询群组警报...", "グループのアラートを確認しています...", "جارٍ التحقق من تنبيهات مجموعتك..."),
    "login_required" to listOf("Inicia sesión en Cuenta Voxera.", "Sign in to your Voxera Account.", "Entre na sua Conta Voxera.", "Connectez-vous à votre compte Voxera.", "Melde dich bei deinem Voxera-Konto an.", "Accedi al tuo account Voxera.", "请登录 Voxera 账户。", "Voxera アカウントにログインしてください。", "سجّل الدخول إلى حساب Voxera."),
    "empty" to listOf("No hay alertas visibles de este grupo.", "There are no visible alerts for this group.", "Não há alertas visíveis para este grupo.", "Aucune alerte visible pour ce groupe.", "Für diese Gruppe sind keine Warnungen sichtbar.", "Non ci sono avvisi visibili per questo gruppo.", "此群组没有可见警报。", "このグループに表示できるアラートはありません。", "لا توجد تنبيهات ظاهرة لهذه المجموعة."),
    "loaded" to listOf("Alertas registradas por Voxera Family.", "Alerts recorded by Voxera Family.", "Alertas registradas pelo Voxera Family.", "Alertes enregistrées par Voxera Family.", "Von Voxera Family erfasste Warnungen.", "Avvisi registrati da Voxera Family.", "Voxera Family 已记录警报。", "Voxera Family に記録されたアラートです。", "تنبيهات مسجلة بواسطة Voxera Family."),
    "offline" to listOf("No hay conexión con el servidor. Los datos mostrados pueden estar desactualizados.", "There is no connection to the server. The displayed data may be outdated.", "Não há conexão com o servidor. Os dados exibidos podem estar desatualizados.", "Aucune connexion au serveur. Les données affichées peuvent être obsolètes.", "Keine Verbindung zum Server. Die angezeigten Daten können veraltet sein.", "Nessuna connessione al server. I dati visualizzati potrebbero non essere aggiornati.", "无法连接服务器。显示的数据可能已过期。", "サーバーに接続できません。表示されているデータが古い可能性があります。", "لا يوجد اتصال بالخادم. قد تكون البيانات المعروضة قديمة."),
  )
  /**
   * Exposes the set of message keys, in the order texts declares them, without exposing the
   * translations themselves.
   */
  internal val requiredKeys: Set<String> = texts.keys

  // Unsupported locales fall back to English.
  private fun index(localeTag: String?): Int = supported.indexOf(NativeLocales.normalize(localeTag)).takeIf { it >= 0 } ?: 1

  /**
   * Resolves a key in three steps: an unknown key is returned unchanged as its own text. Otherwise
   * the locale's column is used, and a row too short for that column falls back to English at
   * position 1, then to the key itself.
   */
  fun text(localeTag: String?, key: String): String {
    // Returning the key keeps the screen showing something readable instead of failing when a key
    // is misspelled or missing.
    val row = texts[key] ?: return key
    val index = index(localeTag)
    // getOrNull guards rows shorter than the supported list; with the current rows of nine
    // entries, any index from 0 to 8 hits directly.
    return row.getOrNull(index) ?: row.getOrElse(1) { key }
  }

  /**
   * Each pair replaces every occurrence of "{first}" with second, one pair at a time in argument
   * order. For example, "number_tail" with "tail" to "4821" in English gives "Number ending in
   * •••• 4821". Because the replacements are folded, a value inserted by an earlier pair can
   * itself be rewritten by a later pair if it contains that pair's placeholder. Placeholders with
   * no matching pair stay in the text literally, and extra pairs that match nothing have no
   * effect.
   */
  fun format(localeTag: String?, key: String, vararg args: Pair<String, String>): String =
    args.fold(text(localeTag, key)) { value, item -> value.replace("{${item.first}}", item.second) }

  // Maps the Spanish status messages to the localized text.
  fun status(localeTag: String?, value: String): String =
    when (value) {
      "Consultando las alertas de tu grupo..." -> text(localeTag, "loading")
      "No hay alertas visibles de este grupo." -> text(localeTag, "empty")
      "Android no autorizó notificaciones. El historial seguirá disponible." -> text(localeTag, "notifications_denied")
      "No hay conexión con el servidor. Los datos mostrados pueden estar desactualizados." -> text(localeTag, "offline")
      "Notificaciones vinculadas al dispositivo Aegis V3." -> text(localeTag, "push_linked")
      "Alertas registradas por Voxera Family." -> text(localeTag, "loaded")
      "Inicia sesión en Cuenta Voxera." -> text(localeTag, "login_required")
      else -> value
    }

  /**
   * Recognizes the Spanish fallback member label "Integrante <id>" and rebuilds it through the
   * "member_fallback" key in the requested locale. Any other value, such as a real member name, is
   * returned unchanged.
   */
  fun who(localeTag: String?, value: String): String {
    // The id must be 1 to 32 letters, digits or hyphens and fill the rest of the string, with
    // exactly one space after "Integrante". "Integrante A-12" matches, while "Integrante  A-12"
    // with two spaces or an id containing an underscore does not.
    val match = Regex("^Integrante ([A-Za-z0-9-]{1,32})$").matchEntire(value)
    // groupValues[1] is the captured id. For example, "Integrante A-12" with an English locale
    // becomes "Member A-12", and with "fr" becomes "Membre A-12".
    return if (match != null) format(localeTag, "member_fallback", "id" to match.groupValues[1]) else value
  }

  /**
   * A locale counts as complete only if every row has exactly as many entries as the supported
   * list and its entry for that locale is not blank. Because index maps unsupported tags to column
   * 1, such a tag is checked against the English column, so it can report true for a language that
   * has no column of its own.
   */
  fun complete(localeTag: String): Boolean {
    val index = index(localeTag)
    // The size check runs before values[index] and && short-circuits, so a row of the wrong length
    // yields false instead of an out-of-bounds read. One blank translation in any row makes the
    // whole locale incomplete.
    return texts.all { (_, values) -> values.size == supported.size && values[index].isNotBlank() }
  }
}
