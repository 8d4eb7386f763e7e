/*
 * Turns a per-contact content-type function into an index-based one over items.
 */
package com.dordalix.voxera.nativepreview

private class IndexedContentType(
    private val contentType: (NativePhoneContact) -> Any?,
    private val items: List<NativePhoneContact>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
