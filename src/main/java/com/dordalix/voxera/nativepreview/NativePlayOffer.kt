package com.dordalix.voxera.nativepreview

/**
 * No contiene tokens ni credenciales: solo datos de catálogo.
 */
data class NativePlayOffer(
    val productId: String,
    val basePlanId: String,
    val title: String,
    val price: String,
    val description: String,
)
