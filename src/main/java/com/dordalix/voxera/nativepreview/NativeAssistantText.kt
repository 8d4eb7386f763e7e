/*
 * Supplies the assistant preview's user-facing strings in nine languages, each looked up by a
 * string key. A locale tag is normalized through NativeLocales and matched against the supported
 * language list to get a column position. That position picks one entry from the key's translation
 * list, and any locale that doesn't match uses the English column. format adds named-placeholder
 * substitution on top of text, and status turns fixed Spanish status strings into the matching
 * localized entry. complete and getRequiredKeys let other code check whether a locale is covered
 * and list every key.
 */
package com.dordalix.voxera.nativepreview

/**
 * Holds no mutable state: every function only reads the two read-only collections below, which are
 * built once when the object is first accessed.
 */
object NativeAssistantText {
    /**
     * The order here is the contract for the whole table. Position i is column i in every
     * translation list in texts, so "es" is column 0, "en" column 1 and "ar" column 8. Reordering
     * this list without reordering every list below would show the wrong language. The index
     * fallback also depends on "en" staying at position 1.
     */
    private val supported = listOf("es", "en", "pt", "fr", "de", "it", "zh", "ja", "ar")

    /**
     * Each value lists its translations in exactly the order of supported, one entry per language.
     * Braced tokens such as {plan}, {count} and {mode} are returned untouched by text and are
     * filled in only through format. Adding a language means appending its code to supported and
     * one entry at the same position to every list here. Until then, complete reports false for
     * that locale. mapOf keeps insertion order, so keys iterate in the order written.
     */
    private val texts = mapOf(
        "refresh_plan" to listOf("Actualizar estado del plan", "Refresh plan status", "Atualizar estado do plano", "Actualiser le statut du forfait", "Tarifstatus aktualisieren", "Aggiorna lo stato del piano", "刷新方案状态", "プランの状態を更新", "تحديث حالة الاشتراك"),
        "replay_guide" to listOf("Repetir guía de inicio", "Replay getting-started guide", "Repetir guia inicial", "Rejouer le guide de démarrage", "Einführungsanleitung erneut anzeigen", "Ripeti guida introduttiva", "重新查看入门指南", "開始ガイドをもう一度見る", "إعادة دليل البدء"),
        "intro" to listOf(
            "Asistente preventivo de Voxera. El servidor valida tu plan y los límites de uso.",
            "Voxera preventive assistant. The server validates your plan and usage limits.",
            "Assistente preventivo do Voxera. O servidor valida seu plano e os limites de uso.",
            "Assistant préventif Voxera. Le serveur valide votre forfait et les limites d'utilisation.",
            "Präventiver Voxera-Assistent. Der Server prüft deinen Tarif und die Nutzungslimits.",
            "Assistente preventivo Voxera. Il server verifica il tuo piano e i limiti di utilizzo.",
            "Voxera 预防性助手。服务器会验证你的方案和使用限制。",
            "Voxera の予防アシスタントです。サーバーがプランと利用制限を確認します。",
            "مساعد Voxera الوقائي. يتحقق الخادم من خطتك وحدود الاستخدام."
        ),
        "login_required" to listOf("Inicia sesión para utilizar DordaLixIA.", "Sign in to use DordaLixIA.", "Entre para usar o DordaLixIA.", "Connectez-vous pour utiliser DordaLixIA.", "Melde dich an, um DordaLixIA zu verwenden.", "Accedi per utilizzare DordaLixIA.", "请登录以使用 DordaLixIA。", "DordaLixIA を利用するにはログインしてください。", "سجّل الدخول لاستخدام DordaLixIA."),
        "verifying_plan" to listOf("Verificando tu plan...", "Verifying your plan...", "Verificando seu plano...", "Vérification de votre forfait...", "Dein Tarif wird geprüft...", "Verifica del piano...", "正在验证你的方案...", "プランを確認しています...", "جارٍ التحقق من خطتك..."),
        "available_premium_business" to listOf("Disponible con Premium o Business", "Available with Premium or Business", "Disponível com Premium ou Business", "Disponible avec Premium ou Business", "Verfügbar mit Premium oder Business", "Disponibile con Premium o Business", "适用于 Premium 或 Business", "Premium または Business で利用可能", "متاح مع Premium أو Business"),
        "basic_plan_note" to listOf(
            "El plan Básico conserva mensajería, llamadas y protección local. DordaLixIA requiere un entitlement activo.",
            "The Basic plan keeps messaging, calls, and local protection. DordaLixIA requires an active entitlement.",
            "O plano Básico mantém mensagens, chamadas e proteção local. O DordaLixIA requer um entitlement ativo.",
            "Le forfait Basique conserve la messagerie, les appels et la protection locale. DordaLixIA nécessite un entitlement actif.",
            "Der Basic-Tarif behält Nachrichten, Anrufe und lokalen Schutz. DordaLixIA benötigt eine aktive Berechtigung.",
            "Il piano Base mantiene messaggistica, chiamate e protezione locale. DordaLixIA richiede un entitlement attivo.",
            "基础方案保留消息、通话和本地保护。DordaLixIA 需要有效授权。",
            "Basic プランではメッセージ、通話、ローカル保護を利用できます。DordaLixIA には有効な権限が必要です。",
            "تحتفظ الخطة الأساسية بالمراسلة والمكالمات والحماية المحلية. يتطلب DordaLixIA استحقاقًا نشطًا."
        ),
        "basic_scam_available" to listOf(
            "Puedes usar Análisis de fraude sin compartir automáticamente tus SMS, contactos o chats.",
            "You can use Scam analysis without automatically sharing your SMS, contacts, or chats.",
            "Você pode usar a Análise de fraude sem compartilhar automaticamente SMS, contatos ou chats.",
            "Vous pouvez utiliser l’analyse de fraude sans partager automatiquement vos SMS, contacts ou discussions.",
            "Du kannst die Betrugsanalyse nutzen, ohne SMS, Kontakte oder Chats automatisch zu teilen.",
            "Puoi usare l’analisi frodi senza condividere automaticamente SMS, contatti o chat.",
            "你可以使用诈骗分析，而不会自动共享短信、联系人或聊天内容。",
            "SMS、連絡先、チャットを自動共有せずに詐欺分析を利用できます。",
            "يمكنك استخدام تحليل الاحتيال دون مشاركة رسائل SMS أو جهات الاتصال أو المحادثات تلقائيًا."
        ),
        "clear_history" to listOf("Limpiar", "Clear", "Limpar", "Effacer", "Leeren", "Cancella", "清除", "消去", "مسح"),
        "authorized_plan" to listOf("Plan autorizado: {plan}", "Authorized plan: {plan}", "Plano autorizado: {plan}", "Forfait autorisé : {plan}", "Autorisierter Tarif: {plan}", "Piano autorizzato: {plan}", "已授权方案：{plan}", "認証済みプラン：{plan}", "الخطة المصرح بها: {plan}"),
        "mode" to listOf("Modo", "Mode", "Modo", "Mode", "Modus", "Modalità", "模式", "モード", "الوضع"),
        "mode_assistant" to listOf("Asistente", "Assistant", "Assistente", "Assistant", "Assistent", "Assistente", "助手", "アシスタント", "المساعد"),
        "mode_scam" to listOf("Análisis de fraude", "Scam analysis", "Análise de fraude", "Analyse de fraude", "Betrugsanalyse", "Analisi frodi", "诈骗分析", "詐欺分析", "تحليل الاحتيال"),
        "prompt_assistant" to listOf("Escribe tu pregunta", "Write your question", "Escreva sua pergunta", "Écrivez votre question", "Schreibe deine Frage", "Scrivi la tua domanda", "输入你的问题", "質問を入力", "اكتب سؤالك"),
        "prompt_scam" to listOf("Describe el mensaje, enlace o situación que quieres analizar", "Describe the message, link, or situation you want to analyze", "Descreva a mensagem, link ou situação que deseja analisar", "Décrivez le message, le lien ou la situation à analyser", "Beschreibe die Nachricht, den Link oder die Situation, die du analysieren möchtest", "Descrivi il messaggio, il link o la situazione da analizzare", "描述你要分析的消息、链接或情况", "分析したいメッセージ、リンク、状況を説明してください", "صف الرسالة أو الرابط أو الموقف الذي تريد تحليله"),
        "prompt_count" to listOf("{count}/3000", "{count}/3000", "{count}/3000", "{count}/3000", "{count}/3000", "{count}/3000", "{count}/3000", "{count}/3000", "{count}/3000"),
        "consent" to listOf(
            "Autorizo enviar solamente el texto que escribí a DordaLixIA. No se adjuntan automáticamente chats, SMS, contactos, claves, contraseñas, OTP ni datos bancarios.",
            "I authorize sending only the text I wrote to DordaLixIA. Chats, SMS, contacts, keys, passwords, OTP codes, and banking data are not attached automatically.",
            "Autorizo enviar somente o texto que escrevi ao DordaLixIA. Chats, SMS, contatos, chaves, senhas, OTP e dados bancários não são anexados automaticamente.",
            "J'autorise l'envoi uniquement du texte que j'ai écrit à DordaLixIA. Les chats, SMS, contacts, clés, mots de passe, OTP et données bancaires ne sont pas joints automatiquement.",
            "Ich erlaube, nur den von mir geschriebenen Text an DordaLixIA zu senden. Chats, SMS, Kontakte, Schlüssel, Passwörter, OTPs und Bankdaten werden nicht automatisch angehängt.",
            "Autorizzo l'invio a DordaLixIA del solo testo che ho scritto. Chat, SMS, contatti, chiavi, password, OTP e dati bancari non vengono allegati automaticamente.",
            "我授权仅将我输入的文本发送给 DordaLixIA。聊天、SMS、联系人、密钥、密码、OTP 和银行数据不会自动附加。",
            "私が入力したテキストのみを DordaLixIA に送信することを許可します。チャット、SMS、連絡先、鍵、パスワード、OTP、銀行情報は自動添付されません。",
            "أوافق على إرسال النص الذي كتبته فقط إلى DordaLixIA. لا يتم إرفاق المحادثات أو SMS أو جهات الاتصال أو المفاتيح أو كلمات المرور أو OTP أو البيانات البنكية تلقائيًا."
        ),
        "consulting_button" to listOf("Consultando...", "Consulting...", "Consultando...", "Consultation...", "Wird abgefragt...", "Consultazione...", "正在咨询...", "問い合わせ中...", "جارٍ الاستشارة..."),
        "safe_analysis" to listOf("Analizar de forma segura", "Analyze safely", "Analisar com segurança", "Analyser en toute sécurité", "Sicher analysieren", "Analizza in sicurezza", "安全分析", "安全に分析", "تحليل بأمان"),
        "ask" to listOf("Preguntar", "Ask", "Perguntar", "Demander", "Fragen", "Chiedi", "提问", "質問する", "اسأل"),
        "analysis_title" to listOf("Análisis preventivo", "Preventive analysis", "Análise preventiva", "Analyse préventive", "Präventive Analyse", "Analisi preventiva", "预防性分析", "予防分析", "تحليل وقائي"),
        "answer_title" to listOf("Respuesta", "Response", "Resposta", "Réponse", "Antwort", "Risposta", "回答", "回答", "الرد"),
        "safety_notice" to listOf(
            "Orientación preventiva; no sustituye servicios de emergencia, peritaje ni asesoría profesional.",
            "Preventive guidance; it does not replace emergency services, expert examination, or professional advice.",
            "Orientação preventiva; não substitui serviços de emergência, perícia nem orientação profissional.",
            "Orientation préventive ; elle ne remplace pas les services d'urgence, l'expertise ni les conseils professionnels.",
            "Präventive Orientierung; sie ersetzt weder Notfalldienste, Sachverständigenprüfung noch professionelle Beratung.",
            "Orientamento preventivo; non sostituisce servizi di emergenza, perizia o consulenza professionale.",
            "预防性指导；不能替代紧急服务、专业鉴定或专业建议。",
            "予防的な案内であり、緊急サービス、専門鑑定、専門家の助言に代わるものではありません。",
            "إرشاد وقائي؛ لا يحل محل خدمات الطوارئ أو الخبرة الفنية أو المشورة المهنية."
        ),
        "capability_notice" to listOf(
            "DordaLixIA no puede cambiar ajustes, bloquear números ni ejecutar acciones por sí mismo.",
            "DordaLixIA cannot change settings, block numbers, or execute actions by itself.",
            "O DordaLixIA não pode alterar configurações, bloquear números nem executar ações por conta própria.",
            "DordaLixIA ne peut pas modifier les réglages, bloquer des numéros ni exécuter des actions de lui-même.",
            "DordaLixIA kann nicht selbstständig Einstellungen ändern, Nummern blockieren oder Aktionen ausführen.",
            "DordaLixIA non può modificare impostazioni, bloccare numeri o eseguire azioni autonomamente.",
            "DordaLixIA 无法自行更改设置、屏蔽号码或执行操作。",
            "DordaLixIA は設定変更、番号のブロック、操作の実行を自動では行えません。",
            "لا يستطيع DordaLixIA تغيير الإعدادات أو حظر الأرقام أو تنفيذ إجراءات من تلقاء نفسه."
        ),
        "status_login" to listOf("Inicia sesión en Más → Cuenta Voxera.", "Sign in under More → Voxera Account.", "Entre em Mais → Conta Voxera.", "Connectez-vous dans Plus → Compte Voxera.", "Melde dich unter Mehr → Voxera-Konto an.", "Accedi in Altro → Account Voxera.", "请在“更多 → Voxera 账户”中登录。", "「その他 → Voxera アカウント」でログインしてください。", "سجّل الدخول من المزيد ← حساب Voxera."),
        "status_authorized" to listOf("Plan autorizado por Voxera.", "Plan authorized by Voxera.", "Plano autorizado pelo Voxera.", "Forfait autorisé par Voxera.", "Tarif von Voxera autorisiert.", "Piano autorizzato da Voxera.", "方案已由 Voxera 授权。", "プランは Voxera により承認されました。", "تم اعتماد الخطة بواسطة Voxera."),
        "status_requires_plan" to listOf("DordaLixIA requiere Premium o Business.", "DordaLixIA requires Premium or Business.", "O DordaLixIA requer Premium ou Business.", "DordaLixIA nécessite Premium ou Business.", "DordaLixIA benötigt Premium oder Business.", "DordaLixIA richiede Premium o Business.", "DordaLixIA 需要 Premium 或 Business。", "DordaLixIA には Premium または Business が必要です。", "يتطلب DordaLixIA اشتراك Premium أو Business."),
        "status_account_verification" to listOf("La cuenta cambió durante la verificación.", "The account changed during verification.", "A conta mudou durante a verificação.", "Le compte a changé pendant la vérification.", "Das Konto wurde während der Prüfung geändert.", "L'account è cambiato durante la verifica.", "验证期间账户发生了变化。", "確認中にアカウントが変更されました。", "تم تغيير الحساب أثناء التحقق."),
        "status_analyzing" to listOf("Analizando señales de posible fraude...", "Analyzing signals of possible fraud...", "Analisando sinais de possível fraude...", "Analyse des signaux de fraude possible...", "Anzeichen für möglichen Betrug werden analysiert...", "Analisi dei segnali di possibile frode...", "正在分析可能的欺诈信号...", "詐欺の可能性を示す兆候を分析しています...", "جارٍ تحليل مؤشرات الاحتيال المحتمل..."),
        "status_consulting" to listOf("Consultando DordaLixIA...", "Consulting DordaLixIA...", "Consultando DordaLixIA...", "Consultation de DordaLixIA...", "DordaLixIA wird abgefragt...", "Consultazione di DordaLixIA...", "正在咨询 DordaLixIA...", "DordaLixIA に問い合わせています...", "جارٍ استشارة DordaLixIA..."),
        "status_account_answer" to listOf("La cuenta cambió. La respuesta anterior fue descartada.", "The account changed. The previous response was discarded.", "A conta mudou. A resposta anterior foi descartada.", "Le compte a changé. La réponse précédente a été supprimée.", "Das Konto wurde geändert. Die vorherige Antwort wurde verworfen.", "L'account è cambiato. La risposta precedente è stata eliminata.", "账户已更改。之前的回答已被丢弃。", "アカウントが変更されました。以前の回答は破棄されました。", "تم تغيير الحساب. تم تجاهل الرد السابق."),
        "status_received" to listOf("Respuesta recibida.", "Response received.", "Resposta recebida.", "Réponse reçue.", "Antwort erhalten.", "Risposta ricevuta.", "已收到回答。", "回答を受信しました。", "تم استلام الرد."),
        "status_empty" to listOf("La respuesta llegó vacía.", "The response was empty.", "A resposta veio vazia.", "La réponse était vide.", "Die Antwort war leer.", "La risposta era vuota.", "回答为空。", "回答が空でした。", "كان الرد فارغًا."),
        "mode_selected" to listOf("Modo {mode} seleccionado.", "{mode} mode selected.", "Modo {mode} selecionado.", "Mode {mode} sélectionné.", "Modus {mode} ausgewählt.", "Modalità {mode} selezionata.", "已选择{mode}模式。", "{mode}モードを選択しました。", "تم اختيار وضع {mode}.")
    )
    /**
     * Taken from the table itself, so the required set can never differ from the keys actually
     * present. Its iteration follows the declaration order above.
     */
    private val requiredKeys = texts.keys

