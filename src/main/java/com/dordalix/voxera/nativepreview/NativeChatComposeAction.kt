/*
 * Pairs an event kind with a target id; originalText defaults to empty.
 */
package com.dordalix.voxera.nativepreview

data class NativeChatComposeAction(
    val kind: NativeChatEventWire.Kind,
    val targetId: String,
    val originalText: String = "",
)
