/*
 * Scam report category codes and their Spanish display labels.
 */
package com.dordalix.voxera.nativepreview

object ScamFeedCategories {
    /**
     * Valid codes, which must match the keys of labels by hand because nothing links the two.
     */
    val values = setOf(
        "phishing_sms", "fake_bank", "virtual_kidnapping", "extortion",
        "fake_delivery", "fake_job", "investment", "marketplace", "impersonation",
        "robocall", "other"
    )
    /**
     * A linkedMapOf keeps insertion order, so iterating yields this display order.
     */
    val labels = linkedMapOf(
        "phishing_sms" to "SMS sospechoso",
        "fake_bank" to "Suplantación bancaria",
        "virtual_kidnapping" to "Secuestro virtual",
        "extortion" to "Extorsión",
        "fake_delivery" to "Paquetería falsa",
        "fake_job" to "Empleo falso",
        "investment" to "Inversión sospechosa",
        "marketplace" to "Compraventa",
        "impersonation" to "Suplantación de identidad",
        "robocall" to "Robollamadas",
        "other" to "Otro reporte",
    )
}
