/*
 * Supplies localized interface strings for the profile photo and avatar screens in nine languages,
 * keyed by short identifiers. A caller passes a locale tag and a key to text. The tag is
 * normalized through NativeLocales and mapped to a position in the supported list, and the string
 * at that same position in the key's list is returned. The complete method checks whether every
 * key has a usable string for one locale, and requiredKeys exposes the whole key set. All state is
 * immutable and lives in one object, so no call order is required.
 */
package com.dordalix.voxera.nativepreview

internal object NativeAvatarText {
    /**
     * The order of these codes sets the column used in every list of texts, and index 1 ("en") is
     * the fallback position. A new language must be appended here and also given a string at the
     * same position in every list. Otherwise the size check in complete fails, and complete
     * returns false for every locale.
     */
    private val supported = listOf("es", "en", "pt", "fr", "de", "it", "zh", "ja", "ar")

    /**
     * Each list runs in parallel with supported, in the order es, en, pt, fr, de, it, zh, ja, ar.
     * For example, "cancel" holds "Annuler" at index 3, the position of "fr".
     */
    private val texts = mapOf(
        "checking" to listOf("Comprobando tu avatar privado...", "Checking your private avatar...", "Verificando seu avatar privado...", "Vérification de votre avatar privé...", "Dein privater Avatar wird geprüft...", "Verifica del tuo avatar privato...", "正在检查你的私人头像...", "非公開アバターを確認しています...", "جارٍ التحقق من صورتك الرمزية الخاصة..."),
        "registered" to listOf("Tu avatar está registrado en Voxera.", "Your avatar is registered with Voxera.", "Seu avatar está registrado no Voxera.", "Votre avatar est enregistré dans Voxera.", "Dein Avatar ist bei Voxera registriert.", "Il tuo avatar è registrato in Voxera.", "你的头像已在 Voxera 注册。", "アバターは Voxera に登録されています。", "صورتك الرمزية مسجلة في Voxera."),
        "not_registered" to listOf("No tienes una fotografía de perfil registrada.", "You do not have a registered profile photo.", "Você não tem uma foto de perfil registrada.", "Vous n'avez pas de photo de profil enregistrée.", "Du hast kein registriertes Profilfoto.", "Non hai una foto profilo registrata.", "你还没有注册个人资料照片。", "登録済みのプロフィール写真はありません。", "ليس لديك صورة ملف شخصي مسجلة."),
        "login_required" to listOf("Inicia sesión para gestionar tu foto de perfil.", "Sign in to manage your profile photo.", "Entre para gerenciar sua foto de perfil.", "Connectez-vous pour gérer votre photo de profil.", "Melde dich an, um dein Profilfoto zu verwalten.", "Accedi per gestire la tua foto profilo.", "请登录以管理你的个人资料照片。", "プロフィール写真を管理するにはログインしてください。", "سجّل الدخول لإدارة صورة ملفك الشخصي."),
        "prepared" to listOf("Foto preparada sin metadatos de ubicación. Confirma antes de subirla.", "Photo prepared without location metadata. Confirm before uploading.", "Foto preparada sem metadados de localização. Confirme antes de enviar.", "Photo préparée sans métadonnées de localisation. Confirmez avant l'envoi.", "Foto ohne Standortmetadaten vorbereitet. Vor dem Hochladen bestätigen.", "Foto preparata senza metadati di posizione. Conferma prima del caricamento.", "照片已处理并移除位置元数据。上传前请确认。", "位置メタデータを除去して写真を準備しました。アップロード前に確認してください。", "تم تجهيز الصورة دون بيانات موقع وصفية. أكّد قبل رفعها."),
        "invalid_image" to listOf("Android no pudo preparar una imagen JPEG válida de 256 píxeles.", "Android could not prepare a valid 256-pixel JPEG image.", "O Android não conseguiu preparar uma imagem JPEG válida de 256 pixels.", "Android n'a pas pu préparer une image JPEG valide de 256 pixels.", "Android konnte kein gültiges JPEG-Bild mit 256 Pixeln vorbereiten.", "Android non è riuscito a preparare un'immagine JPEG valida da 256 pixel.", "Android 无法生成有效的 256 像素 JPEG 图像。", "Android は有効な256ピクセルのJPEG画像を準備できませんでした。", "تعذر على Android تجهيز صورة JPEG صالحة بحجم 256 بكسل."),
        "title" to listOf("Foto de perfil", "Profile photo", "Foto de perfil", "Photo de profil", "Profilfoto", "Foto profilo", "个人资料照片", "プロフィール写真", "صورة الملف الشخصي"),
        "privacy_notice" to listOf(
            "Selecciona una imagen desde Android. Voxera solo recibe una miniatura JPEG de hasta 256 píxeles, sin metadatos EXIF. Puedes borrarla cuando quieras.",
            "Select an image from Android. Voxera receives only a JPEG thumbnail up to 256 pixels with no EXIF metadata. You can delete it at any time.",
            "Selecione uma imagem no Android. O Voxera recebe apenas uma miniatura JPEG de até 256 pixels, sem metadados EXIF. Você pode excluí-la quando quiser.",
            "Sélectionnez une image depuis Android. Voxera ne reçoit qu'une miniature JPEG de 256 pixels maximum, sans métadonnées EXIF. Vous pouvez la supprimer à tout moment.",
            "Wähle ein Bild in Android aus. Voxera erhält nur ein JPEG-Vorschaubild mit maximal 256 Pixeln ohne EXIF-Metadaten. Du kannst es jederzeit löschen.",
            "Seleziona un'immagine da Android. Voxera riceve solo una miniatura JPEG fino a 256 pixel, senza metadati EXIF. Puoi eliminarla in qualsiasi momento.",
            "从 Android 选择图片。Voxera 仅接收最长边不超过 256 像素且不含 EXIF 元数据的 JPEG 缩略图。你可以随时删除。",
            "Android から画像を選択してください。Voxera が受信するのは最大256ピクセルでEXIFメタデータを含まないJPEGサムネイルのみです。いつでも削除できます。",
            "اختر صورة من Android. يستقبل Voxera صورة JPEG مصغرة فقط بحد أقصى 256 بكسل وبدون بيانات EXIF. يمكنك حذفها في أي وقت."
        ),
        "active" to listOf("Avatar activo en tu cuenta.", "Avatar active on your account.", "Avatar ativo na sua conta.", "Avatar actif sur votre compte.", "Avatar in deinem Konto aktiv.", "Avatar attivo sul tuo account.", "你的账户已启用头像。", "アカウントでアバターが有効です。", "الصورة الرمزية نشطة في حسابك."),
        "preview_cd" to listOf("Vista previa privada de tu avatar", "Private preview of your avatar", "Prévia privada do seu avatar", "Aperçu privé de votre avatar", "Private Vorschau deines Avatars", "Anteprima privata del tuo avatar", "你的头像私人预览", "アバターの非公開プレビュー", "معاينة خاصة لصورتك الرمزية"),
        "select_photo" to listOf("Seleccionar foto en Android", "Select photo in Android", "Selecionar foto no Android", "Sélectionner une photo dans Android", "Foto in Android auswählen", "Seleziona foto in Android", "在 Android 中选择照片", "Android で写真を選択", "اختيار صورة من Android"),
        "consent" to listOf("Autorizo publicar esta miniatura como mi foto visible de perfil.", "I authorize publishing this thumbnail as my visible profile photo.", "Autorizo publicar esta miniatura como minha foto de perfil visível.", "J'autorise la publication de cette miniature comme photo de profil visible.", "Ich erlaube die Veröffentlichung dieses Vorschaubilds als sichtbares Profilfoto.", "Autorizzo la pubblicazione di questa miniatura come foto profilo visibile.", "我授权将此缩略图发布为公开个人资料照片。", "このサムネイルを公開プロフィール写真として掲載することを許可します。", "أوافق على نشر هذه الصورة المصغرة كصورة ملفي الشخصي المرئية."),
        "updated" to listOf("Avatar actualizado y confirmado por Voxera.", "Avatar updated and confirmed by Voxera.", "Avatar atualizado e confirmado pelo Voxera.", "Avatar mis à jour et confirmé par Voxera.", "Avatar aktualisiert und von Voxera bestätigt.", "Avatar aggiornato e confermato da Voxera.", "头像已更新并由 Voxera 确认。", "アバターを更新し、Voxera が確認しました。", "تم تحديث الصورة الرمزية وتأكيدها بواسطة Voxera."),
        "saving" to listOf("Guardando...", "Saving...", "Salvando...", "Enregistrement...", "Wird gespeichert...", "Salvataggio...", "正在保存...", "保存中...", "جارٍ الحفظ..."),
        "upload" to listOf("Subir foto autorizada", "Upload authorized photo", "Enviar foto autorizada", "Envoyer la photo autorisée", "Autorisiertes Foto hochladen", "Carica foto autorizzata", "上传已授权照片", "許可した写真をアップロード", "رفع الصورة المصرح بها"),
        "delete_avatar" to listOf("Eliminar mi avatar", "Delete my avatar", "Excluir meu avatar", "Supprimer mon avatar", "Meinen Avatar löschen", "Elimina il mio avatar", "删除我的头像", "自分のアバターを削除", "حذف صورتي الرمزية"),
        "verify" to listOf("Verificar estado", "Check status", "Verificar status", "Vérifier l'état", "Status prüfen", "Verifica stato", "检查状态", "状態を確認", "التحقق من الحالة"),
        "delete_title" to listOf("Eliminar foto de perfil", "Delete profile photo", "Excluir foto de perfil", "Supprimer la photo de profil", "Profilfoto löschen", "Elimina foto profilo", "删除个人资料照片", "プロフィール写真を削除", "حذف صورة الملف الشخصي"),
        "delete_body" to listOf("Se eliminará de Voxera sin afectar tus contactos del dispositivo.", "It will be deleted from Voxera without affecting your device contacts.", "Ela será excluída do Voxera sem afetar os contatos do dispositivo.", "Elle sera supprimée de Voxera sans affecter les contacts de votre appareil.", "Sie wird aus Voxera gelöscht, ohne deine Gerätekontakte zu beeinflussen.", "Verrà eliminata da Voxera senza modificare i contatti del dispositivo.", "它将从 Voxera 删除，不会影响设备联系人。", "端末の連絡先には影響せず、Voxera から削除されます。", "سيتم حذفها من Voxera دون التأثير على جهات اتصال جهازك."),
        "deleted" to listOf("Foto eliminada del servidor.", "Photo deleted from the server.", "Foto excluída do servidor.", "Photo supprimée du serveur.", "Foto vom Server gelöscht.", "Foto eliminata dal server.", "照片已从服务器删除。", "写真をサーバーから削除しました。", "تم حذف الصورة من الخادم."),
        "delete" to listOf("Eliminar", "Delete", "Excluir", "Supprimer", "Löschen", "Elimina", "删除", "削除", "حذف"),
        "cancel" to listOf("Cancelar", "Cancel", "Cancelar", "Annuler", "Abbrechen", "Annulla", "取消", "キャンセル", "إلغاء")
    )

