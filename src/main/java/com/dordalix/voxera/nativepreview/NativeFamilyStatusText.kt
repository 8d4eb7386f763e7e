/*
 * Looks up localized status-screen strings by key and locale tag, with English as the fallback. A
 * locale tag is first passed through NativeLocales.normalize and then matched against the
 * supported list, and its position in that list picks the entry from each key's translation list.
 * The text function resolves a single string, format builds on it by filling named placeholders,
 * and complete checks that every key has a full, non-blank set of entries for a given locale.
 * Nothing in the object changes after it is created, so any caller can use it from any thread.
 */
package com.dordalix.voxera.nativepreview

/**
 * Localized status copy for every supported language.
 * Unlisted locales fall back to English.
 */
internal object NativeFamilyStatusText {
    /**
     * The order of this list sets the order of every translation list in texts, and position 1
     * must stay English because it is the fallback index used throughout.
     */
    private val supported = listOf("es", "en", "pt", "fr", "de", "it", "zh", "ja", "ar")

    /**
     * A tag whose normalized form is not listed gets index 1, so for example "ko" or null both
     * resolve to the English entries.
     */
    private fun index(localeTag: String?): Int =
        supported.indexOf(NativeLocales.normalize(localeTag)).takeIf { it >= 0 } ?: 1

    /**
     * An unknown key comes back unchanged, so a missing entry shows as its raw key rather than
     * failing; a list too short for the locale's index falls back to the English entry, and then
     * to the key itself.
     */
    fun text(localeTag: String?, key: String): String {
        val values = texts[key] ?: return key
        return values.getOrElse(index(localeTag)) { values.getOrElse(1) { key } }
    }

    /**
     * Each pair fills every "{name}" marker in order, so format(tag, "expires", "value" to
     * "10:00") gives "Expires: 10:00" for English. A value that itself contains a later marker
     * would be replaced by a later pair. Markers with no matching pair stay as literal text.
     */
    fun format(localeTag: String?, key: String, vararg values: Pair<String, String>): String {
        var output = text(localeTag, key)
        values.forEach { (name, value) -> output = output.replace("{$name}", value) }
        return output
    }

    /**
     * An unsupported tag maps to index 1, so this then reports on the English entries. The size
     * check runs first and short-circuits, so it[index] is only read when the list has an entry
     * for every supported locale.
     */
    fun complete(localeTag: String): Boolean {
        val index = index(localeTag)
        return texts.values.all { it.size == supported.size && it[index].isNotBlank() }
    }

