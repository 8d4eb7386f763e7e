/*
 * Turns incoming intents into Compose state for VoxeraNativeApp: shared plain text becomes a
 * numbered payload, and boolean extras bump counters for family alerts, chat opening and chat
 * reply. Counters are used so a repeated event still produces a new value the UI can react to. The
 * same parsing runs on the launch intent in onCreate and on later intents in onNewIntent. Intents
 * are parsed before setContent so the first composition already sees them.
 */
package com.dordalix.voxera.nativepreview

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {
    private var shareSequence = 0L
    /**
     * Pairing the text with a sequence number makes sharing the same text twice a distinct state
     * value, e.g. (1, "hi") then (2, "hi"), so observers are notified.
     */
    private var sharedPayload by mutableStateOf<Pair<Long, String>?>(null)
    private var familyAlertSequence by mutableLongStateOf(0)
    private var chatOpenSequence by mutableLongStateOf(0)
    private var chatReplySequence by mutableLongStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NativeAdsRuntime.initialize(this)
        // Push registration failures are swallowed so they cannot stop the activity from starting.
        runCatching { NativePushRegistration.ensureDefault(applicationContext) }
        receiveSharedText(intent)
        receiveFamilyAlert(intent)
        receiveChatOpen(intent)
        setContent { VoxeraNativeApp(
            sharedPayload,
            familyAlertSequence,
            chatOpenSequence,
            chatReplySequence
        ) }
        NativeQaSession.restoreAsync(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        receiveSharedText(intent)
        receiveFamilyAlert(intent)
        receiveChatOpen(intent)
    }

    private fun receiveSharedText(received: Intent?) {
        if (received?.action != Intent.ACTION_SEND || received.type != "text/plain") return
        // A missing extra yields null and is ignored; longer text is cut to its first 10,000
        // characters.
        val text = received.getStringExtra(Intent.EXTRA_TEXT)?.take(10_000)
        if (!text.isNullOrBlank()) {
            sharedPayload = ++shareSequence to text
        }
    }

    private fun receiveFamilyAlert(received: Intent?) {
        if (received?.getBooleanExtra("voxera_open_family_alerts", false) == true) {
            familyAlertSequence++
        }
    }

    private fun receiveChatOpen(received: Intent?) {
        // Both flags may be set on one intent, in which case both counters advance.
        if (received?.getBooleanExtra("voxera_open_chat", false) == true) chatOpenSequence++
        if (received?.getBooleanExtra("voxera_reply_chat", false) == true) chatReplySequence++
    }
}
