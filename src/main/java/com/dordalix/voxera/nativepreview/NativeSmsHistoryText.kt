/*
 * Supplies the user-facing strings for an on-device SMS inbox screen in nine languages, together
 * with helpers that turn keys, category codes and risk codes into display text. Every lookup goes
 * through text, which normalizes the caller's locale tag with NativeLocales.normalize and then
 * falls back first to English and finally to the raw key, so a lookup never returns null. format
 * builds on text by replacing named {placeholders}. category and risk map fixed lowercase codes
 * onto keys and send anything else to a generic entry. complete checks whether a locale has a
 * non-blank string for every key that English defines. The object holds no mutable state, so its
 * functions can be called in any order and from any thread.
 */
package com.dordalix.voxera.nativepreview

/**
 * Holds no mutable state; the only data is the read-only map below and the key set taken from it,
 * so every function's result depends only on its arguments.
 */
object NativeSmsHistoryText {
    /**
     * Outer keys are the locale codes that text and complete compare against after normalization;
     * inner keys are the message identifiers that callers pass to text and format. Some values
     * contain {name} placeholders that only format fills in: {count} in read_count and
     * blocked_count, {value} in classification, {risk} and {score} in risk_score, and {index} in
     * analyze_link_item. A key added to the "en" map automatically becomes required for every
     * other locale through requiredKeys. A key added only to another locale falls back to English,
     * or to the raw key, for every locale that lacks it. Trailing spaces, as in "Analyze link
     * {index}: ", are part of the text and should be kept.
     */
    private val texts: Map<String, Map<String, String>> = mapOf(
        "es" to mapOf(
            "device_messages" to "Mensajes del dispositivo",
            "analyze_link" to "Analizar enlace",
            "otp_hidden_preview" to "Código de verificación oculto",
            "privacy_initial" to "Los mensajes permanecen en Android; Voxera no los envía a su servidor.",
            "read_permission_missing" to "No se concedió el permiso de lectura SMS.",
            "no_messages" to "No hay mensajes disponibles.",
            "read_count" to "{count} mensajes leídos localmente. No se han transmitido.",
            "read_failed" to "Android impidió leer SMS. Comprueba permiso y restricciones del sistema.",
            "permission_denied" to "Permiso denegado. Los SMS no se han leído.",
            "title" to "Bandeja SMS local",
            "subtitle" to "Consulta voluntaria; hasta 80 registros. Los códigos OTP se ocultan en la lista.",
            "loading" to "Cargando...",
            "consult_sms" to "Consultar SMS",
            "no_composer" to "Android no tiene un compositor de SMS disponible.",
            "compose_sms" to "Redactar SMS",
            "unknown_sender" to "Remitente desconocido",
            "possible_scam" to "Señales de posible estafa",
            "classification" to "Clasificación: {value}",
            "risk_score" to "Riesgo orientativo: {risk} · {score}/100",
            "otp_hidden_dialog" to "Código de verificación oculto para evitar exposición accidental.",
            "show_message" to "Mostrar este mensaje",
            "review_link" to "Revisar enlace del mensaje",
            "close" to "Cerrar",
            "analyze_link_item" to "Analizar enlace {index}: ",
            "filter_delivery_note" to "Este filtro no elimina ni bloquea la entrega del SMS en Android.",
            "family_alert_sent" to "Alerta Family enviada sin contenido del SMS.",
            "alert_family" to "Avisar a Voxera Family",
            "blocked_count" to "Bloqueados en Voxera: {count}. ",
            "full_text_explicit_verify" to "El texto completo solo se transmite al pulsar Verificar.",
            "family_minimized_data" to "Family recibe solo el tipo de riesgo y, cuando existe, los últimos dígitos del remitente.",
            "hide_blocked_senders" to "Ocultar remitentes bloqueados localmente",
            "category_otp" to "Código de verificación",
            "category_transaction" to "Movimiento",
            "category_bill" to "Factura o recibo",
            "category_delivery" to "Entrega",
            "category_travel" to "Viaje",
            "category_fraud" to "Posible fraude",
            "category_general" to "Mensaje",
            "risk_low" to "bajo",
            "risk_medium" to "medio",
            "risk_high" to "alto",
            "risk_unknown" to "desconocido"
        ),
        "en" to mapOf(
            "device_messages" to "Device messages",
            "analyze_link" to "Analyze link",
            "otp_hidden_preview" to "Verification code hidden",
            "privacy_initial" to "Messages remain on Android; Voxera does not send them to its server.",
            "read_permission_missing" to "SMS read permission was not granted.",
            "no_messages" to "No messages are available.",
            "read_count" to "{count} messages read locally. None have been transmitted.",
            "read_failed" to "Android prevented SMS access. Check permission and system restrictions.",
            "permission_denied" to "Permission denied. SMS messages were not read.",
            "title" to "Local SMS inbox",
            "subtitle" to "Optional access; up to 80 records. OTP codes are hidden in the list.",
            "loading" to "Loading...",
            "consult_sms" to "View SMS",
            "no_composer" to "Android has no SMS composer available.",
            "compose_sms" to "Compose SMS",
            "unknown_sender" to "Unknown sender",
            "possible_scam" to "Possible scam signals",
            "classification" to "Classification: {value}",
            "risk_score" to "Indicative risk: {risk} · {score}/100",
            "otp_hidden_dialog" to "Verification code hidden to prevent accidental exposure.",
            "show_message" to "Show this message",
            "review_link" to "Review message link",
            "close" to "Close",
            "analyze_link_item" to "Analyze link {index}: ",
            "filter_delivery_note" to "This filter does not delete or block SMS delivery on Android.",
            "family_alert_sent" to "Family alert sent without SMS content.",
            "alert_family" to "Alert Voxera Family",
            "blocked_count" to "Blocked in Voxera: {count}. ",
            "full_text_explicit_verify" to "The full text is transmitted only when you tap Verify.",
            "family_minimized_data" to "Family receives only the risk type and, when available, the sender's last digits.",
            "hide_blocked_senders" to "Hide locally blocked senders",
            "category_otp" to "Verification code",
            "category_transaction" to "Transaction",
            "category_bill" to "Bill or receipt",
            "category_delivery" to "Delivery",
            "category_travel" to "Travel",
            "category_fraud" to "Possible fraud",
            "category_general" to "Message",
            "risk_low" to "low",
            "risk_medium" to "medium",
            "risk_high" to "high",
            "risk_unknown" to "unknown"
        ),
        "pt" to mapOf(
            "device_messages" to "Mensagens do dispositivo",
            "analyze_link" to "Analisar link",
            "otp_hidden_preview" to "Código de verificação oculto",
            "privacy_initial" to "As mensagens permanecem no Android; o Voxera não as envia ao servidor.",
            "read_permission_missing" to "A permissão de leitura de SMS não foi concedida.",
            "no_messages" to "Não há mensagens disponíveis.",
            "read_count" to "{count} mensagens lidas localmente. Nenhuma foi transmitida.",
            "read_failed" to "O Android impediu a leitura de SMS. Verifique a permissão e as restrições do sistema.",
            "permission_denied" to "Permissão negada. Os SMS não foram lidos.",
            "title" to "Caixa SMS local",
            "subtitle" to "Consulta opcional; até 80 registros. Códigos OTP ficam ocultos na lista.",
            "loading" to "Carregando...",
            "consult_sms" to "Consultar SMS",
            "no_composer" to "O Android não possui um compositor de SMS disponível.",
            "compose_sms" to "Escrever SMS",
            "unknown_sender" to "Remetente desconhecido",
            "possible_scam" to "Sinais de possível fraude",
            "classification" to "Classificação: {value}",
            "risk_score" to "Risco indicativo: {risk} · {score}/100",
            "otp_hidden_dialog" to "Código de verificação oculto para evitar exposição acidental.",
            "show_message" to "Mostrar esta mensagem",
            "review_link" to "Revisar link da mensagem",
            "close" to "Fechar",
            "analyze_link_item" to "Analisar link {index}: ",
            "filter_delivery_note" to "Este filtro não exclui nem bloqueia a entrega do SMS no Android.",
            "family_alert_sent" to "Alerta Family enviado sem o conteúdo do SMS.",
            "alert_family" to "Avisar Voxera Family",
            "blocked_count" to "Bloqueados no Voxera: {count}. ",
            "full_text_explicit_verify" to "O texto completo só é transmitido ao tocar em Verificar.",
            "family_minimized_data" to "Family recebe apenas o tipo de risco e, quando disponíveis, os últimos dígitos do remetente.",
            "hide_blocked_senders" to "Ocultar remetentes bloqueados localmente",
            "category_otp" to "Código de verificação",
            "category_transaction" to "Movimentação",
            "category_bill" to "Fatura ou recibo",
            "category_delivery" to "Entrega",
            "category_travel" to "Viagem",
            "category_fraud" to "Possível fraude",
            "category_general" to "Mensagem",
            "risk_low" to "baixo",
            "risk_medium" to "médio",
            "risk_high" to "alto",
            "risk_unknown" to "desconhecido"
        ),
        "fr" to mapOf(
            "device_messages" to "Messages de l'appareil",
            "analyze_link" to "Analyser le lien",
            "otp_hidden_preview" to "Code de vérification masqué",
            "privacy_initial" to "Les messages restent sur Android ; Voxera ne les envoie pas à son serveur.",
            "read_permission_missing" to "L'autorisation de lecture des SMS n'a pas été accordée.",
            "no_messages" to "Aucun message disponible.",
            "read_count" to "{count} messages lus localement. Aucun n'a été transmis.",
            "read_failed" to "Android a empêché la lecture des SMS. Vérifiez l'autorisation et les restrictions du système.",
            "permission_denied" to "Autorisation refusée. Les SMS n'ont pas été lus.",
            "title" to "Boîte SMS locale",
            "subtitle" to "Consultation facultative ; jusqu'à 80 éléments. Les codes OTP sont masqués dans la liste.",
            "loading" to "Chargement...",
            "consult_sms" to "Consulter les SMS",
            "no_composer" to "Aucun éditeur de SMS n'est disponible sur Android.",
            "compose_sms" to "Rédiger un SMS",
            "unknown_sender" to "Expéditeur inconnu",
            "possible_scam" to "Signaux de fraude possible",
            "classification" to "Classification : {value}",
            "risk_score" to "Risque indicatif : {risk} · {score}/100",
            "otp_hidden_dialog" to "Code de vérification masqué afin d'éviter une exposition accidentelle.",
            "show_message" to "Afficher ce message",
            "review_link" to "Examiner le lien du message",
            "close" to "Fermer",
            "analyze_link_item" to "Analyser le lien {index} : ",
            "filter_delivery_note" to "Ce filtre ne supprime ni ne bloque la réception du SMS sur Android.",
            "family_alert_sent" to "Alerte Family envoyée sans le contenu du SMS.",
            "alert_family" to "Alerter Voxera Family",
            "blocked_count" to "Bloqués dans Voxera : {count}. ",
            "full_text_explicit_verify" to "Le texte complet n'est transmis que lorsque vous appuyez sur Vérifier.",
            "family_minimized_data" to "Family reçoit uniquement le type de risque et, lorsqu'ils sont disponibles, les derniers chiffres de l'expéditeur.",
            "hide_blocked_senders" to "Masquer les expéditeurs bloqués localement",
            "category_otp" to "Code de vérification",
            "category_transaction" to "Transaction",
            "category_bill" to "Facture ou reçu",
            "category_delivery" to "Livraison",
            "category_travel" to "Voyage",
            "category_fraud" to "Fraude possible",
            "category_general" to "Message",
            "risk_low" to "faible",
            "risk_medium" to "moyen",
            "risk_high" to "élevé",
            "risk_unknown" to "inconnu"
        ),
        "de" to mapOf(
            "device_messages" to "Gerätenachrichten",
            "analyze_link" to "Link analysieren",
            "otp_hidden_preview" to "Bestätigungscode ausgeblendet",
            "privacy_initial" to "Nachrichten bleiben auf Android; Voxera sendet sie nicht an seinen Server.",
            "read_permission_missing" to "Die Berechtigung zum Lesen von SMS wurde nicht erteilt.",
            "no_messages" to "Keine Nachrichten verfügbar.",
            "read_count" to "{count} Nachrichten lokal gelesen. Keine wurde übertragen.",
            "read_failed" to "Android hat den SMS-Zugriff verhindert. Prüfe Berechtigung und Systembeschränkungen.",
            "permission_denied" to "Berechtigung verweigert. SMS wurden nicht gelesen.",
            "title" to "Lokaler SMS-Eingang",
            "subtitle" to "Freiwilliger Zugriff; bis zu 80 Einträge. OTP-Codes werden in der Liste ausgeblendet.",
            "loading" to "Wird geladen...",
            "consult_sms" to "SMS anzeigen",
            "no_composer" to "Auf Android ist kein SMS-Editor verfügbar.",
            "compose_sms" to "SMS verfassen",
            "unknown_sender" to "Unbekannter Absender",
            "possible_scam" to "Hinweise auf möglichen Betrug",
            "classification" to "Klassifizierung: {value}",
            "risk_score" to "Orientierungsrisiko: {risk} · {score}/100",
            "otp_hidden_dialog" to "Bestätigungscode ausgeblendet, um versehentliche Offenlegung zu vermeiden.",
            "show_message" to "Diese Nachricht anzeigen",
            "review_link" to "Nachrichtenlink prüfen",
            "close" to "Schließen",
            "analyze_link_item" to "Link {index} analysieren: ",
            "filter_delivery_note" to "Dieser Filter löscht oder blockiert die SMS-Zustellung unter Android nicht.",
            "family_alert_sent" to "Family-Warnung ohne SMS-Inhalt gesendet.",
            "alert_family" to "Voxera Family benachrichtigen",
            "blocked_count" to "In Voxera blockiert: {count}. ",
            "full_text_explicit_verify" to "Der vollständige Text wird nur übertragen, wenn du auf Prüfen tippst.",
            "family_minimized_data" to "Family erhält nur die Risikoart und, falls vorhanden, die letzten Ziffern des Absenders.",
            "hide_blocked_senders" to "Lokal blockierte Absender ausblenden",
            "category_otp" to "Bestätigungscode",
            "category_transaction" to "Transaktion",
            "category_bill" to "Rechnung oder Beleg",
            "category_delivery" to "Lieferung",
            "category_travel" to "Reise",
            "category_fraud" to "Möglicher Betrug",
            "category_general" to "Nachricht",
            "risk_low" to "niedrig",
            "risk_medium" to "mittel",
            "risk_high" to "hoch",
            "risk_unknown" to "unbekannt"
        ),
        "it" to mapOf(
            "device_messages" to "Messaggi del dispositivo",
            "analyze_link" to "Analizza link",
            "otp_hidden_preview" to "Codice di verifica nascosto",
            "privacy_initial" to "I messaggi restano su Android; Voxera non li invia al proprio server.",
            "read_permission_missing" to "Il permesso di lettura SMS non è stato concesso.",
            "no_messages" to "Nessun messaggio disponibile.",
            "read_count" to "{count} messaggi letti localmente. Nessuno è stato trasmesso.",
            "read_failed" to "Android ha impedito la lettura degli SMS. Controlla il permesso e le restrizioni di sistema.",
            "permission_denied" to "Permesso negato. Gli SMS non sono stati letti.",
            "title" to "Casella SMS locale",
            "subtitle" to "Consultazione facoltativa; fino a 80 elementi. I codici OTP sono nascosti nell'elenco.",
            "loading" to "Caricamento...",
            "consult_sms" to "Consulta SMS",
            "no_composer" to "Android non dispone di un compositore SMS.",
            "compose_sms" to "Scrivi SMS",
            "unknown_sender" to "Mittente sconosciuto",
            "possible_scam" to "Segnali di possibile truffa",
            "classification" to "Classificazione: {value}",
            "risk_score" to "Rischio indicativo: {risk} · {score}/100",
            "otp_hidden_dialog" to "Codice di verifica nascosto per evitare esposizioni accidentali.",
            "show_message" to "Mostra questo messaggio",
            "review_link" to "Controlla il link del messaggio",
            "close" to "Chiudi",
            "analyze_link_item" to "Analizza link {index}: ",
            "filter_delivery_note" to "Questo filtro non elimina né blocca la consegna degli SMS su Android.",
            "family_alert_sent" to "Avviso Family inviato senza il contenuto dell'SMS.",
            "alert_family" to "Avvisa Voxera Family",
            "blocked_count" to "Bloccati in Voxera: {count}. ",
            "full_text_explicit_verify" to "Il testo completo viene trasmesso solo quando tocchi Verifica.",
            "family_minimized_data" to "Family riceve solo il tipo di rischio e, quando disponibili, le ultime cifre del mittente.",
            "hide_blocked_senders" to "Nascondi mittenti bloccati localmente",
            "category_otp" to "Codice di verifica",
            "category_transaction" to "Movimento",
            "category_bill" to "Fattura o ricevuta",
            "category_delivery" to "Consegna",
            "category_travel" to "Viaggio",
            "category_fraud" to "Possibile frode",
            "category_general" to "Messaggio",
            "risk_low" to "basso",
            "risk_medium" to "medio",
            "risk_high" to "alto",
            "risk_unknown" to "sconosciuto"
        ),
        "zh" to mapOf(
            "device_messages" to "设备短信",
            "analyze_link" to "分析链接",
            "otp_hidden_preview" to "验证码已隐藏",
            "privacy_initial" to "短信保留在 Android 设备上；Voxera 不会将其发送到服务器。",
            "read_permission_missing" to "未授予短信读取权限。",
            "no_messages" to "没有可用短信。",
            "read_count" to "已在本地读取 {count} 条短信，未进行传输。",
            "read_failed" to "Android 阻止读取短信。请检查权限和系统限制。",
            "permission_denied" to "权限被拒绝，未读取短信。",
            "title" to "本地短信收件箱",
            "subtitle" to "自愿查询；最多 80 条。列表中会隐藏 OTP 验证码。",
            "loading" to "加载中...",
            "consult_sms" to "查看短信",
            "no_composer" to "Android 上没有可用的短信编辑器。",
            "compose_sms" to "编写短信",
            "unknown_sender" to "未知发件人",
            "possible_scam" to "可能存在诈骗迹象",
            "classification" to "分类：{value}",
            "risk_score" to "参考风险：{risk} · {score}/100",
            "otp_hidden_dialog" to "验证码已隐藏，以避免意外泄露。",
            "show_message" to "显示此短信",
            "review_link" to "检查短信中的链接",
            "close" to "关闭",
            "analyze_link_item" to "分析链接 {index}：",
            "filter_delivery_note" to "此过滤器不会删除或阻止 Android 接收短信。",
            "family_alert_sent" to "已发送 Family 警报，未包含短信内容。",
            "alert_family" to "通知 Voxera Family",
            "blocked_count" to "Voxera 中已屏蔽：{count}。",
            "full_text_explicit_verify" to "仅在点击验证时才会传输完整文本。",
            "family_minimized_data" to "Family 仅接收风险类型，并在可用时接收发件人号码的末几位。",
            "hide_blocked_senders" to "隐藏本地已屏蔽的发件人",
            "category_otp" to "验证码",
            "category_transaction" to "交易",
            "category_bill" to "账单或收据",
            "category_delivery" to "配送",
            "category_travel" to "出行",
            "category_fraud" to "可能的欺诈",
            "category_general" to "短信",
            "risk_low" to "低",
            "risk_medium" to "中",
            "risk_high" to "高",
            "risk_unknown" to "未知"
        ),
        "ja" to mapOf(
            "device_messages" to "端末のSMS",
            "analyze_link" to "リンクを分析",
            "otp_hidden_preview" to "確認コードを非表示",
            "privacy_initial" to "メッセージは Android 内に保持され、Voxera のサーバーには送信されません。",
            "read_permission_missing" to "SMS読み取り権限が許可されていません。",
            "no_messages" to "利用可能なメッセージはありません。",
            "read_count" to "{count} 件のメッセージを端末内で読み取りました。送信はされていません。",
            "read_failed" to "Android がSMSの読み取りを拒否しました。権限とシステム制限を確認してください。",
            "permission_denied" to "権限が拒否されました。SMSは読み取られていません。",
            "title" to "ローカルSMS受信箱",
            "subtitle" to "任意の確認です。最大80件。OTPコードは一覧では非表示になります。",
            "loading" to "読み込み中...",
            "consult_sms" to "SMSを確認",
            "no_composer" to "Android に利用可能なSMS作成アプリがありません。",
            "compose_sms" to "SMSを作成",
            "unknown_sender" to "不明な送信者",
            "possible_scam" to "詐欺の可能性を示す兆候",
            "classification" to "分類：{value}",
            "risk_score" to "参考リスク：{risk} · {score}/100",
            "otp_hidden_dialog" to "誤って公開しないよう確認コードを非表示にしています。",
            "show_message" to "このメッセージを表示",
            "review_link" to "メッセージのリンクを確認",
            "close" to "閉じる",
            "analyze_link_item" to "リンク {index} を分析：",
            "filter_delivery_note" to "このフィルターは Android のSMS配信を削除またはブロックしません。",
            "family_alert_sent" to "SMS本文を含めずに Family アラートを送信しました。",
            "alert_family" to "Voxera Family に通知",
            "blocked_count" to "Voxera でブロック済み：{count}。",
            "full_text_explicit_verify" to "全文は確認をタップした場合にのみ送信されます。",
            "family_minimized_data" to "Family にはリスクの種類と、利用可能な場合のみ送信者番号の末尾の数字が送られます。",
            "hide_blocked_senders" to "ローカルでブロックした送信者を非表示",
            "category_otp" to "確認コード",
            "category_transaction" to "取引",
            "category_bill" to "請求書または領収書",
            "category_delivery" to "配送",
            "category_travel" to "旅行",
            "category_fraud" to "詐欺の可能性",
            "category_general" to "メッセージ",
            "risk_low" to "低",
            "risk_medium" to "中",
            "risk_high" to "高",
            "risk_unknown" to "不明"
        ),
        "ar" to mapOf(
            "device_messages" to "رسائل الجهاز",
            "analyze_link" to "تحليل الرابط",
            "otp_hidden_preview" to "رمز التحقق مخفي",
            "privacy_initial" to "تبقى الرسائل على Android؛ ولا يرسلها Voxera إلى خادمه.",
            "read_permission_missing" to "لم يتم منح إذن قراءة رسائل SMS.",
            "no_messages" to "لا توجد رسائل متاحة.",
            "read_count" to "تمت قراءة {count} رسالة محليًا. لم يتم إرسال أي منها.",
            "read_failed" to "منع Android قراءة رسائل SMS. تحقق من الإذن وقيود النظام.",
            "permission_denied" to "تم رفض الإذن. لم تتم قراءة رسائل SMS.",
            "title" to "صندوق SMS المحلي",
            "subtitle" to "وصول اختياري؛ حتى 80 سجلًا. يتم إخفاء رموز OTP في القائمة.",
            "loading" to "جارٍ التحميل...",
            "consult_sms" to "عرض SMS",
            "no_composer" to "لا يتوفر تطبيق لإنشاء رسائل SMS على Android.",
            "compose_sms" to "إنشاء SMS",
            "unknown_sender" to "مرسل غير معروف",
            "possible_scam" to "مؤشرات على احتيال محتمل",
            "classification" to "التصنيف: {value}",
            "risk_score" to "المخاطر الإرشادية: {risk} · {score}/100",
            "otp_hidden_dialog" to "تم إخفاء رمز التحقق لمنع كشفه عن طريق الخطأ.",
            "show_message" to "إظهار هذه الرسالة",
            "review_link" to "فحص رابط الرسالة",
            "close" to "إغلاق",
            "analyze_link_item" to "تحليل الرابط {index}: ",
            "filter_delivery_note" to "هذا المرشح لا يحذف رسائل SMS ولا يمنع وصولها على Android.",
            "family_alert_sent" to "تم إرسال تنبيه Family بدون محتوى رسالة SMS.",
            "alert_family" to "تنبيه Voxera Family",
            "blocked_count" to "المحظورون في Voxera: {count}. ",
            "full_text_explicit_verify" to "لا يتم إرسال النص الكامل إلا عند الضغط على تحقق.",
            "family_minimized_data" to "يتلقى Family نوع المخاطر فقط، وعند توفرها آخر أرقام المرسل.",
            "hide_blocked_senders" to "إخفاء المرسلين المحظورين محليًا",
            "category_otp" to "رمز تحقق",
            "category_transaction" to "معاملة",
            "category_bill" to "فاتورة أو إيصال",
            "category_delivery" to "توصيل",
            "category_travel" to "سفر",
            "category_fraud" to "احتيال محتمل",
            "category_general" to "رسالة",
            "risk_low" to "منخفض",
            "risk_medium" to "متوسط",
            "risk_high" to "مرتفع",
            "risk_unknown" to "غير معروف"
        )
    )

