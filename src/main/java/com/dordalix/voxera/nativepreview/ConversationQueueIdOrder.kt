/*
 * Sorts conversation records by numeric queueId; ids that are not a Long sort as Long.MAX_VALUE,
 * and null records throw.
 */
package com.dordalix.voxera.nativepreview

internal class ConversationQueueIdOrder : Comparator<AegisV3HandshakeStore.ConversationRecord?> {
    override fun compare(
        a: AegisV3HandshakeStore.ConversationRecord?,
        b: AegisV3HandshakeStore.ConversationRecord?
    ) = compareValues(
        a!!.queueId.toLongOrNull() ?: Long.MAX_VALUE,
        b!!.queueId.toLongOrNull() ?: Long.MAX_VALUE
    )
}
