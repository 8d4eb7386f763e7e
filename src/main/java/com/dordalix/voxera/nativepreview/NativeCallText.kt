/*
 * Looks up fixed call-screen strings by key in nine languages. It maps the caller's locale through
 * NativeLocales.normalize to a position in the supported list and reads that position from the
 * key's translation list. It falls back to English when the locale is not listed.
 */
package com.dordalix.voxera.nativepreview

object NativeCallText {
    /**
     * The order matters: every list in values must hold exactly nine entries in this same language
     * order. For example, index 2 is always Portuguese.
     */
    private val supported = listOf("es", "en", "pt", "fr", "de", "it", "zh", "ja", "ar")
    fun text(locale: String?, key: String): String {
        // indexOf gives -1 when the normalized locale is not listed. takeIf then turns that into
        // null and the code falls back to index 1. So a result such as "ko" picks "Incoming voice
        // call" for key incoming_audio.
        val index = supported.indexOf(NativeLocales.normalize(locale)).takeIf { it >= 0 } ?: 1
        // An unknown key throws IllegalArgumentException from requireNotNull rather than returning
        // empty text.
        return requireNotNull(values[key])[index]
    }

    /**
     * Adding a language means adding one entry to supported and one entry to every list here, at
     * the same position.
     */
    private val values = mapOf(
        "incoming_audio" to listOf("Llamada de voz entrante", "Incoming voice call",
            "Chamada de voz recebida", "Appel vocal entrant", "Eingehender Sprachanruf", "Chiamata vocale in arrivo",
            "语音来电", "音声着信", "مكالمة صوتية واردة"),
        "incoming_video" to listOf("Videollamada entrante", "Incoming video call",
            "Chamada de vídeo recebida", "Appel vidéo entrant", "Eingehender Videoanruf", "Videochiamata in arrivo",
            "视频来电", "ビデオ着信", "مكالمة فيديو واردة"),
        "answer" to listOf("Contestar", "Answer", "Atender", "Répondre", "Annehmen", "Rispondi", "接听", "応答", "رد"),
        "calling" to listOf("Llamando…", "Calling…", "Chamando…", "Appel…", "Anruf…", "Chiamata…",
            "正在呼叫…", "発信中…", "جارٍ الاتصال…"),
        "connecting" to listOf("Conectando medios cifrados…", "Connecting encrypted media…",
            "Conectando mídia criptografada…", "Connexion des médias chiffrés…",
            "Verschlüsselte Medien werden verbunden…", "Connessione dei media cifrati…",
            "正在连接加密媒体…", "暗号化メディアを接続中…", "جارٍ توصيل الوسائط المشفرة…"),
        "connected" to listOf("Llamada cifrada conectada", "Encrypted call connected",
            "Chamada criptografada conectada", "Appel chiffré connecté",
            "Verschlüsselter Anruf verbunden", "Chiamata cifrata connessa",
            "加密通话已连接", "暗号化通話に接続しました", "تم توصيل المكالمة المشفرة"),
        "ended" to listOf("Llamada finalizada", "Call ended", "Chamada encerrada",
            "Appel terminé", "Anruf beendet", "Chiamata terminata", "通话已结束", "通話終了",
            "انتهت المكالمة"),
        "hangup" to listOf("Colgar", "Hang up", "Desligar", "Raccrocher", "Auflegen", "Termina",
            "挂断", "終了", "إنهاء"),
        "permission" to listOf("Se requieren permisos de cámara y micrófono.",
            "Camera and microphone permissions are required.",
            "Permissões de câmera e microfone são necessárias.",
            "Les autorisations caméra et microphone sont requises.",
            "Kamera- und Mikrofonberechtigungen sind erforderlich.",
            "Sono necessarie le autorizzazioni per fotocamera e microfono.",
            "需要摄像头和麦克风权限。", "カメラとマイクの許可が必要です。",
            "أذونات الكاميرا والميكروفون مطلوبة."),
        "audio_call" to listOf("Llamada de voz", "Voice call", "Chamada de voz", "Appel vocal",
            "Sprachanruf", "Chiamata vocale", "语音通话", "音声通話", "مكالمة صوتية"),
        "video_call" to listOf("Videollamada", "Video call", "Chamada de vídeo", "Appel vidéo",
            "Videoanruf", "Videochiamata", "视频通话", "ビデオ通話", "مكالمة فيديو"),
    )
}