    /**
     * Uses the English key set as the reference list that complete checks other locales against.
     * The map literal contains "en", so in practice this is the English keys, and the emptySet
     * branch only matters if that entry is removed. If this set were empty, complete would return
     * true for every locale that has a map, because all() is true on an empty collection.
     */
    internal val requiredKeys: Set<String> = texts["en"]?.keys ?: emptySet()

    /**
     * Returns a display string for key in the locale that localeTag resolves to, falling back to
     * English when that locale or that key is missing. A null tag is accepted and passed straight
     * to NativeLocales.normalize.
     */
    fun text(localeTag: String?, key: String): String {
        // Normalizing first matters because the map is keyed by the short codes listed in texts; a
        // raw tag that does not exactly equal one of those codes would never match and would
        // always fall through to English.
        val locale = NativeLocales.normalize(localeTag)
        // The fallback runs in three steps: the resolved locale, then English, then the key
        // itself. For example, "title" with a tag that resolves to "de" returns "Lokaler
        // SMS-Eingang". A tag that resolves to a code not in the map gives the English "Local SMS
        // inbox". An unknown key such as "foo" gives back "foo" itself, which makes a missing
        // entry visible on screen instead of causing a crash. An empty string stored for a key
        // would be returned as it is, because the elvis operator only skips null.
        return texts[locale]?.get(key) ?: texts["en"]?.get(key) ?: key
    }

