/*
 * Replays stored chat records into displayable messages, applying edit, delete and reaction events
 * to messages already seen. Records are sorted, decoded by NativeChatEventWire and folded into an
 * insertion-ordered map keyed by message id, so output order follows each message's first
 * appearance. An event whose target has not appeared earlier in sorted order is dropped, which is
 * why sorting comes first.
 */
package com.dordalix.voxera.nativepreview

object NativeChatProjection {
    /**
     * 15 × 60,000 = 900,000 ms; bounds both the editable flag and which edits are accepted.
     */
    private const val EDIT_WINDOW_MS = 15 * 60_000L

    data class Record(
        val storageId: String,
        val wire: String,
        val outgoing: Boolean,
        val storedAtMs: Long,
        val read: Boolean,
        val accepted: Boolean,
    )

    data class Message(
        val id: String,
        val text: String,
        val outgoing: Boolean,
        val storedAtMs: Long,
        val read: Boolean,
        val accepted: Boolean,
        val replyTo: String? = null,
        val reactions: Map<String, Set<String>> = emptyMap(),
        val deleted: Boolean = false,
        val editable: Boolean = false,
    )

    fun build(records: List<Record>, nowMs: Long = System.currentTimeMillis()): List<Message> {
        val messages = LinkedHashMap<String, Message>()
        val seenEventIds = LinkedHashSet<String>()
        /**
         * Ties on storedAtMs fall back to storageId, so replay order is deterministic.
         */
        records.sortedWith(compareBy<Record> { it.storedAtMs }.thenBy { it.storageId }).forEach { record ->
            when (val decoded = NativeChatEventWire.decode(record.wire)) {
                is NativeChatEventWire.Decoded.Legacy -> {
                    // Including direction keeps an incoming and an outgoing record with the same
                    // storage id from colliding.
                    val id = "legacy:${record.storageId}:${if (record.outgoing) "out" else "in"}"
                    messages.putIfAbsent(id, Message(id, decoded.text, record.outgoing, record.storedAtMs, record.read, record.accepted))
                }
                is NativeChatEventWire.Decoded.Structured -> {
                    val event = decoded.event
                    // Only the first record carrying a given event id counts; later duplicates are
                    // skipped.
                    if (!seenEventIds.add(event.id)) return@forEach
                    // Events stamped more than five minutes in the future are ignored.
                    if (record.storedAtMs > nowMs + 5 * 60_000L || event.createdAtMs > nowMs + 5 * 60_000L) return@forEach
                    when (event.kind) {
                        // Editable only when outgoing and stored 0 to 15 minutes ago: stored 10
                        // minutes ago is true, 20 minutes ago is false.
                        NativeChatEventWire.Kind.TEXT, NativeChatEventWire.Kind.REPLY ->
                            messages.putIfAbsent(event.id, Message(event.id, event.body, record.outgoing, record.storedAtMs, record.read, record.accepted, replyTo = event.target, editable = record.outgoing && nowMs - record.storedAtMs in 0..EDIT_WINDOW_MS))
                        // Accepted only from the same direction, on a message that is not deleted,
                        // and within 15 minutes after it: an edit at original + 16 minutes is
                        // ignored. The editable flag is not recomputed.
                        NativeChatEventWire.Kind.EDIT -> messages[event.target]?.takeIf { it.outgoing == record.outgoing && !it.deleted && record.storedAtMs - it.storedAtMs in 0..EDIT_WINDOW_MS }?.let {
                            messages[it.id] = it.copy(text = event.body)
                        }
                        NativeChatEventWire.Kind.DELETE -> messages[event.target]?.takeIf { it.outgoing == record.outgoing && !it.deleted }?.let {
                            // Deleted messages also reject later edits and reactions.
                            messages[it.id] = it.copy(text = "Mensaje eliminado", reactions = emptyMap(), deleted = true, editable = false)
                        }
                        NativeChatEventWire.Kind.REACTION -> messages[event.target]?.takeIf { !it.deleted }?.let { target ->
                            val actor = if (record.outgoing) "self" else "peer"
                            val updated = target.reactions.toMutableMap()
                            // Each side holds at most one reaction; an empty body leaves an empty
                            // set rather than removing the key.
                            updated[actor] = if (event.body.isEmpty()) emptySet() else setOf(event.body)
                            messages[target.id] = target.copy(reactions = updated)
                        }
                    }
                }
                NativeChatEventWire.Decoded.Invalid -> Unit
            }
        }
        return messages.values.toList()
    }
}
