/*
 * Picks the screen to show at launch, then lets a pending notification route override that choice.
 * The first step maps the entry state from nativeEntry to a screen. The second asks
 * NativeNotificationRoute for a destination using the three request values and their seen
 * counterparts. On a match, it writes all three request values into the seen states, which later
 * calls pass back in.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal fun applyNativeLaunchState(
    restoreFinished: Boolean,
    activeSession: VoxeraApiGateway.Session?,
    welcomeSeen: Boolean,
    context: Context,
    familyAlertRequest: Long,
    chatOpenRequest: Long,
    chatReplyRequest: Long,
    screenState: MutableState<Screen>,
    seenFamilyNoticeState: MutableLongState,
    seenChatOpenNoticeState: MutableLongState,
    seenChatReplyNoticeState: MutableLongState,
) {
    when (nativeEntry(restoreFinished, activeSession != null, welcomeSeen)) {
        // LOADING shows the welcome screen too, so there is no separate loading screen.
        NativeEntry.LOADING -> screenState.value = Screen.WELCOME
        NativeEntry.WELCOME -> screenState.value = Screen.WELCOME
        NativeEntry.PHONE -> screenState.value = Screen.AUTH
        // A signed-in user sees the guide while the FTUE step is below DONE, and chat after that.
        NativeEntry.HOME ->
            screenState.value =
                if (NativeFtueState.step(context) < NativeFtueState.DONE) Screen.GUIDE else Screen.CHAT
    }
    // This runs after the entry mapping, so a routed notice replaces whatever screen was chosen
    // above.
    when (
        NativeNotificationRoute.pendingDestination(
            restoreFinished,
            activeSession != null,
            familyAlertRequest,
            chatOpenRequest,
            chatReplyRequest,
            seenFamilyNoticeState.longValue,
            seenChatOpenNoticeState.longValue,
            seenChatReplyNoticeState.longValue,
        )
    ) {
        NativeNotificationRoute.Destination.CHAT -> {
            screenState.value = Screen.CHAT
            // Following a routed notice marks every pending request as seen.
            seenFamilyNoticeState.longValue = familyAlertRequest
            seenChatOpenNoticeState.longValue = chatOpenRequest
            seenChatReplyNoticeState.longValue = chatReplyRequest
        }
        // This branch updates the seen states the same way as the chat branch.
        NativeNotificationRoute.Destination.FAMILY_ALERTS -> {
            screenState.value = Screen.ALERTS
            seenFamilyNoticeState.longValue = familyAlertRequest
            seenChatOpenNoticeState.longValue = chatOpenRequest
            seenChatReplyNoticeState.longValue = chatReplyRequest
        }
        // With no pending destination, the entry screen stays.
        null -> Unit
    }
}