    /**
     * Internal, so it is reachable only from within this module. It returns the same key set on
     * every call.
     */
    internal fun getRequiredKeys(): Set<String> = requiredKeys

    // Unsupported locales fall back to English (index 1).
    private fun index(localeTag: String?): Int {
        // How a tag is normalized is decided in NativeLocales. This function only needs the result
        // to compare equal to one of the codes in supported.
        val value = NativeLocales.normalize(localeTag)
        // indexOf yields -1 when nothing matches, takeIf turns that into null, and the elvis then
        // substitutes 1. For example, "de" gives 4, while "ko" gives -1, then null, then 1, which
        // is English.
        return supported.indexOf(value).takeIf { it >= 0 } ?: 1
    }

    /**
     * Resolves a single key for one locale with no placeholder handling. Callers that need {name}
     * tokens filled go through format, which starts from this result.
     */
    fun text(localeTag: String?, key: String): String {
        // An unknown key returns the key string itself rather than throwing. A misspelled key
        // therefore shows up in the interface as its raw identifier, which makes it easy to spot.
        val values = texts[key] ?: return key
        // There are two fallbacks here. If the list is shorter than the locale's index, the
        // English entry at position 1 is used, and if even that is missing, the key is returned.
        // For example, text("ja", "mode") picks index 7, "モード", and text("fr", "mode") picks index
        // 3, "Mode".
        return values.getOrElse(index(localeTag)) { values.getOrElse(1) { key } }
    }

