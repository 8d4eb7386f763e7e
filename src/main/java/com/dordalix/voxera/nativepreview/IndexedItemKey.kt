/*
 * Turns a per-item key function into an index-based one over items.
 */
package com.dordalix.voxera.nativepreview

private class IndexedItemKey(
    private val key: (Any?) -> Any,
    private val items: List<NativePhoneContact>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
