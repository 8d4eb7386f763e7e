/*
 * Supplies user-facing text for an encrypted chat screen in nine languages, with each string key
 * mapping to a list of entries whose positions match the language codes in supported. A lookup
 * goes through index, which turns a locale tag into a list position. text then picks the entry,
 * and format fills its brace placeholders. status takes fixed Spanish status messages, matched
 * either exactly or by prefix and suffix, and renders them again in the requested language through
 * the same keys; reason translates a few known Spanish fragments embedded in those messages.
 * complete reports whether every key has a usable entry for one locale. All state is two read-only
 * collections built when the object first initializes.
 */
package com.dordalix.voxera.nativepreview

/**
 * Holds no mutable state; every function reads only supported and texts, so results depend solely
 * on the arguments.
 */
internal object NativeV3InboxText {
  /**
   * Order is the contract: position i here is position i in every list of texts, with Spanish at 0
   * and English at 1, the fallback. Adding a language here without appending an entry to every
   * list makes complete return false for every locale, because it also compares each list's size
   * with this list's size.
   */
  private val supported = listOf("es", "en", "pt", "fr", "de", "it", "zh", "ja", "ar")
  /**
   * Placeholders such as {reason}, {count}, {phone}, {name} and {mime} are filled only by format.
   * status matches its own literal copies of the Spanish texts, so editing a Spanish entry here
   * does not change what status recognizes.
   */
  private val texts: Map<String, List<String>> = mapOf(
    "preparing" to listOf(
      "Preparando Aegis V3...",
      "Preparing Aegis V3...",
      "Preparando Aegis V3...",
      "Préparation d'Aegis V3...",
      "Aegis V3 wird vorbereitet...",
      "Preparazione di Aegis V3...",
      "正在准备 Aegis V3...",
      "Aegis V3 を準備しています...",
      "جارٍ تجهيز Aegis V3...",
    ),
    "back" to listOf(
      "Volver",
      "Back",
      "Voltar",
      "Retour",
      "Zurück",
      "Indietro",
      "返回",
      "戻る",
      "رجوع",
    ),
    "attachment_saved" to listOf(
      "Adjunto verificado y guardado.",
      "Attachment verified and saved.",
      "Anexo verificado e salvo.",
      "Pièce jointe vérifiée et enregistrée.",
      "Anhang verifiziert und gespeichert.",
      "Allegato verificato e salvato.",
      "附件已验证并保存。",
      "添付ファイルを検証して保存しました。",
      "تم التحقق من المرفق وحفظه.",
    ),
    "attachment_prepared" to listOf(
      "Adjunto cifrado preparado. Confirma el envío a todos los dispositivos.",
      "Encrypted attachment prepared. Confirm sending to all devices.",
      "Anexo criptografado preparado. Confirme o envio para todos os dispositivos.",
      "Pièce jointe chiffrée préparée. Confirmez l'envoi à tous les appareils.",
      "Verschlüsselter Anhang vorbereitet. Senden an alle Geräte bestätigen.",
      "Allegato cifrato preparato. Conferma l'invio a tutti i dispositivi.",
      "加密附件已准备。请确认发送到所有设备。",
      "暗号化した添付ファイルを準備しました。すべての端末への送信を確認してください。",
      "تم تجهيز المرفق المشفر. أكّد الإرسال إلى جميع الأجهزة.",
    ),
    "device_pending" to listOf(
      "Dispositivo pendiente de vinculación segura.",
      "Device pending secure linking.",
      "Dispositivo aguardando vinculação segura.",
      "Appareil en attente d'une liaison sécurisée.",
      "Gerät wartet auf sichere Verknüpfung.",
      "Dispositivo in attesa di collegamento sicuro.",
      "设备正在等待安全绑定。",
      "端末は安全なリンクを待機しています。",
      "الجهاز بانتظار الربط الآمن.",
    ),
    "session_not_renewed" to listOf(
      "Sesión no renovada. Envío bloqueado.",
      "Session was not renewed. Sending is blocked.",
      "Sessão não renovada. Envio bloqueado.",
      "Session non renouvelée. Envoi bloqué.",
      "Sitzung nicht erneuert. Senden blockiert.",
      "Sessione non rinnovata. Invio bloccato.",
      "会话未续期。发送已被阻止。",
      "セッションを更新できませんでした。送信はブロックされています。",
      "لم يتم تجديد الجلسة. الإرسال محظور.",
    ),
    "channel_active" to listOf(
      "Canal cifrado Aegis V3 activo.",
      "Aegis V3 encrypted channel active.",
      "Canal criptografado Aegis V3 ativo.",
      "Canal chiffré Aegis V3 actif.",
      "Verschlüsselter Aegis-V3-Kanal aktiv.",
      "Canale cifrato Aegis V3 attivo.",
      "Aegis V3 加密通道已启用。",
      "Aegis V3 暗号化チャネルが有効です。",
      "قناة Aegis V3 المشفرة نشطة.",
    ),
    "authenticating_devices" to listOf(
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
    "recipient_unavailable" to listOf(
      "Destinatario no disponible o no registrado.",
      "Recipient unavailable or not registered.",
      "Destinatário indisponível ou não registrado.",
      "Destinataire indisponible ou non enregistré.",
      "Empfänger nicht verfügbar oder nicht registriert.",
      "Destinatario non disponibile o non registrato.",
      "收件人不可用或未注册。",
      "宛先が利用できないか、登録されていません。",
      "المستلم غير متاح أو غير مسجل.",
    ),
    "invalid_message" to listOf(
      "Mensaje no válido: revisa el texto o la reacción.",
      "Invalid message: check the text or reaction.",
      "Mensagem inválida: verifique o texto ou a reação.",
      "Message non valide : vérifiez le texte ou la réaction.",
      "Ungültige Nachricht: Text oder Reaktion prüfen.",
      "Messaggio non valido: controlla il testo o la reazione.",
      "消息无效：请检查文本或表情回应。",
      "無効なメッセージです。テキストまたはリアクションを確認してください。",
      "رسالة غير صالحة: تحقق من النص أو التفاعل.",
    ),
    "verification_failed" to listOf(
      "verificación fallida",
      "verification failed",
      "falha na verificação",
      "échec de la vérification",
      "Verifizierung fehlgeschlagen",
      "verifica non riuscita",
      "验证失败",
      "検証に失敗しました",
      "فشل التحقق",
    ),
    "verification_incomplete" to listOf(
      "verificación no completada",
      "verification not completed",
      "verificação não concluída",
      "vérification non terminée",
      "Verifizierung nicht abgeschlossen",
      "verifica non completata",
      "验证未完成",
      "検証が完了していません",
      "لم يكتمل التحقق",
    ),
    "unavailable" to listOf(
      "no disponible",
      "unavailable",
      "indisponível",
      "indisponible",
      "nicht verfügbar",
      "non disponibile",
      "不可用",
      "利用できません",
      "غير متاح",
    ),
    "attachment_save_failed" to listOf(
      "No se guardó el adjunto: {reason}",
      "Attachment was not saved: {reason}",
      "O anexo não foi salvo: {reason}",
      "La pièce jointe n'a pas été enregistrée : {reason}",
      "Anhang wurde nicht gespeichert: {reason}",
      "L'allegato non è stato salvato: {reason}",
      "附件未保存：{reason}",
      "添付ファイルを保存できませんでした：{reason}",
      "لم يتم حفظ المرفق: {reason}",
    ),
    "attachment_rejected" to listOf(
      "Adjunto rechazado: {reason}",
      "Attachment rejected: {reason}",
      "Anexo rejeitado: {reason}",
      "Pièce jointe rejetée : {reason}",
      "Anhang abgelehnt: {reason}",
      "Allegato rifiutato: {reason}",
      "附件被拒绝：{reason}",
      "添付ファイルが拒否されました：{reason}",
      "تم رفض المرفق: {reason}",
    ),
    "confirming_sessions" to listOf(
      "Confirmando sesiones con {count} dispositivo(s).",
      "Confirming sessions with {count} device(s).",
      "Confirmando sessões com {count} dispositivo(s).",
      "Confirmation des sessions avec {count} appareil(s).",
      "Sitzungen mit {count} Gerät(en) werden bestätigt.",
      "Conferma delle sessioni con {count} dispositivo/i.",
      "正在与 {count} 台设备确认会话。",
      "{count} 台の端末とのセッションを確認しています。",
      "جارٍ تأكيد الجلسات مع {count} جهاز/أجهزة.",
    ),
    "aegis_error" to listOf(
      "Aegis V3: {reason}",
      "Aegis V3: {reason}",
      "Aegis V3: {reason}",
      "Aegis V3 : {reason}",
      "Aegis V3: {reason}",
      "Aegis V3: {reason}",
      "Aegis V3：{reason}",
      "Aegis V3：{reason}",
      "Aegis V3: {reason}",
    ),
    "title" to listOf(
      "Voxera · Chat Aegis V3",
      "Voxera · Aegis V3 Chat",
      "Voxera · Chat Aegis V3",
      "Voxera · Chat Aegis V3",
      "Voxera · Aegis-V3-Chat",
      "Voxera · Chat Aegis V3",
      "Voxera · Aegis V3 聊天",
      "Voxera · Aegis V3 チャット",
      "Voxera · دردشة Aegis V3",
    ),
    "login_required" to listOf(
      "Verifica tu teléfono en Cuenta Voxera.",
      "Verify your phone in Voxera Account.",
      "Verifique seu telefone na Conta Voxera.",
      "Vérifiez votre téléphone dans le compte Voxera.",
      "Bestätige deine Telefonnummer im Voxera-Konto.",
      "Verifica il telefono nell'account Voxera.",
      "请在 Voxera 账户中验证你的电话号码。",
      "Voxera アカウントで電話番号を確認してください。",
      "تحقق من رقم هاتفك في حساب Voxera.",
    ),
    "device_active" to listOf(
      "Dispositivo activo",
      "Device active",
      "Dispositivo ativo",
      "Appareil actif",
      "Gerät aktiv",
      "Dispositivo attivo",
      "设备已启用",
      "端末は有効です",
      "الجهاز نشط",
    ),
    "device_verifying" to listOf(
      "Verificando dispositivo",
      "Verifying device",
      "Verificando dispositivo",
      "Vérification de l'appareil",
      "Gerät wird überprüft",
      "Verifica del dispositivo",
      "正在验证设备",
      "端末を確認しています",
      "جارٍ التحقق من الجهاز",
    ),
    "phone_label" to listOf(
      "Teléfono destinatario E.164 (+...)",
      "Recipient phone E.164 (+...)",
      "Telefone do destinatário E.164 (+...)",
      "Téléphone du destinataire E.164 (+...)",
      "Telefonnummer des Empfängers E.164 (+...)",
      "Telefono destinatario E.164 (+...)",
      "收件人电话 E.164（+...）",
      "宛先電話番号 E.164（+...）",
      "هاتف المستلم E.164 (+...)",
    ),
    "searching" to listOf("Buscando...", "Searching...", "Buscando...", "Recherche...", "Suche...", "Ricerca...", "正在搜索...", "検索中...", "جارٍ البحث..."),
    "search_recipient" to listOf("Buscar destinatario", "Find recipient", "Buscar destinatário", "Rechercher le destinataire", "Empfänger suchen", "Cerca destinatario", "查找收件人", "宛先を検索", "البحث عن المستلم"),
    "recipient" to listOf("Destinatario: {phone}", "Recipient: {phone}", "Destinatário: {phone}", "Destinataire : {phone}", "Empfänger: {phone}", "Destinatario: {phone}", "收件人：{phone}", "宛先：{phone}", "المستلم: {phone}"),
    "devices" to listOf("Dispositivos: {count}", "Devices: {count}", "Dispositivos: {count}", "Appareils : {count}", "Geräte: {count}", "Dispositivi: {count}", "设备：{count}", "端末：{count}", "الأجهزة: {count}"),
    "encrypted_received" to listOf("Mensajes cifrados recibidos", "Encrypted messages received", "Mensagens criptografadas recebidas", "Messages chiffrés reçus", "Verschlüsselte Nachrichten empfangen", "Messaggi cifrati ricevuti", "已接收加密消息", "暗号化メッセージを受信しました", "تم استلام رسائل مشفرة"),
    "encrypted_attachment" to listOf("Adjunto cifrado: {name} · {mime}", "Encrypted attachment: {name} · {mime}", "Anexo criptografado: {name} · {mime}", "Pièce jointe chiffrée : {name} · {mime}", "Verschlüsselter Anhang: {name} · {mime}", "Allegato cifrato: {name} · {mime}", "加密附件：{name} · {mime}", "暗号化添付：{name} · {mime}", "مرفق مشفر: {name} · {mime}"),
    "voice_note" to listOf("Nota de voz cifrada", "Encrypted voice note", "Nota de voz criptografada", "Note vocale chiffrée", "Verschlüsselte Sprachnachricht", "Nota vocale cifrata", "加密语音消息", "暗号化ボイスメモ", "ملاحظة صوتية مشفرة"),
    "video_note" to listOf("Nota de video cifrada", "Encrypted video note", "Nota de vídeo criptografada", "Note vidéo chiffrée", "Verschlüsselte Videonachricht", "Nota video cifrata", "加密视频消息", "暗号化ビデオメモ", "ملاحظة فيديو مشفرة"),
    "image_attachment" to listOf("Imagen cifrada", "Encrypted image", "Imagem criptografada", "Image chiffrée", "Verschlüsseltes Bild", "Immagine cifrata", "加密图片", "暗号化画像", "صورة مشفرة"),
    "verify_save" to listOf("Verificar y guardar", "Verify and save", "Verificar e salvar", "Vérifier et enregistrer", "Verifizieren und speichern", "Verifica e salva", "验证并保存", "検証して保存", "التحقق والحفظ"),
    "mark_read" to listOf("Marcar como leídos", "Mark as read", "Marcar como lidas", "Marquer comme lus", "Als gelesen markieren", "Segna come letti", "标记为已读", "既読にする", "تحديد كمقروء"),
    "message_label" to listOf("Mensaje cifrado", "Encrypted message", "Mensagem criptografada", "Message chiffré", "Verschlüsselte Nachricht", "Messaggio cifrato", "加密消息", "暗号化メッセージ", "رسالة مشفرة"),
    "attach" to listOf("Adjuntar foto, video, documento o audio", "Attach photo, video, document or audio", "Anexar foto, vídeo, documento ou áudio", "Joindre une photo, une vidéo, un document ou un audio", "Foto, Video, Dokument oder Audio anhängen", "Allega foto, video, documento o audio", "附加照片、视频、文档或音频", "写真、動画、文書、音声を添付", "إرفاق صورة أو فيديو أو مستند أو صوت"),
    "record_audio" to listOf("Grabar nota de voz", "Record voice note", "Gravar nota de voz", "Enregistrer une note vocale", "Sprachnachricht aufnehmen", "Registra nota vocale", "录制语音消息", "ボイスメモを録音", "تسجيل ملاحظة صوتية"),
    "stop_audio" to listOf("Detener nota de voz", "Stop voice note", "Parar nota de voz", "Arrêter la note vocale", "Sprachnachricht stoppen", "Ferma nota vocale", "停止语音消息", "ボイスメモを停止", "إيقاف الملاحظة الصوتية"),
    "record_video" to listOf("Grabar nota de video (máx. 30 s)", "Record video note (max 30 s)", "Gravar nota de vídeo (máx. 30 s)", "Enregistrer une note vidéo (30 s max.)", "Videonachricht aufnehmen (max. 30 s)", "Registra nota video (max 30 s)", "录制视频消息（最长 30 秒）", "ビデオメモを録画（最大30秒）", "تسجيل ملاحظة فيديو (30 ثانية كحد أقصى)"),
    "audio_recording" to listOf("Grabando nota de voz · toca detener", "Recording voice note · tap stop", "Gravando nota de voz · toque para parar", "Note vocale en cours · touchez pour arrêter", "Sprachnachricht läuft · zum Stoppen tippen", "Nota vocale in registrazione · tocca per fermare", "正在录制语音消息 · 点击停止", "ボイスメモ録音中 · タップして停止", "جارٍ تسجيل ملاحظة صوتية · اضغط للإيقاف"),
    "microphone_required" to listOf("Se requiere permiso de micrófono.", "Microphone permission is required.", "A permissão do microfone é necessária.", "L'autorisation du microphone est requise.", "Mikrofonberechtigung ist erforderlich.", "È necessaria l'autorizzazione al microfono.", "需要麦克风权限。", "マイクの許可が必要です。", "إذن الميكروفون مطلوب."),
    "video_cancelled" to listOf("Nota de video cancelada.", "Video note cancelled.", "Nota de vídeo cancelada.", "Note vidéo annulée.", "Videonachricht abgebrochen.", "Nota video annullata.", "视频消息已取消。", "ビデオメモをキャンセルしました。", "تم إلغاء ملاحظة الفيديو."),
    "video_rejected" to listOf("El video supera 30 s, está vacío o es demasiado grande.", "Video exceeds 30 s, is empty, or is too large.", "O vídeo excede 30 s, está vazio ou é muito grande.", "La vidéo dépasse 30 s, est vide ou trop volumineuse.", "Video ist länger als 30 s, leer oder zu groß.", "Il video supera 30 s, è vuoto o troppo grande.", "视频超过 30 秒、为空或过大。", "動画が30秒を超えている、空、または大きすぎます。", "يتجاوز الفيديو 30 ثانية أو فارغ أو كبير جدًا."),
    "media_capture_failed" to listOf("No se pudo capturar la nota: {reason}", "Could not capture note: {reason}", "Não foi possível capturar a nota: {reason}", "Impossible de capturer la note : {reason}", "Notiz konnte nicht aufgenommen werden: {reason}", "Impossibile acquisire la nota: {reason}", "无法录制消息：{reason}", "メモを記録できませんでした：{reason}", "تعذر التقاط الملاحظة: {reason}"),
    "sending" to listOf("Enviando...", "Sending...", "Enviando...", "Envoi...", "Wird gesendet...", "Invio...", "正在发送...", "送信中...", "جارٍ الإرسال..."),
    "confirm_encrypted_delete" to listOf("Confirmar eliminación cifrada", "Confirm encrypted deletion", "Confirmar exclusão criptografada", "Confirmer la suppression chiffrée", "Verschlüsselte Löschung bestätigen", "Conferma eliminazione cifrata", "确认加密删除", "暗号化削除を確認", "تأكيد الحذف المشفر"),
    "send_encrypted" to listOf("Enviar cifrado", "Send encrypted", "Enviar criptografado", "Envoyer chiffré", "Verschlüsselt senden", "Invia cifrato", "加密发送", "暗号化して送信", "إرسال مشفر"),
  )

  /**
   * Exposes the key set of texts; since texts is never modified after construction, this set stays
   * fixed for the life of the process.
   */
  internal val requiredKeys: Set<String> = texts.keys

  // Unsupported locales fall back to English (index 1).
  private fun index(localeTag: String?): Int {
    // Whatever NativeLocales.normalize returns is compared as-is against the codes in supported,
    // so only an exact match selects a language.
    val normalized = NativeLocales.normalize(localeTag)
    // indexOf gives -1 for a miss, takeIf turns that into null and the elvis yields 1; for example
    // a normalized "ja" gives 7, while any value outside the list gives 1.
    return supported.indexOf(normalized).takeIf { it >= 0 } ?: 1
  }

  /**
   * Never throws for an unknown key or locale; it degrades first to English and then to the key
   * itself.
   */
  fun text(localeTag: String?, key: String): String {
    // An unknown key returns the key string, so text(tag, "missing") yields "missing" and a typo
    // shows up as a raw key in the UI instead of failing.
    val values = texts[key] ?: return key
    // Resolved per call rather than cached, so each call pays one normalize and one linear search
    // over the nine codes.
    val index = index(localeTag)
    // Guards against a list shorter than the chosen position: first the English entry is tried,
    // then the key. While every list has nine entries, the first lookup succeeds for any index
    // value it can receive.
    return values.getOrElse(index) { values.getOrElse(1) { key } }
  }

  /**
   * Each pair is a placeholder name and its replacement; for example format("fr", "devices",
   * "count" to "3") yields "Appareils : 3".
   */
  fun format(localeTag: String?, key: String, vararg args: Pair<String, String>): String {
    // Starting from text means the locale and unknown-key fallbacks also apply to formatted
    // strings.
    var value = text(localeTag, key)
    // Replaces every literal occurrence of "{name}", applying pairs in argument order; a
    // placeholder with no matching pair stays in the output unchanged, and a replacement
    // containing another placeholder can be rewritten by a later pair.
    args.forEach { (name, replacement) -> value = value.replace("{$name}", replacement) }
    // Returns the result after all pairs have been applied, or the plain text when args is empty.
    return value
  }

  /**
   * Only these three exact Spanish fragments are translated, matched case-sensitively; anything
   * else, such as "Verificación fallida" or a free-form error message, is returned untouched and
   * embedded as-is.
   */
  private fun reason(localeTag: String?, value: String): String = when (value) {
    "verificación fallida" -> text(localeTag, "verification_failed")
    "verificación no completada" -> text(localeTag, "verification_incomplete")
    "no disponible" -> text(localeTag, "unavailable")
    else -> value
  }

  // Translates Spanish status messages into the requested locale; unknown messages pass through.
  fun status(localeTag: String?, value: String): String = when (value) {
    "Preparando Aegis V3..." -> text(localeTag, "preparing")
    "Sesión no renovada. Envío bloqueado." -> text(localeTag, "session_not_renewed")
    "Destinatario no disponible o no registrado." -> text(localeTag, "recipient_unavailable")
    "Canal cifrado Aegis V3 activo." -> text(localeTag, "channel_active")
    "Adjunto verificado y guardado." -> text(localeTag, "attachment_saved")
    "Adjunto cifrado preparado. Confirma el envío a todos los dispositivos." -> text(localeTag, "attachment_prepared")
    "Mensaje no válido: revisa el texto o la reacción." -> text(localeTag, "invalid_message")
    "Autenticando dispositivos." -> text(localeTag, "authenticating_devices")
    "Dispositivo pendiente de vinculación segura." -> text(localeTag, "device_pending")
    else -> when {
      // The prefix includes the colon and the space, so removePrefix leaves just the reason; for
      // example "No se guardó el adjunto: no disponible" with "en" becomes "Attachment was not
      // saved: unavailable".
      value.startsWith("No se guardó el adjunto: ") -> format(localeTag, "attachment_save_failed", "reason" to reason(localeTag, value.removePrefix("No se guardó el adjunto: ")))
      // Same shape as the save-failure branch: "Adjunto rechazado: verificación fallida" with "it"
      // becomes "Allegato rifiutato: verifica non riuscita".
      value.startsWith("Adjunto rechazado: ") -> format(localeTag, "attachment_rejected", "reason" to reason(localeTag, value.removePrefix("Adjunto rechazado: ")))
      // Both the prefix and the suffix must match; the middle is passed through as text and is
      // never parsed as a number. For example, "Confirmando sesiones con 2 dispositivo(s)." with
      // "de" becomes "Sitzungen mit 2 Gerät(en) werden bestätigt.", and a message missing the
      // trailing period falls through unchanged.
      value.startsWith("Confirmando sesiones con ") && value.endsWith(" dispositivo(s).") -> format(localeTag, "confirming_sessions", "count" to value.removePrefix("Confirmando sesiones con ").removeSuffix(" dispositivo(s)."))
      // Exact matches above are tried first, but none of them start with "Aegis V3: ", so the
      // order does not hide this branch; "Aegis V3: verificación no completada" with "ja" becomes
      // "Aegis V3：検証が完了していません".
      value.startsWith("Aegis V3: ") -> format(localeTag, "aegis_error", "reason" to reason(localeTag, value.removePrefix("Aegis V3: ")))
      else -> value
    }
  }

  /**
   * Returns true only when every key's list has exactly as many entries as supported and a
   * non-blank entry at the locale's position. Because index falls back to 1, a tag outside the
   * supported codes is checked against the English entries, so true does not mean the tag itself
   * is one of the nine languages.
   */
  fun complete(localeTag: String): Boolean {
    // Computed once, outside the loop, because the same position is checked for every key; all
    // stops at the first list that fails either condition.
    val position = index(localeTag)
    return texts.values.all { entries ->
      entries.size == supported.size && entries.getOrNull(position)?.isNotBlank() == true
    }
  }
}
