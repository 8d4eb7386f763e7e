package com.dordalix.voxera.nativepreview

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

private class ItemContent(
    private val items: List<Pair<NativeSmsEntry, Int>>,
    private val contactMatches: MutableState<Map<String, NativeContactMatch>>,
    private val selected: MutableState<*>,
    private val showSensitive: MutableState<Boolean>,
    private val remoteSummary: MutableState<String>,
    private val familySmsStatus: MutableState<String>,
    private val locale: String
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Each entry pairs an SMS with its score, which is passed to the card content.
        val (sms, score) = items[index]
        // An address with no known contact gives a null match.
        val match = contactMatches.value[sms.address]
        ElevatedCard(
            modifier = Modifier.fillMaxWidth(),
            onClick = remember(sms) { clickAction(sms, selected, showSensitive, remoteSummary, familySmsStatus) },
            content = elevatedCardContent(sms, match, locale, score)
        )
    }
}
