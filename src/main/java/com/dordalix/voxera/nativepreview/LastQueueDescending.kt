/*
 * Orders conversation items by lastQueue in descending order, because b is compared before a.
 */
package com.dordalix.voxera.nativepreview

private class LastQueueDescending : Comparator<ConversationItem> {
    override fun compare(a: ConversationItem, b: ConversationItem): Int =
        compareValues(b.lastQueue, a.lastQueue)
}
