/*
 * Lists the app's screens, each with a Spanish title.
 */
package com.dordalix.voxera.nativepreview

/**
 * label is the user-facing text; reordering entries changes ordinal values and iteration order.
 */
internal enum class Screen(val label: String) {
    WELCOME("Bienvenida"), GUIDE("Guía de inicio"), CALLS("Llamadas"), SMS("SMS"), CHAT("Chat"),
    SECURE_INBOX("Mensajes recibidos"), ASSISTANT("Asistente"), MORE("Más"), FAMILY("Voxera Family"),
    LOCATION("Ubicación familiar"), ALERTS("Alertas familiares"), SOS("SOS"), SECURITY("Seguridad"),
    SETTINGS("Ajustes"), BILLING("Suscripciones"), FEED("Alertas comunitarias"),
    PRIVACY("Privacidad de perfil"), STORIES("Estados"), HISTORY("Historial de llamadas"),
    INBOX("Bandeja SMS"), INSPECT("Verificar enlace"), AVATAR("Foto de perfil"), AUTH("Cuenta")
}
