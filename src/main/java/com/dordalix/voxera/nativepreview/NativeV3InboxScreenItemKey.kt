/*
 * Maps a list index to that item's key through the supplied function.
 */
package com.dordalix.voxera.nativepreview

class NativeV3InboxScreenItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
