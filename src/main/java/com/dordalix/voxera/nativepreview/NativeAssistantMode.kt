/*
 * Assistant modes, each with its wire value plus a Spanish title and input prompt.
 */
package com.dordalix.voxera.nativepreview

enum class NativeAssistantMode(val wireValue: String, val title: String, val promptLabel: String) {
    ASSISTANT("assistant", "Asistente", "Escribe tu pregunta"),
    SCAM_ANALYSIS("scam_analysis", "Analizar fraude", "Describe o pega el mensaje sospechoso"),
}
