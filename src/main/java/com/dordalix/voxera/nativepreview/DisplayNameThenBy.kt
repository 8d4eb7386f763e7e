/*
 * Orders conversation items with the wrapped comparator and breaks its ties by comparing display
 * names in ascending order.
 */
package com.dordalix.voxera.nativepreview

private class DisplayNameThenBy(
    private val primary: Comparator<ConversationItem>,
) : Comparator<ConversationItem> {
    override fun compare(a: ConversationItem, b: ConversationItem): Int {
        val value = primary.compare(a, b)
        return if (value != 0) value else compareValues(a.displayName, b.displayName)
    }
}
