/*
 * Sorts an SMS body into one category by checking in a fixed order: first the fraud risk from
 * NativeScamRules, then keyword patterns for codes, transactions, bills, deliveries and travel.
 * label maps each category to Spanish display text. Text is cut to 2,048 characters and normalized
 * first, so the patterns only need lowercase, unaccented forms.
 */
package com.dordalix.voxera.nativepreview

import java.text.Normalizer
import java.util.Locale

internal object NativeSmsClassifier {
    fun category(text: String): String {
        val value = normalized(text.take(2_048))
        val risk = NativeScamRules.risk(value)
        // The first match wins: if risk is not high, "Tu código de verificación es 482913" matches
        // the otp keyword and a 6-digit number, so it becomes "otp" before the later keyword
        // checks run.
        return when {
            risk == "high" -> "fraud"
            // otp needs both a keyword and a standalone number of 4 to 8 digits; a keyword alone
            // falls through to the later categories.
            value.contains(Regex("\\b(otp|one.time|codigo de (verificacion|acceso)|verification code|tu codigo|pin)\\b")) &&
                value.contains(Regex("\\b[0-9]{4,8}\\b")) -> "otp"
            value.contains(Regex("\\b(transferencia|cargo|abono|pago recibido|movimiento|deposito|txn|transaction)\\b")) -> "transaction"
            value.contains(Regex("\\b(factura|recibo|vencimiento|bill|invoice|cuota)\\b")) -> "bill"
            value.contains(Regex("\\b(paquete|entrega|repartidor|guia|shipment|delivery|pedido)\\b")) -> "delivery"
            value.contains(Regex("\\b(vuelo|boarding|aeropuerto|reserva hotel|booking|flight|itinerario)\\b")) -> "travel"
            else -> "general"
        }
    }

    /**
     * Unknown categories, including "general", get the generic label.
     */
    fun label(category: String): String = when (category) {
        "fraud" -> "Posible fraude"
        "otp" -> "Código de verificación"
        "transaction" -> "Movimiento"
        "bill" -> "Factura o recibo"
        "delivery" -> "Entrega"
        "travel" -> "Viaje"
        else -> "Mensaje"
    }

    // Strips diacritics so accented and plain spellings match the same patterns.
    private fun normalized(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "")
        .lowercase(Locale.ROOT)
}
