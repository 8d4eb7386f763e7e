/*
 * Uses the wrapped comparator first and breaks its ties by clientId; null records throw when the
 * tie-break runs.
 */
package com.dordalix.voxera.nativepreview

internal class SentClientIdTieBreaker(
    private val thenBy: Comparator<AegisV3HandshakeStore.SentConversationRecord?>
) : Comparator<AegisV3HandshakeStore.SentConversationRecord?> {
    override fun compare(a: AegisV3HandshakeStore.SentConversationRecord?, b: AegisV3HandshakeStore.SentConversationRecord?) = thenBy.compare(a, b).let { if (it != 0) it else compareValues(a!!.clientId, b!!.clientId) }
}