    /**
     * Each list must hold exactly one entry per supported locale, in the same order, for complete
     * to pass. Only member_status and expires carry placeholders, {id} and {value}, which format
     * fills.
     */
    private val texts = mapOf(
        "loading" to listOf(
            "Cargando estados familiares...",
            "Loading family statuses...",
            "Carregando status familiares...",
            "Chargement des statuts familiaux...",
            "Familienstatus werden geladen...",
            "Caricamento degli stati familiari...",
            "正在加载家庭状态...",
            "ファミリーステータスを読み込んでいます...",
            "جارٍ تحميل حالات العائلة..."
        ),
        "login_required" to listOf(
            "Inicia sesión en Cuenta Voxera.", "Sign in to your Voxera Account.",
            "Entre na sua Conta Voxera.", "Connectez-vous à votre compte Voxera.",
            "Melde dich bei deinem Voxera-Konto an.", "Accedi al tuo account Voxera.",
            "请登录你的 Voxera 账户。", "Voxera アカウントにログインしてください。",
            "سجّل الدخول إلى حساب Voxera."
        ),
        "empty" to listOf(
            "Nadie ha compartido estados recientes.", "No one has shared a recent status.",
            "Ninguém compartilhou status recentes.", "Personne n'a partagé de statut récent.",
            "Niemand hat kürzlich einen Status geteilt.", "Nessuno ha condiviso stati recenti.",
            "暂无成员分享最近状态。", "最近のステータス共有はありません。",
            "لم يشارك أحد حالة حديثة."
        ),
        "available" to listOf(
            "Actualizaciones disponibles para integrantes de tu grupo.",
            "Updates are available for members of your group.",
            "Há atualizações disponíveis para integrantes do seu grupo.",
            "Des mises à jour sont disponibles pour les membres de votre groupe.",
            "Für Mitglieder deiner Gruppe sind Aktualisierungen verfügbar.",
            "Sono disponibili aggiornamenti per i membri del tuo gruppo.",
            "你的群组成员有新的动态。", "グループメンバーの更新があります。",
            "توجد تحديثات لأعضاء مجموعتك."
        ),
        "title" to listOf(
            "Estados · Voxera Family", "Statuses · Voxera Family", "Status · Voxera Family",
            "Statuts · Voxera Family", "Status · Voxera Family", "Stati · Voxera Family",
            "状态 · Voxera Family", "ステータス · Voxera Family", "الحالات · Voxera Family"
        ),
        "privacy_notice" to listOf(
            "Cada estado desaparece automáticamente tras 24 horas. Solo los miembros de tu mismo grupo pueden verlo.",
            "Each status disappears automatically after 24 hours. Only members of your group can see it.",
            "Cada status desaparece automaticamente após 24 horas. Apenas integrantes do seu grupo podem vê-lo.",
            "Chaque statut disparaît automatiquement après 24 heures. Seuls les membres de votre groupe peuvent le voir.",
            "Jeder Status verschwindet automatisch nach 24 Stunden. Nur Mitglieder deiner Gruppe können ihn sehen.",
            "Ogni stato scompare automaticamente dopo 24 ore. Solo i membri del tuo gruppo possono vederlo.",
            "每条状态会在 24 小时后自动消失。只有同一群组成员可以查看。",
            "各ステータスは24時間後に自動的に消えます。同じグループのメンバーだけが閲覧できます。",
            "تختفي كل حالة تلقائيًا بعد 24 ساعة. لا يمكن رؤيتها إلا من أعضاء مجموعتك."
        ),
        "refresh" to listOf(
            "Actualizar", "Refresh", "Atualizar", "Actualiser", "Aktualisieren", "Aggiorna",
            "刷新", "更新", "تحديث"
        ),
        "share_hint" to listOf(
            "Compartir estado (2–500 caracteres)", "Share status (2–500 characters)",
            "Compartilhar status (2–500 caracteres)", "Partager un statut (2–500 caractères)",
            "Status teilen (2–500 Zeichen)", "Condividi stato (2–500 caratteri)",
            "分享状态（2–500 个字符）", "ステータスを共有（2～500文字）",
            "مشاركة حالة (2–500 حرف)"
        ),
        "consent" to listOf(
            "Autorizo que los integrantes actuales de mi grupo vean este texto durante 24 horas.",
            "I authorize current members of my group to see this text for 24 hours.",
            "Autorizo os integrantes atuais do meu grupo a ver este texto durante 24 horas.",
            "J'autorise les membres actuels de mon groupe à voir ce texte pendant 24 heures.",
            "Ich erlaube den aktuellen Mitgliedern meiner Gruppe, diesen Text 24 Stunden lang zu sehen.",
            "Autorizzo gli attuali membri del mio gruppo a vedere questo testo per 24 ore.",
            "我授权当前群组成员在 24 小时内查看此文本。",
            "現在のグループメンバーがこの文章を24時間閲覧することを許可します。",
            "أوافق على أن يرى أعضاء مجموعتي الحاليون هذا النص لمدة 24 ساعة."
        ),
        "publish" to listOf(
            "Publicar estado", "Publish status", "Publicar status", "Publier le statut",
            "Status veröffentlichen", "Pubblica stato", "发布状态", "ステータスを投稿",
            "نشر الحالة"
        ),
        "published" to listOf(
            "Estado publicado, disponible solo durante 24 horas.",
            "Status published and available for only 24 hours.",
            "Status publicado, disponível apenas por 24 horas.",
            "Statut publié, disponible uniquement pendant 24 heures.",
            "Status veröffentlicht und nur 24 Stunden verfügbar.",
            "Stato pubblicato, disponibile solo per 24 ore.",
            "状态已发布，仅保留 24 小时。",
            "ステータスを投稿しました。表示期間は24時間です。",
            "تم نشر الحالة وهي متاحة لمدة 24 ساعة فقط."
        ),
        "your_status" to listOf(
            "Tu estado", "Your status", "Seu status", "Votre statut", "Dein Status",
            "Il tuo stato", "你的状态", "あなたのステータス", "حالتك"
        ),
        "member_status" to listOf(
            "Integrante {id}…", "Member {id}…", "Integrante {id}…", "Membre {id}…",
            "Mitglied {id}…", "Membro {id}…", "成员 {id}…", "メンバー {id}…", "العضو {id}…"
        ),
        "expires" to listOf(
            "Caduca: {value}", "Expires: {value}", "Expira: {value}", "Expire : {value}",
            "Läuft ab: {value}", "Scade: {value}", "到期：{value}", "有効期限：{value}",
            "تنتهي: {value}"
        ),
        "delete_now" to listOf(
            "Eliminar ahora", "Delete now", "Excluir agora", "Supprimer maintenant",
            "Jetzt löschen", "Elimina ora", "立即删除", "今すぐ削除", "حذف الآن"
        ),
        "delete_title" to listOf(
            "Eliminar estado", "Delete status", "Excluir status", "Supprimer le statut",
            "Status löschen", "Elimina stato", "删除状态", "ステータスを削除",
            "حذف الحالة"
        ),
        "delete_body" to listOf(
            "Dejará de ser visible inmediatamente a la familia.",
            "It will immediately stop being visible to the family.",
            "Ele deixará de ficar visível imediatamente para a família.",
            "Il cessera immédiatement d'être visible pour la famille.",
            "Er ist für die Familie sofort nicht mehr sichtbar.",
            "Non sarà più immediatamente visibile alla famiglia.",
            "删除后家庭成员将立即无法看到。", "削除すると家族にはすぐに表示されなくなります。",
            "سيتوقف ظهوره للعائلة فورًا."
        ),
        "deleted" to listOf(
            "Estado eliminado en el servidor.", "Status deleted on the server.",
            "Status excluído no servidor.", "Statut supprimé sur le serveur.",
            "Status auf dem Server gelöscht.", "Stato eliminato dal server.",
            "状态已从服务器删除。", "ステータスをサーバーから削除しました。",
            "تم حذف الحالة من الخادم."
        ),
        "delete" to listOf(
            "Eliminar", "Delete", "Excluir", "Supprimer", "Löschen", "Elimina",
            "删除", "削除", "حذف"
        ),
        "cancel" to listOf(
            "Cancelar", "Cancel", "Cancelar", "Annuler", "Abbrechen", "Annulla",
            "取消", "キャンセル", "إلغاء"
        )
    )

    /**
     * Object properties are initialized in the order they appear in the source, so this must stay
     * below texts; if it came earlier, texts would still be null when it is read.
     */
    internal val requiredKeys: Set<String> = texts.keys
}
