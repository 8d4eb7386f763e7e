/*
 * Lists the menu entries as clickable rows, each with a localized title and description, in list
 * order. A tap passes the entry's destination to onOpen.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The More menu: each NativeMenuText entry and the destination it opens. */
private val moreEntries = listOf(
    "welcome_guide" to Screen.WELCOME,
    "interactive_guide" to Screen.GUIDE,
    "secure_inbox" to Screen.SECURE_INBOX,
    "account" to Screen.AUTH,
    "avatar" to Screen.AVATAR,
    "family" to Screen.FAMILY,
    "call_history" to Screen.HISTORY,
    "sms_inbox" to Screen.INBOX,
    "security" to Screen.SECURITY,
    "settings" to Screen.SETTINGS,
    "billing" to Screen.BILLING,
    "scam_alerts" to Screen.FEED,
    "family_status" to Screen.STORIES,
    "profile_privacy" to Screen.PRIVACY,
    "sos" to Screen.SOS,
    "family_protection" to Screen.LOCATION,
    "family_alerts" to Screen.ALERTS,
)

/**
 * Stateless: navigation is entirely the caller's job through onOpen.
 */
@Composable
internal fun NativeMoreScreen(onOpen: (Screen) -> Unit) {
    val locale = LocalVoxeraLocale.current
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // Each key is looked up twice, as key_title and key_desc. For example, "family" reads
        // "family_title" and "family_desc".
        moreEntries.forEach { (key, destination) ->
            ListItem(
                headlineContent = { Text(NativeMenuText.text(locale, "${key}_title")) },
                supportingContent = { Text(NativeMenuText.text(locale, "${key}_desc")) },
                modifier = Modifier.clickable { onOpen(destination) },
            )
            // A divider follows every row, including the last.
            HorizontalDivider()
        }
    }
}