    /**
     * Each arg is a name-to-value pair written without braces, such as "plan" to "Premium".
     * Passing no args returns the same result as text.
     */
    fun format(localeTag: String?, key: String, vararg args: Pair<String, String>): String {
        // The lookup happens first, so the unknown-key and unknown-locale fallbacks of text apply
        // before any substitution.
        var output = text(localeTag, key)
        // "{$name}" builds the braced token, so ("plan" to "Premium") targets "{plan}". replace
        // swaps every occurrence of the token. Pairs are applied in the order given, so a value
        // that itself contains a later pair's token would be substituted again. A name with no
        // matching token changes nothing, and a token with no pair stays in the output literally.
        // For example, format("es", "authorized_plan", "plan" to "Premium") gives "Plan
        // autorizado: Premium", and format("en", "prompt_count", "count" to "120") gives
        // "120/3000".
        args.forEach { (name, value) -> output = output.replace("{$name}", value) }
        // The result may still contain braces if the caller omitted a pair, as with format("en",
        // "mode_selected"), which returns "{mode} mode selected.".
        return output
    }

    // Maps the Spanish status messages onto their localized text; anything else is returned unchanged.
    fun status(localeTag: String?, value: String): String = when (value) {
        "Verificando tu plan..." -> text(localeTag, "verifying_plan")
        "Inicia sesión en Más → Cuenta Voxera." -> text(localeTag, "status_login")
        "Plan autorizado por Voxera." -> text(localeTag, "status_authorized")
        "DordaLixIA requiere Premium o Business." -> text(localeTag, "status_requires_plan")
        "Analizando señales de posible fraude..." -> text(localeTag, "status_analyzing")
        "Consultando DordaLixIA..." -> text(localeTag, "status_consulting")
        "La cuenta cambió durante la verificación." -> text(localeTag, "status_account_verification")
        "La cuenta cambió. La respuesta anterior fue descartada." -> text(localeTag, "status_account_answer")
        "Respuesta recibida." -> text(localeTag, "status_received")
        else -> value
    }

    /**
     * Checks coverage for one locale across every key rather than looking up any text. The tag is
     * non-null here, unlike in text and format.
     */
    fun complete(localeTag: String): Boolean {
        // Unsupported tags map to English here as well. So complete("ko") checks the English
        // column and reports whether English is full, not whether Korean exists.
        val selected = index(localeTag)
        // The size test comes first, so && short-circuits before it[selected] can throw
        // IndexOutOfBoundsException on a short list. Every key must have exactly as many entries
        // as supported, currently nine, so a list with ten entries fails as surely as one with
        // eight. The chosen entry must also contain non-whitespace text. A single blank string
        // under any key makes the whole locale report false.
        return texts.values.all { it.size == supported.size && it[selected].isNotBlank() }
    }
}
