/*
 * Pulls distinct link candidates from SMS text, normalises them to https and keeps only those
 * LinkSafety marks safe to preview.
 */
package com.dordalix.voxera.nativepreview

object SmsSharedLinkExtractor {
    // Explicit http(s)/www links, or bare domain names with an optional path
    private val links = Regex("(?i)(?:https?://|www\\.)(?:[^\\s<>\"']+)|\\b(?:[a-z0-9-]+\\.)+[a-z]{2,}(?:/[^\\s<>\"']*)?")

    fun allLinks(message: String?, max: Int = 5): List<String> {
        // Blank input or a max outside 1..10 gives an empty list.
        if (message.isNullOrBlank() || max !in 1..10) return emptyList()
        val found = linkedSetOf<String>()
        // Only the first 10,000 characters are scanned; the linked set drops duplicates but keeps
        // first-seen order.
        for (match in links.findAll(message.take(10_000))) {
            var raw = match.value.trimEnd('.', ',', ';', ')', ']', '!', '?')
            if (!raw.startsWith("http://", true) && !raw.startsWith("https://", true)) {
                raw = "https://$raw"
            }
            val candidate = raw.take(2048)
            if (LinkSafety.assess(candidate).safeToPreview) found += candidate
            if (found.size >= max) break
        }
        return found.toList()
    }

    fun firstLink(message: String?): String? = allLinks(message, max = 1).firstOrNull()
}