    /**
     * This is the map's own key set, in declaration order because mapOf keeps insertion order. It
     * is visible to the rest of the module.
     */
    internal val requiredKeys: Set<String> = texts.keys

    // Unsupported locales fall back to English.
    private fun index(localeTag: String?): Int {
        // Only the result of NativeLocales.normalize is matched against supported, so a match
        // depends on that function producing one of the listed two-letter forms.
        val tag = NativeLocales.normalize(localeTag)
        // indexOf gives -1 when nothing matches, takeIf turns -1 into null, and the elvis then
        // yields 1. For example, a tag that normalizes to "fr" gives 3, while one that normalizes
        // to "ko" gives -1 and then 1.
        return supported.indexOf(tag).takeIf { it >= 0 } ?: 1
    }

    /**
     * This method never returns null and never throws for any key or locale.
     */
    fun text(localeTag: String?, key: String): String {
        // An unknown key returns the key itself, so a misspelled identifier shows up verbatim in
        // the interface instead of failing.
        val values = texts[key] ?: return key
        // Two fallbacks cover a list shorter than supported. If the locale's position is missing,
        // the English entry at index 1 is used; if that is missing too, the key is used. For
        // example, a tag normalizing to "ja" with key "cancel" gives index 7 and returns "キャンセル".
        return values.getOrNull(index(localeTag)) ?: values.getOrNull(1) ?: key
    }

    /**
     * Unlike text, this method takes a non-null tag. An unsupported tag still maps to index 1, so
     * in that case the result reports on English coverage.
     */
    fun complete(localeTag: String): Boolean {
        val idx = index(localeTag)
        // The size check runs first, and && short-circuits before it[idx] is read. A list of the
        // wrong length therefore makes the result false instead of being indexed out of range. A
        // blank string counts as missing here, even though text would still return it.
        return texts.values.all { it.size == supported.size && it[idx].isNotBlank() }
    }
}
