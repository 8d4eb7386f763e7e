/*
 * Shows the conversation area of the app and switches between four views: the sealed inbox with a
 * bottom navigation bar, an open conversation, the groups screen and the backups screen. All state
 * lives in the per-account content, and the public entry point rebuilds that content whenever the
 * signed-in account or device changes, so no open conversation carries over to another account. A
 * positive reply request opens a conversation once per activity. The handled value is kept in a
 * weak map outside composition. Every change to whether a conversation is open is reported back to
 * the caller.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.WeakHashMap

@Composable
fun NativeConversationHub(
  replyRequest: Long = 0L,
  onConversationStateChanged: (Boolean) -> Unit = {},
) {
  val account = NativeQaSession.value
  // Keying on user and device discards and recreates the content below whenever either changes,
  // which resets every remembered flag and field to its initial value.
  key(account?.userId, account?.deviceId) {
    NativeConversationHubAccountContent(replyRequest, onConversationStateChanged)
  }
}

// The last reply request that opened a conversation in each activity, kept outside composition so
// an account switch or a return to the hub does not act on the same value again. Each activity
// counts its requests from zero, so the value is kept per activity.
private val handledReplyRequests = WeakHashMap<Context, Long>()

@Composable
private fun NativeConversationHubAccountContent(
  replyRequest: Long,
  onConversationStateChanged: (Boolean) -> Unit,
) {
  val locale = LocalVoxeraLocale.current
  var conversationOpen by remember { mutableStateOf(false) }
  var openPhone by remember { mutableStateOf<String?>(null) }
  var openAction by remember { mutableStateOf<NativeChatComposeAction?>(null) }
  var openDraft by remember { mutableStateOf<String?>(null) }
  var openCallPacket by remember { mutableStateOf<NativeCallPacket?>(null) }
  var showGroups by remember { mutableStateOf(false) }
  var showBackups by remember { mutableStateOf(false) }

  // Clears the phone, action, draft and call packet along with the flag, so the next conversation
  // does not start with values from the previous one.
  fun backToInbox() {
    conversationOpen = false
    openPhone = null
    openAction = null
    openDraft = null
    openCallPacket = null
  }

  // A positive reply request opens the conversation view directly.
  val host = LocalContext.current
  // The effect runs on first composition and again on each new request value. For example, request
  // 3 opens a conversation and is stored; after an account switch the recreated content runs the
  // effect again with 3, finds 3 in the map and stays on the inbox.
  LaunchedEffect(replyRequest) {
    // A request value that was already handled is ignored, so the same value cannot reopen a
    // conversation the user backed out of.
    if (replyRequest > 0L && handledReplyRequests[host] != replyRequest) {
      handledReplyRequests[host] = replyRequest
      conversationOpen = true
    }
  }

  // Also fires once with false on first composition, so the caller learns the initial state.
  LaunchedEffect(conversationOpen) {
    onConversationStateChanged(conversationOpen)
  }

  // Every field is assigned, so any argument left out is reset to null rather than kept from an
  // earlier open.
  fun openManagedChat(phone: String? = null, action: NativeChatComposeAction? = null, draft: String? = null, callPacket: NativeCallPacket? = null) {
    openPhone = phone
    openAction = action
    openDraft = draft
    openCallPacket = callPacket
    conversationOpen = true
  }

  when {
    // The branches are checked in order, so groups wins over backups and both win over an open
    // conversation. The groups and backups flags are set only from the navigation bar, which
    // appears only while no conversation is open.
    showGroups -> NativeV3GroupsScreen(onBack = { showGroups = false })
    showBackups -> Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      TextButton(onClick = { showBackups = false }) { Text(NativeConversationHubText.text(locale, "back_conversations")) }
      NativeConversationBackupScreen()
    }
    conversationOpen -> {
      Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The second callback returns to the inbox only when the conversation was opened with an
        // action; otherwise it does nothing.
        NativeV3InboxScreen(
          replyRequest,
          openPhone,
          openAction,
          openDraft,
          openCallPacket,
          { backToInbox() },
          { if (openAction != null) backToInbox() },
        )
      }
    }
    else -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
      Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        // The weight lets the inbox take all remaining height, leaving the navigation bar its own
        // height at the bottom.
        Box(
          modifier = Modifier
            .weight(1f)
            .fillMaxWidth(),
          contentAlignment = Alignment.TopStart,
        ) {
          NativeSealedInboxScreen(
            onOpenChats = { openManagedChat() },
            onContinueConversation = { phone -> openManagedChat(phone = phone) },
            onOpenCalls = { phone -> openManagedChat(phone = phone) },
            onContinueConversationAction = { phone, callPacket -> openManagedChat(phone = phone, callPacket = callPacket) },
            onOpenConversationAction = { phone, action -> openManagedChat(phone = phone, action = action) },
            onOpenChat = { draft -> openManagedChat(draft = draft) },
          )
        }
        NavigationBar(
          containerColor = MaterialTheme.colorScheme.surface,
          tonalElevation = 3.dp,
        ) {
          // This branch is the chats view, so the chats item is always selected and clicking it
          // does nothing.
          NavigationBarItem(
            selected = true,
            onClick = {},
            icon = {},
            label = { Text(NativeSealedInboxText.text(locale, "chats")) },
          )
          NavigationBarItem(
            selected = false,
            onClick = { showGroups = true },
            icon = {},
            label = { Text(NativeConversationHubText.text(locale, "groups_short")) },
          )
          NavigationBarItem(
            selected = false,
            onClick = { showBackups = true },
            icon = {},
            label = { Text(NativeConversationHubText.text(locale, "backups_short")) },
          )
        }
      }
      // Opens a conversation with no phone, action, draft or packet. The 92dp bottom padding lifts
      // the button above the navigation bar, which Material 3 draws 80dp tall by default.
      FloatingActionButton(
        onClick = { openManagedChat() },
        modifier = Modifier
          .align(Alignment.BottomEnd)
          .padding(end = 16.dp, bottom = 92.dp),
      ) {
      }
    }
  }
}
