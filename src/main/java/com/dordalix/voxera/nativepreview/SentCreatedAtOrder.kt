/*
 * Sorts sent records by createdAtMs in ascending order; null records throw.
 */
package com.dordalix.voxera.nativepreview

internal class SentCreatedAtOrder : Comparator<AegisV3HandshakeStore.SentConversationRecord?> {
    override fun compare(a: AegisV3HandshakeStore.SentConversationRecord?, b: AegisV3HandshakeStore.SentConversationRecord?) = compareValues(a!!.createdAtMs, b!!.createdAtMs)
}