    /**
     * Looks up the template through text, so it follows the same locale and English fallback, and
     * then substitutes each name-to-value pair. Values are inserted exactly as given. For
     * risk_score, a caller that wants a translated risk word passes the output of risk rather than
     * a raw code. A placeholder with no matching pair stays in the output as literal {name} text,
     * and a pair whose name does not appear in the template has no effect.
     */
    fun format(localeTag: String?, key: String, vararg values: Pair<String, String>): String {
        // This is a var because each pair produces a new string from the previous result; Kotlin
        // strings are immutable, and replace returns a copy.
        var output = text(localeTag, key)
        // The "{$name}" template produces a brace, the pair's name and a closing brace, for
        // example "{count}". String.replace changes every occurrence, not just the first. The
        // pairs are applied in the order they were passed, so a value that itself contains a later
        // pair's placeholder text is also substituted. As a worked case, "risk_score" in "es" with
        // "risk" to "alto" and "score" to "72" becomes "Riesgo orientativo: {risk} · {score}/100",
        // then "Riesgo orientativo: alto · {score}/100", and finally "Riesgo orientativo: alto ·
        // 72/100".
        values.forEach { (name, value) ->
            output = output.replace("{$name}", value)
        }
        // With no pairs the loop does nothing, and the result is exactly what text returned,
        // including any placeholders that were not filled.
        return output
    }

