/*
 * Content-type function that ignores its item and always returns null.
 */
package com.dordalix.voxera.nativepreview

private object NullItemContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
