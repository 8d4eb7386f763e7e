/*
 * Adapts a per-item content-type function into an index lookup over items.
 */
package com.dordalix.voxera.nativepreview

class NativeV3InboxScreenItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
