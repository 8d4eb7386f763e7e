package com.dordalix.voxera.nativepreview

internal const val V3_LOCAL_DELIVERY_PENDING =
    "v3_sealed_locally_pending_server_ack"
internal const val V3_LOCAL_DELIVERY_REVIEW =
    "v3_sealed_locally_delivery_review_required"

/**
 * A rejected reason is cut to 120 characters before it is embedded.
 */
internal fun v3AckOutcome(ack: NativeOperation<*>): NativeOperation<Unit> =
    when (ack) {
        is NativeOperation.Success ->
            NativeOperation.Success(Unit)
        is NativeOperation.Unavailable ->
            NativeOperation.Unavailable(
                "V3: mensaje protegido localmente; ACK remoto pendiente."
            )
        is NativeOperation.Rejected ->
            NativeOperation.Rejected(
                "V3: mensaje protegido localmente; ACK remoto rechazado: ${
                    ack.reason.take(120)
                }"
            )
    }

/**
 * Flush failures still return Success because the batch is already sealed locally. The marker
 * strings tell a pending ACK apart from one needing review.
 */
internal fun v3DurableSendReceipt(
    flush: NativeOperation<Int>,
    deviceCount: Int
): NativeOperation<String> = when (flush) {
    is NativeOperation.Success -> NativeOperation.Success(
        "V3: lote cifrado confirmado para $deviceCount dispositivo(s)."
    )
    is NativeOperation.Unavailable -> NativeOperation.Success(
        V3_LOCAL_DELIVERY_PENDING
    )
    is NativeOperation.Rejected -> NativeOperation.Success(
        V3_LOCAL_DELIVERY_REVIEW
    )
}

/**
 * Rejected and Unavailable raise different exceptions, so callers can tell them apart.
 */
internal fun <T> v3RequirePeerDiscovery(
    result: NativeOperation<T>
): T = when (result) {
    is NativeOperation.Success -> result.value
    is NativeOperation.Rejected -> throw IllegalArgumentException(result.reason)
    is NativeOperation.Unavailable -> throw V3PeerDiscoveryUnavailable()
}