    /**
     * Turns a message category code into its localized label. Matching is exact and
     * case-sensitive, so "bill" gives "Bill or receipt" in English, while "Bill", an empty string
     * or any new code falls into the else branch and shows the generic category_general label
     * ("Message"). A new category needs both a branch here and a category_ key in the locale maps;
     * without the key, text returns the raw key string.
     */
    fun category(localeTag: String?, category: String): String = when (category) {
        "otp" -> text(localeTag, "category_otp")
        "transaction" -> text(localeTag, "category_transaction")
        "bill" -> text(localeTag, "category_bill")
        "delivery" -> text(localeTag, "category_delivery")
        "travel" -> text(localeTag, "category_travel")
        "fraud" -> text(localeTag, "category_fraud")
        else -> text(localeTag, "category_general")
    }

    /**
     * Turns a risk level code into its localized word. The parameter is nullable and a null input,
     * like any string other than exactly "low", "medium" or "high", gives the risk_unknown word.
     * For example, "high" with a tag that resolves to "fr" returns "élevé", and "HIGH" returns
     * "inconnu" because matching is case-sensitive. The result is suitable as the {risk} value in
     * format for risk_score.
     */
    fun risk(localeTag: String?, risk: String?): String = when (risk) {
        "low" -> text(localeTag, "risk_low")
        "medium" -> text(localeTag, "risk_medium")
        "high" -> text(localeTag, "risk_high")
        else -> text(localeTag, "risk_unknown")
    }

    /**
     * Reports whether the locale that localeTag resolves to has its own non-blank string for every
     * English key. Unlike text, it never falls back to English, so it tells whether a translation
     * is actually whole rather than merely usable. Unlike the other functions it does not accept a
     * null tag.
     */
    fun complete(localeTag: String): Boolean {
        // Returns false straight away when the normalized code has no map at all. This is the case
        // where text would silently show English for every key.
        val translation = texts[NativeLocales.normalize(localeTag)] ?: return false
        // Each English key must be present and must contain more than whitespace in this locale.
        // Keys that exist only in this locale are ignored, and isNullOrBlank treats a missing key
        // (null) the same as "" or "  ". For example, if "pt" lacked "close", complete would
        // return false, while text for that key would still return the English "Close".
        return requiredKeys.all { key -> !translation[key].isNullOrBlank() }
    }
}
