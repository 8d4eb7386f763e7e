/*
 * Supplies the ScamFeed screen's user-facing strings in nine languages from one in-memory table.
 * Each key maps to a list whose positions follow the language order in supported, so a locale tag
 * is turned into one list position and that position picks the string. text is the base lookup.
 * format fills {name} placeholders in a looked-up string, category turns a report category id into
 * its label, and complete reports whether one language has a full, non-blank set. Lookups fall
 * back to English and then to the raw key instead of throwing. The table is read-only, so calls
 * need no setup or order.
 */
package com.dordalix.voxera.nativepreview

/**
 * Held as a Kotlin object, so the table is built once on first access and shared by all callers.
 */
object NativeScamFeedText {
    /**
     * Order matters here. index returns a position in this list, and the text lists store their
     * translations in this same order. English sits at position 1, which index and text use as the
     * fallback. Adding a language means adding its string at the same position in every list in
     * texts. If a language is added here alone, complete returns false for every locale, because
     * its size check no longer matches.
     */
    private val supported = listOf("es", "en", "pt", "fr", "de", "it", "zh", "ja", "ar")
    /**
     * Keys are the identifiers callers pass to text and format. title_hint and body_hint only
     * state limits as text, and nothing in this object enforces them. votes_row carries {country},
     * {date} and {votes} placeholders that format replaces. Those tokens must stay spelled the
     * same in each language, or that language shows the raw braces. The cat_ keys are the targets
     * of category's id mapping.
     */
    private val texts = mapOf(
        "loading_reports" to listOf("Leyendo reportes reales de la comunidad...", "Loading real community reports...", "Lendo relatos reais da comunidade...", "Lecture des signalements réels de la communauté...", "Echte Community-Meldungen werden geladen...", "Lettura delle segnalazioni reali della community...", "正在读取社区真实报告...", "コミュニティの実際の報告を読み込んでいます...", "جارٍ قراءة بلاغات المجتمع الفعلية..."),
        "login_required" to listOf("Inicia sesión en Cuenta Voxera para consultar reportes.", "Sign in to your Voxera Account to view reports.", "Entre na sua Conta Voxera para consultar os relatos.", "Connectez-vous à votre compte Voxera pour consulter les signalements.", "Melde dich bei deinem Voxera-Konto an, um Meldungen anzusehen.", "Accedi al tuo account Voxera per consultare le segnalazioni.", "登录 Voxera 账户以查看报告。", "レポートを確認するには Voxera アカウントにログインしてください。", "سجّل الدخول إلى حساب Voxera لعرض البلاغات."),
        "empty_filter" to listOf("Sin publicaciones para este filtro.", "No posts for this filter.", "Nenhuma publicação para este filtro.", "Aucune publication pour ce filtre.", "Keine Beiträge für diesen Filter.", "Nessuna pubblicazione per questo filtro.", "此筛选条件下没有帖子。", "このフィルターに一致する投稿はありません。", "لا توجد منشورات لهذا المرشح."),
        "community_notice" to listOf("Reportes publicados por la comunidad; no son hechos comprobados.", "Reports published by the community; they are not verified facts.", "Relatos publicados pela comunidade; não são fatos comprovados.", "Signalements publiés par la communauté ; ce ne sont pas des faits vérifiés.", "Von der Community veröffentlichte Meldungen; sie sind keine bestätigten Tatsachen.", "Segnalazioni pubblicate dalla community; non sono fatti verificati.", "社区发布的报告；并非经过证实的事实。", "コミュニティによる報告であり、確認済みの事実ではありません。", "بلاغات نشرها المجتمع؛ وليست حقائق مثبتة."),
        "title" to listOf("ScamFeed · alertas comunitarias", "ScamFeed · community alerts", "ScamFeed · alertas da comunidade", "ScamFeed · alertes communautaires", "ScamFeed · Community-Warnungen", "ScamFeed · avvisi della community", "ScamFeed · 社区警报", "ScamFeed · コミュニティ警告", "ScamFeed · تنبيهات المجتمع"),
        "subtitle" to listOf("Los reportes son experiencias compartidas, no pruebas de fraude. Las denuncias se moderan; evita publicar datos personales.", "Reports are shared experiences, not proof of fraud. Reports are moderated; avoid publishing personal data.", "Os relatos são experiências compartilhadas, não provas de fraude. As denúncias são moderadas; evite publicar dados pessoais.", "Les signalements sont des expériences partagées, pas des preuves de fraude. Ils sont modérés ; évitez de publier des données personnelles.", "Meldungen sind geteilte Erfahrungen und kein Betrugsnachweis. Sie werden moderiert; veröffentliche keine persönlichen Daten.", "Le segnalazioni sono esperienze condivise, non prove di frode. Sono moderate; evita di pubblicare dati personali.", "报告是用户分享的经历，并非欺诈证据。举报会经过审核；请勿发布个人信息。", "報告は共有された体験であり、詐欺の証拠ではありません。モデレーション対象のため、個人情報を投稿しないでください。", "البلاغات تجارب يشاركها المستخدمون وليست دليلًا على الاحتيال. تخضع للمراجعة؛ تجنب نشر البيانات الشخصية."),
        "refresh" to listOf("Actualizar", "Refresh", "Atualizar", "Actualiser", "Aktualisieren", "Aggiorna", "刷新", "更新", "تحديث"),
        "close_form" to listOf("Cerrar formulario", "Close form", "Fechar formulário", "Fermer le formulaire", "Formular schließen", "Chiudi modulo", "关闭表单", "フォームを閉じる", "إغلاق النموذج"),
        "publish_alert" to listOf("Publicar alerta", "Publish alert", "Publicar alerta", "Publier l'alerte", "Warnung veröffentlichen", "Pubblica avviso", "发布警报", "警告を投稿", "نشر تنبيه"),
        "new_alert" to listOf("Nueva alerta", "New alert", "Novo alerta", "Nouvelle alerte", "Neue Warnung", "Nuovo avviso", "新警报", "新しい警告", "تنبيه جديد"),
        "category" to listOf("Categoría", "Category", "Categoria", "Catégorie", "Kategorie", "Categoria", "类别", "カテゴリ", "الفئة"),
        "title_hint" to listOf("Título (6–90 caracteres)", "Title (6–90 characters)", "Título (6–90 caracteres)", "Titre (6–90 caractères)", "Titel (6–90 Zeichen)", "Titolo (6–90 caratteri)", "标题（6–90 个字符）", "タイトル（6～90文字）", "العنوان (6–90 حرفًا)"),
        "body_hint" to listOf("Describe lo ocurrido sin nombres, teléfonos ni contraseñas", "Describe what happened without names, phone numbers, or passwords", "Descreva o ocorrido sem nomes, telefones ou senhas", "Décrivez ce qui s'est passé sans noms, numéros de téléphone ni mots de passe", "Beschreibe den Vorfall ohne Namen, Telefonnummern oder Passwörter", "Descrivi l'accaduto senza nomi, numeri di telefono o password", "描述发生的情况，不要包含姓名、电话号码或密码", "氏名、電話番号、パスワードを含めずに状況を説明してください", "صِف ما حدث دون أسماء أو أرقام هواتف أو كلمات مرور"),
        "consent" to listOf("Autorizo publicar este texto ante la comunidad y acepto su moderación.", "I authorize this text to be published to the community and accept moderation.", "Autorizo a publicação deste texto para a comunidade e aceito a moderação.", "J'autorise la publication de ce texte auprès de la communauté et j'accepte sa modération.", "Ich stimme der Veröffentlichung dieses Textes in der Community und seiner Moderation zu.", "Autorizzo la pubblicazione di questo testo nella community e ne accetto la moderazione.", "我同意向社区发布此文本并接受审核。", "この文章をコミュニティに公開し、モデレーションを受けることに同意します。", "أوافق على نشر هذا النص للمجتمع وعلى خضوعه للمراجعة."),
        "published" to listOf("Alerta publicada; otras personas pueden reportarla a moderación.", "Alert published; other people can report it for moderation.", "Alerta publicado; outras pessoas podem denunciá-lo para moderação.", "Alerte publiée ; d'autres personnes peuvent la signaler pour modération.", "Warnung veröffentlicht; andere können sie zur Moderation melden.", "Avviso pubblicato; altre persone possono segnalarlo alla moderazione.", "警报已发布；其他人可以将其举报给审核团队。", "警告を投稿しました。他のユーザーはモデレーションに報告できます。", "تم نشر التنبيه؛ ويمكن للآخرين الإبلاغ عنه للمراجعة."),
        "publishing" to listOf("Publicando...", "Publishing...", "Publicando...", "Publication...", "Wird veröffentlicht...", "Pubblicazione...", "正在发布...", "投稿中...", "جارٍ النشر..."),
        "all_categories" to listOf("Todas las categorías", "All categories", "Todas as categorias", "Toutes les catégories", "Alle Kategorien", "Tutte le categorie", "所有类别", "すべてのカテゴリ", "كل الفئات"),
        "filter" to listOf("Filtro", "Filter", "Filtro", "Filtre", "Filter", "Filtro", "筛选", "フィルター", "مرشح"),
        "all" to listOf("Todas", "All", "Todas", "Toutes", "Alle", "Tutte", "全部", "すべて", "الكل"),
        "votes_row" to listOf("{country} · {date} · {votes} votos", "{country} · {date} · {votes} votes", "{country} · {date} · {votes} votos", "{country} · {date} · {votes} votes", "{country} · {date} · {votes} Stimmen", "{country} · {date} · {votes} voti", "{country} · {date} · {votes} 票", "{country} · {date} · {votes} 票", "{country} · {date} · {votes} أصوات"),
        "remove_vote" to listOf("Quitar voto", "Remove vote", "Remover voto", "Retirer le vote", "Stimme entfernen", "Rimuovi voto", "取消投票", "投票を取り消す", "إزالة التصويت"),
        "useful" to listOf("Útil", "Useful", "Útil", "Utile", "Hilfreich", "Utile", "有用", "役に立った", "مفيد"),
        "withdraw_report" to listOf("Retirar denuncia", "Withdraw report", "Retirar denúncia", "Retirer le signalement", "Meldung zurückziehen", "Ritira segnalazione", "撤回举报", "報告を取り下げる", "سحب البلاغ"),
        "report" to listOf("Denunciar", "Report", "Denunciar", "Signaler", "Melden", "Segnala", "举报", "報告", "إبلاغ"),
        "delete" to listOf("Eliminar", "Delete", "Excluir", "Supprimer", "Löschen", "Elimina", "删除", "削除", "حذف"),
        "delete_publication" to listOf("Eliminar publicación", "Delete post", "Excluir publicação", "Supprimer la publication", "Beitrag löschen", "Elimina pubblicazione", "删除帖子", "投稿を削除", "حذف المنشور"),
        "confirm_report" to listOf("Confirmar denuncia", "Confirm report", "Confirmar denúncia", "Confirmer le signalement", "Meldung bestätigen", "Conferma segnalazione", "确认举报", "報告を確認", "تأكيد البلاغ"),
        "confirm_vote" to listOf("Confirmar voto", "Confirm vote", "Confirmar voto", "Confirmer le vote", "Stimme bestätigen", "Conferma voto", "确认投票", "投票を確認", "تأكيد التصويت"),
        "delete_text" to listOf("Eliminarás tu publicación de la comunidad.", "You will delete your community post.", "Você excluirá sua publicação da comunidade.", "Vous supprimerez votre publication de la communauté.", "Du löschst deinen Community-Beitrag.", "Eliminerai la tua pubblicazione dalla community.", "你将删除自己的社区帖子。", "コミュニティへの自分の投稿を削除します。", "ستحذف منشورك من المجتمع."),
        "flag_text" to listOf("La denuncia será contabilizada para moderación, no prueba que exista fraude.", "The report will be counted for moderation; it does not prove fraud.", "A denúncia será contabilizada para moderação; não prova que exista fraude.", "Le signalement sera comptabilisé pour modération ; il ne prouve pas l'existence d'une fraude.", "Die Meldung wird für die Moderation erfasst; sie beweist keinen Betrug.", "La segnalazione sarà conteggiata per la moderazione; non dimostra una frode.", "举报将用于审核，但不能证明存在欺诈。", "報告はモデレーション用に記録されますが、詐欺の存在を証明するものではありません。", "سيُحتسب البلاغ للمراجعة، لكنه لا يثبت وجود احتيال."),
        "vote_text" to listOf("Registrarás o retirarás tu voto sobre el reporte.", "You will add or remove your vote on the report.", "Você registrará ou removerá seu voto no relato.", "Vous ajouterez ou retirerez votre vote sur le signalement.", "Du gibst deine Stimme für die Meldung ab oder entfernst sie.", "Aggiungerai o rimuoverai il tuo voto sulla segnalazione.", "你将添加或取消对此报告的投票。", "この報告への投票を追加または取り消します。", "ستضيف تصويتك على البلاغ أو تزيله."),
        "operation_registered" to listOf("Operación registrada por el servidor.", "Operation registered by the server.", "Operação registrada pelo servidor.", "Opération enregistrée par le serveur.", "Vorgang vom Server registriert.", "Operazione registrata dal server.", "服务器已记录操作。", "サーバーに操作が記録されました。", "تم تسجيل العملية بواسطة الخادم."),
        "confirm" to listOf("Confirmar", "Confirm", "Confirmar", "Confirmer", "Bestätigen", "Conferma", "确认", "確認", "تأكيد"),
        "cancel" to listOf("Cancelar", "Cancel", "Cancelar", "Annuler", "Abbrechen", "Annulla", "取消", "キャンセル", "إلغاء"),
        "cat_phishing_sms" to listOf("SMS sospechoso", "Suspicious SMS", "SMS suspeito", "SMS suspect", "Verdächtige SMS", "SMS sospetto", "可疑短信", "不審なSMS", "رسالة SMS مشبوهة"),
        "cat_fake_bank" to listOf("Suplantación bancaria", "Bank impersonation", "Falsa identidade bancária", "Usurpation bancaire", "Bank-Imitation", "Falsa identità bancaria", "冒充银行", "銀行なりすまし", "انتحال صفة بنك"),
        "cat_virtual_kidnapping" to listOf("Secuestro virtual", "Virtual kidnapping", "Sequestro virtual", "Enlèvement virtuel", "Virtuelle Entführung", "Sequestro virtuale", "虚拟绑架", "バーチャル誘拐", "اختطاف افتراضي"),
        "cat_extortion" to listOf("Extorsión", "Extortion", "Extorsão", "Extorsion", "Erpressung", "Estorsione", "敲诈", "恐喝", "ابتزاز"),
        "cat_fake_delivery" to listOf("Paquetería falsa", "Fake delivery", "Entrega falsa", "Fausse livraison", "Gefälschte Lieferung", "Consegna falsa", "虚假配送", "偽の配送", "توصيل مزيف"),
        "cat_fake_job" to listOf("Empleo falso", "Fake job", "Emprego falso", "Fausse offre d'emploi", "Gefälschtes Stellenangebot", "Falso lavoro", "虚假招聘", "偽の求人", "وظيفة مزيفة"),
        "cat_investment" to listOf("Inversión sospechosa", "Suspicious investment", "Investimento suspeito", "Investissement suspect", "Verdächtige Investition", "Investimento sospetto", "可疑投资", "不審な投資", "استثمار مشبوه"),
        "cat_marketplace" to listOf("Compraventa", "Marketplace", "Compra e venda", "Place de marché", "Marktplatz", "Compravendita", "交易平台", "マーケットプレイス", "سوق إلكتروني"),
        "cat_impersonation" to listOf("Suplantación de identidad", "Impersonation", "Falsidade de identidade", "Usurpation d'identité", "Identitätsvortäuschung", "Furto d'identità", "身份冒充", "なりすまし", "انتحال هوية"),
        "cat_robocall" to listOf("Robollamadas", "Robocalls", "Chamadas automáticas", "Appels automatisés", "Robocalls", "Chiamate automatiche", "自动骚扰电话", "自動音声電話", "مكالمات آلية"),
        "cat_other" to listOf("Otro reporte", "Other report", "Outro relato", "Autre signalement", "Andere Meldung", "Altra segnalazione", "其他报告", "その他の報告", "بلاغ آخر")
    )
    /**
     * Exposes the table's key set without the translations, so other code in the module can
     * compare against it. It cannot change at run time, since texts is built once from a read-only
     * mapOf and never modified here.
     */
    internal val requiredKeys: Set<String> = texts.keys
    // Unsupported locales fall back to English.
    private fun index(localeTag: String?) = NativeLocales.normalize(localeTag).let { supported.indexOf(it).takeIf { i -> i >= 0 } ?: 1 }
    /**
     * An unknown key returns the key itself, so a missing entry shows up as text instead of an
     * exception. index passes the tag through NativeLocales.normalize and looks the result up in
     * supported. A miss gives -1, which becomes 1, English. For example, if normalize yields "ja",
     * index is 7 and the Japanese string comes back; if it yields "ko", index is 1 and English
     * comes back. If a list were shorter than the index, getOrElse would fall back to the English
     * entry, and then to the key.
     */
    fun text(localeTag: String?, key: String): String { val values = texts[key] ?: return key; val index = index(localeTag); return values.getOrElse(index) { values.getOrElse(1) { key } } }
    /**
     * Placeholders are replaced one pair at a time in argument order, and each plain replace
     * changes every occurrence of {name}. For example, format("en", "votes_row", "country" to
     * "MX", "date" to "D", "votes" to "12") starts from "{country} · {date} · {votes} votes" and
     * ends as "MX · D · 12 votes". A name with no matching placeholder changes nothing, and a
     * placeholder with no pair stays in the output as written. An unknown key yields the key
     * itself with the same replacements applied.
     */
    fun format(localeTag: String?, key: String, vararg values: Pair<String, String>): String { var result = text(localeTag, key); values.forEach { (name, value) -> result = result.replace("{$name}", value) }; return result }
    /**
     * Each known id maps to its cat_ key. null maps to the generic filter label, and any other id
     * is returned unchanged, so an unlisted category still shows its raw id. For example, with a
     * tag that resolves to German, category(tag, "fake_job") gives "Gefälschtes Stellenangebot",
     * category(tag, null) gives "Filter" and category(tag, "crypto") gives "crypto". Adding a
     * category needs both a cat_ entry in texts and a branch here, or the raw id is shown.
     */
    fun category(localeTag: String?, id: String?): String = when (id) { "phishing_sms" -> text(localeTag, "cat_phishing_sms"); "fake_bank" -> text(localeTag, "cat_fake_bank"); "virtual_kidnapping" -> text(localeTag, "cat_virtual_kidnapping"); "extortion" -> text(localeTag, "cat_extortion"); "fake_delivery" -> text(localeTag, "cat_fake_delivery"); "fake_job" -> text(localeTag, "cat_fake_job"); "investment" -> text(localeTag, "cat_investment"); "marketplace" -> text(localeTag, "cat_marketplace"); "impersonation" -> text(localeTag, "cat_impersonation"); "robocall" -> text(localeTag, "cat_robocall"); "other" -> text(localeTag, "cat_other"); null -> text(localeTag, "filter"); else -> id }
    /**
     * Returns true only when every list has exactly as many entries as supported and the entry at
     * this locale's position is neither empty nor whitespace-only. The size check comes first and
     * && stops there, so it[i] is read only on lists long enough for any position index can
     * return. An unsupported tag resolves to position 1. In that case the result describes
     * English, not the requested language. Unlike the other functions, the tag here is a non-null
     * String.
     */
    fun complete(localeTag: String): Boolean { val i = index(localeTag); return texts.values.all { it.size == supported.size && it[i].isNotBlank() } }
}
