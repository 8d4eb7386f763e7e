/*
 * Provides the user-facing strings for the encrypted-group screens, held in one in-memory table
 * per language and looked up by message key. Callers pass a raw locale tag. It goes through
 * NativeLocales.normalize before lookup, and missing entries fall back first to English and then
 * to the key itself, so a lookup never yields null. Templates mark slots with braces such as
 * {count} or {name}, and format fills those slots after the lookup. The English table also defines
 * the set of keys that complete uses to judge whether another language is fully translated.
 */
package com.dordalix.voxera.nativepreview

/**
 * Stateless singleton: the tables are built once, on first access, and never change afterwards, so
 * every method is a pure read.
 */
object NativeV3GroupsText {
    /**
     * Outer keys are the language codes that a normalized tag must equal exactly. Inner keys are
     * message ids shared across languages. Values are either literal text or templates whose
     * {placeholder} names must match the pair names callers pass to format; renaming a placeholder
     * in one language only leaves that slot unfilled there.
     */
    private val texts: Map<String, Map<String, String>> = mapOf(
        "es" to mapOf(
            "loading" to "Cargando grupos cifrados…", "synced" to "Grupos sincronizados.", "protected" to "Grupo Aegis V3 protegido · {count} integrantes.", "channels_pending" to "Canales pendientes.",
            "back_chat" to "‹ Chat", "title" to "Grupos Aegis V3", "login" to "Verifica tu teléfono para usar grupos.", "group_name" to "Nombre del grupo",
            "create" to "Crear grupo", "invite_code" to "Código de invitación", "accept_invite" to "Aceptar invitación", "group_summary" to "{name} · {count} integrantes",
            "back_groups" to "‹ Mis grupos", "revision" to "Revisión {revision} · {count} integrantes", "new_name" to "Nuevo nombre", "rename" to "Renombrar",
            "invite" to "Invitar", "invite_status" to "Invitación: {code} · válida 24 h", "member_summary" to "{name} · {role} · {count} dispositivos", "remove" to "Retirar",
            "me" to "Yo", "group_message" to "Mensaje grupal cifrado", "delivery_pending" to "Entrega pendiente", "accepted_accounts" to "Mensaje cifrado aceptado para {count} cuenta(s).",
            "group_delivery_pending" to "Entrega grupal pendiente.", "processing" to "Procesando…", "send_all_devices" to "Enviar a todos los dispositivos", "leave" to "Salir del grupo",
            "role_owner" to "Propietario", "role_admin" to "Administrador", "role_member" to "Integrante"
        ),
        "en" to mapOf(
            "loading" to "Loading encrypted groups…", "synced" to "Groups synchronized.", "protected" to "Protected Aegis V3 group · {count} members.", "channels_pending" to "Channels pending.",
            "back_chat" to "‹ Chat", "title" to "Aegis V3 Groups", "login" to "Verify your phone to use groups.", "group_name" to "Group name",
            "create" to "Create group", "invite_code" to "Invitation code", "accept_invite" to "Accept invitation", "group_summary" to "{name} · {count} members",
            "back_groups" to "‹ My groups", "revision" to "Revision {revision} · {count} members", "new_name" to "New name", "rename" to "Rename",
            "invite" to "Invite", "invite_status" to "Invitation: {code} · valid for 24 h", "member_summary" to "{name} · {role} · {count} devices", "remove" to "Remove",
            "me" to "Me", "group_message" to "Encrypted group message", "delivery_pending" to "Delivery pending", "accepted_accounts" to "Encrypted message accepted for {count} account(s).",
            "group_delivery_pending" to "Group delivery pending.", "processing" to "Processing…", "send_all_devices" to "Send to all devices", "leave" to "Leave group",
            "role_owner" to "Owner", "role_admin" to "Administrator", "role_member" to "Member"
        ),
        "pt" to mapOf(
            "loading" to "Carregando grupos criptografados…", "synced" to "Grupos sincronizados.", "protected" to "Grupo Aegis V3 protegido · {count} integrantes.", "channels_pending" to "Canais pendentes.",
            "back_chat" to "‹ Chat", "title" to "Grupos Aegis V3", "login" to "Verifique seu telefone para usar grupos.", "group_name" to "Nome do grupo",
            "create" to "Criar grupo", "invite_code" to "Código de convite", "accept_invite" to "Aceitar convite", "group_summary" to "{name} · {count} integrantes",
            "back_groups" to "‹ Meus grupos", "revision" to "Revisão {revision} · {count} integrantes", "new_name" to "Novo nome", "rename" to "Renomear",
            "invite" to "Convidar", "invite_status" to "Convite: {code} · válido por 24 h", "member_summary" to "{name} · {role} · {count} dispositivos", "remove" to "Remover",
            "me" to "Eu", "group_message" to "Mensagem de grupo criptografada", "delivery_pending" to "Entrega pendente", "accepted_accounts" to "Mensagem criptografada aceita para {count} conta(s).",
            "group_delivery_pending" to "Entrega do grupo pendente.", "processing" to "Processando…", "send_all_devices" to "Enviar para todos os dispositivos", "leave" to "Sair do grupo",
            "role_owner" to "Proprietário", "role_admin" to "Administrador", "role_member" to "Integrante"
        ),
        "fr" to mapOf(
            "loading" to "Chargement des groupes chiffrés…", "synced" to "Groupes synchronisés.", "protected" to "Groupe Aegis V3 protégé · {count} membres.", "channels_pending" to "Canaux en attente.",
            "back_chat" to "‹ Chat", "title" to "Groupes Aegis V3", "login" to "Vérifiez votre téléphone pour utiliser les groupes.", "group_name" to "Nom du groupe",
            "create" to "Créer un groupe", "invite_code" to "Code d'invitation", "accept_invite" to "Accepter l'invitation", "group_summary" to "{name} · {count} membres",
            "back_groups" to "‹ Mes groupes", "revision" to "Révision {revision} · {count} membres", "new_name" to "Nouveau nom", "rename" to "Renommer",
            "invite" to "Inviter", "invite_status" to "Invitation : {code} · valable 24 h", "member_summary" to "{name} · {role} · {count} appareils", "remove" to "Retirer",
            "me" to "Moi", "group_message" to "Message de groupe chiffré", "delivery_pending" to "Livraison en attente", "accepted_accounts" to "Message chiffré accepté pour {count} compte(s).",
            "group_delivery_pending" to "Livraison du groupe en attente.", "processing" to "Traitement…", "send_all_devices" to "Envoyer à tous les appareils", "leave" to "Quitter le groupe",
            "role_owner" to "Propriétaire", "role_admin" to "Administrateur", "role_member" to "Membre"
        ),
        "de" to mapOf(
            "loading" to "Verschlüsselte Gruppen werden geladen…", "synced" to "Gruppen synchronisiert.", "protected" to "Geschützte Aegis-V3-Gruppe · {count} Mitglieder.", "channels_pending" to "Kanäle ausstehend.",
            "back_chat" to "‹ Chat", "title" to "Aegis-V3-Gruppen", "login" to "Verifiziere dein Telefon, um Gruppen zu verwenden.", "group_name" to "Gruppenname",
            "create" to "Gruppe erstellen", "invite_code" to "Einladungscode", "accept_invite" to "Einladung annehmen", "group_summary" to "{name} · {count} Mitglieder",
            "back_groups" to "‹ Meine Gruppen", "revision" to "Revision {revision} · {count} Mitglieder", "new_name" to "Neuer Name", "rename" to "Umbenennen",
            "invite" to "Einladen", "invite_status" to "Einladung: {code} · 24 Std. gültig", "member_summary" to "{name} · {role} · {count} Geräte", "remove" to "Entfernen",
            "me" to "Ich", "group_message" to "Verschlüsselte Gruppennachricht", "delivery_pending" to "Zustellung ausstehend", "accepted_accounts" to "Verschlüsselte Nachricht für {count} Konto/Konten akzeptiert.",
            "group_delivery_pending" to "Gruppenzustellung ausstehend.", "processing" to "Verarbeitung…", "send_all_devices" to "An alle Geräte senden", "leave" to "Gruppe verlassen",
            "role_owner" to "Eigentümer", "role_admin" to "Administrator", "role_member" to "Mitglied"
        ),
        "it" to mapOf(
            "loading" to "Caricamento gruppi cifrati…", "synced" to "Gruppi sincronizzati.", "protected" to "Gruppo Aegis V3 protetto · {count} membri.", "channels_pending" to "Canali in attesa.",
            "back_chat" to "‹ Chat", "title" to "Gruppi Aegis V3", "login" to "Verifica il telefono per usare i gruppi.", "group_name" to "Nome del gruppo",
            "create" to "Crea gruppo", "invite_code" to "Codice di invito", "accept_invite" to "Accetta invito", "group_summary" to "{name} · {count} membri",
            "back_groups" to "‹ I miei gruppi", "revision" to "Revisione {revision} · {count} membri", "new_name" to "Nuovo nome", "rename" to "Rinomina",
            "invite" to "Invita", "invite_status" to "Invito: {code} · valido 24 h", "member_summary" to "{name} · {role} · {count} dispositivi", "remove" to "Rimuovi",
            "me" to "Io", "group_message" to "Messaggio di gruppo cifrato", "delivery_pending" to "Consegna in attesa", "accepted_accounts" to "Messaggio cifrato accettato per {count} account.",
            "group_delivery_pending" to "Consegna di gruppo in attesa.", "processing" to "Elaborazione…", "send_all_devices" to "Invia a tutti i dispositivi", "leave" to "Esci dal gruppo",
            "role_owner" to "Proprietario", "role_admin" to "Amministratore", "role_member" to "Membro"
        ),
        "zh" to mapOf(
            "loading" to "正在加载加密群组…", "synced" to "群组已同步。", "protected" to "受保护的 Aegis V3 群组 · {count} 名成员。", "channels_pending" to "通道待就绪。",
            "back_chat" to "‹ 聊天", "title" to "Aegis V3 群组", "login" to "请验证手机后使用群组。", "group_name" to "群组名称",
            "create" to "创建群组", "invite_code" to "邀请码", "accept_invite" to "接受邀请", "group_summary" to "{name} · {count} 名成员",
            "back_groups" to "‹ 我的群组", "revision" to "版本 {revision} · {count} 名成员", "new_name" to "新名称", "rename" to "重命名",
            "invite" to "邀请", "invite_status" to "邀请：{code} · 24 小时内有效", "member_summary" to "{name} · {role} · {count} 台设备", "remove" to "移除",
            "me" to "我", "group_message" to "加密群组消息", "delivery_pending" to "等待发送", "accepted_accounts" to "加密消息已被 {count} 个账户接受。",
            "group_delivery_pending" to "群组发送待完成。", "processing" to "处理中…", "send_all_devices" to "发送到所有设备", "leave" to "退出群组",
            "role_owner" to "所有者", "role_admin" to "管理员", "role_member" to "成员"
        ),
        "ja" to mapOf(
            "loading" to "暗号化グループを読み込み中…", "synced" to "グループを同期しました。", "protected" to "保護された Aegis V3 グループ · {count} 人。", "channels_pending" to "チャネル待機中。",
            "back_chat" to "‹ チャット", "title" to "Aegis V3 グループ", "login" to "グループを使用するには電話番号を確認してください。", "group_name" to "グループ名",
            "create" to "グループを作成", "invite_code" to "招待コード", "accept_invite" to "招待を承認", "group_summary" to "{name} · {count} 人",
            "back_groups" to "‹ マイグループ", "revision" to "リビジョン {revision} · {count} 人", "new_name" to "新しい名前", "rename" to "名前を変更",
            "invite" to "招待", "invite_status" to "招待：{code} · 24時間有効", "member_summary" to "{name} · {role} · {count} 台の端末", "remove" to "削除",
            "me" to "自分", "group_message" to "暗号化グループメッセージ", "delivery_pending" to "配信待ち", "accepted_accounts" to "暗号化メッセージを {count} アカウントに受け付けました。",
            "group_delivery_pending" to "グループ配信待ち。", "processing" to "処理中…", "send_all_devices" to "すべての端末へ送信", "leave" to "グループを退出",
            "role_owner" to "所有者", "role_admin" to "管理者", "role_member" to "メンバー"
        ),
        "ar" to mapOf(
            "loading" to "جارٍ تحميل المجموعات المشفرة…", "synced" to "تمت مزامنة المجموعات.", "protected" to "مجموعة Aegis V3 محمية · {count} أعضاء.", "channels_pending" to "القنوات قيد الانتظار.",
            "back_chat" to "‹ الدردشة", "title" to "مجموعات Aegis V3", "login" to "تحقق من هاتفك لاستخدام المجموعات.", "group_name" to "اسم المجموعة",
            "create" to "إنشاء مجموعة", "invite_code" to "رمز الدعوة", "accept_invite" to "قبول الدعوة", "group_summary" to "{name} · {count} أعضاء",
            "back_groups" to "‹ مجموعاتي", "revision" to "المراجعة {revision} · {count} أعضاء", "new_name" to "اسم جديد", "rename" to "إعادة التسمية",
            "invite" to "دعوة", "invite_status" to "الدعوة: {code} · صالحة 24 ساعة", "member_summary" to "{name} · {role} · {count} أجهزة", "remove" to "إزالة",
            "me" to "أنا", "group_message" to "رسالة مجموعة مشفرة", "delivery_pending" to "التسليم معلق", "accepted_accounts" to "تم قبول الرسالة المشفرة لـ {count} حساب.",
            "group_delivery_pending" to "تسليم المجموعة معلق.", "processing" to "جارٍ التنفيذ…", "send_all_devices" to "إرسال إلى جميع الأجهزة", "leave" to "مغادرة المجموعة",
            "role_owner" to "المالك", "role_admin" to "المسؤول", "role_member" to "عضو"
        )
    )

