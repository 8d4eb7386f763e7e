/*
 * Builds the item lambda for a lazy list of SMS cards. The lambda looks up each entry by index,
 * along with any contact matched to its address. Each card shows the SMS with its thread count,
 * and a click hands the message to ClearSmsDetails together with the shared selection and detail
 * states.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal fun ItemContent(
    items: List<Pair<NativeSmsEntry, Int>>,
    contactMatches: MutableState<Map<String, NativeContactMatch>>,
    selected: MutableState<NativeSmsEntry?>,
    showSensitive: MutableState<Boolean>,
    remoteSummary: MutableState<String>,
    familySmsStatus: MutableState<String>,
    locale: String
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    run {
        // Each entry pairs an SMS with its thread's message count, which is passed to the card
        // content.
        val (sms, threadCount) = items[index]
        // Null when no contact is matched for this address.
        val match = contactMatches.value[sms.address]
        ElevatedCard(
            modifier = Modifier.fillMaxWidth(),
            onClick = remember(sms) { ClearSmsDetails(sms, selected, showSensitive, remoteSummary, familySmsStatus) },
            content = elevatedCardContent(sms, match, locale, threadCount)
        )
    }
}
