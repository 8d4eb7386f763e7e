/*
 * Collects distinct links in first-seen order from the first 80 messages. It skips bodies
 * concealed as codes unless revealSensitive is set.
 */
package com.dordalix.voxera.nativepreview

object NativeSmsThreadLinkPolicy {
    fun analysisLinks(messages: List<String>, revealSensitive: Boolean, max: Int = 10): List<String> {
        // A max outside 1..10 yields no links.
        if (max !in 1..10) return emptyList()
        val links = linkedSetOf<String>()
        messages.take(80).forEach { body ->
            if (revealSensitive || !NativeSmsSensitivePolicy.shouldConceal(body)) {
                SmsSharedLinkExtractor.allLinks(body, max).forEach { link ->
                    links.add(link)
                    // Stops as soon as max distinct links are collected.
                    if (links.size == max) return links.toList()
                }
            }
        }
        return links.toList()
    }
}