    /**
     * English is the reference language, so any key added only to the English table makes complete
     * return false for every other language until they gain it too. If the English table were
     * absent the set would be empty, and complete would then return true for any language that has
     * a table, because all over an empty set is true.
     */
    internal val requiredKeys: Set<String> = texts["en"]?.keys ?: emptySet()

    /**
     * Lookup never fails. It tries the normalized locale's table first, then the English table,
     * and finally returns the key itself. For example, text("fr", "rename") gives "Renommer",
     * while an id absent from every table, such as "foo", comes back as "foo". That makes a
     * missing key visible on screen instead of crashing.
     */
    fun text(localeTag: String?, key: String): String {
        // The tag is normalized rather than used as given, because the table keys are bare
        // language codes; a tag that does not normalize to one of them ends up on the English
        // fallback.
        val locale = NativeLocales.normalize(localeTag)
        return texts[locale]?.get(key) ?: texts["en"]?.get(key) ?: key
    }

    /**
     * Gets the localized template through text, with the same fallback, and then substitutes each
     * pair's value for its {name} marker. For example, format("en", "group_summary", "name" to
     * "Team", "count" to "3") gives "Team · 3 members". Markers with no matching pair stay in the
     * output literally, and pairs whose name appears nowhere in the template have no effect.
     */
    fun format(localeTag: String?, key: String, vararg values: Pair<String, String>): String {
        var result = text(localeTag, key)
        // Pairs are applied one after another in argument order, and each replace changes every
        // occurrence. A value that itself contains a later marker, such as a group name written as
        // "{count}", is therefore rewritten by the following pair.
        values.forEach { (name, value) -> result = result.replace("{$name}", value) }
        return result
    }

    /**
     * Maps a stored role string to its localized label. The trim and lowercase steps make " Admin
     * " or "OWNER" match; lowercase() in Kotlin uses the root locale, so the match does not depend
     * on the device language. Any other value, including an empty string or an unknown role, is
     * shown as the member label, so no role ever displays raw.
     */
    fun role(localeTag: String?, role: String): String = when (role.trim().lowercase()) {
        "owner" -> text(localeTag, "role_owner")
        "admin" -> text(localeTag, "role_admin")
        else -> text(localeTag, "role_member")
    }

    /**
     * Unlike the other methods, this one takes a non-null tag and reports whether the normalized
     * language has its own non-empty entry for every required key, without relying on the English
     * fallback.
     */
    fun complete(localeTag: String): Boolean {
        val locale = NativeLocales.normalize(localeTag)
        // A language with no table at all counts as incomplete rather than borrowing English.
        val table = texts[locale] ?: return false
        // isNullOrBlank treats both a missing key and a whitespace-only value as untranslated. For
        // "en" itself, this check only detects blank values, since the required set comes from its
        // own keys.
        return requiredKeys.all { !table[it].isNullOrBlank() }
    }
}
