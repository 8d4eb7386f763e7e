package com.dordalix.voxera.nativepreview

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue

class ChatOnlyActivity : ComponentActivity() {
    /**
     * A counter, not a flag, so each notification intent changes state even when the previous one
     * had the same extras.
     */
    private var replyRequest by mutableLongStateOf(0L)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The launch intent goes through the same check as later intents.
        consumeNotificationIntent(intent)
        NativePushRegistration.ensureDefault(applicationContext)
        NativeQaSession.restoreAsync(this)
        setContent {
            VoxeraChatApp(replyRequest)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updates getIntent() so it returns this newest intent, not the one that first launched
        // the activity.
        setIntent(intent)
        consumeNotificationIntent(intent)
    }

    private fun consumeNotificationIntent(intent: Intent?) {
        if (
            intent?.getBooleanExtra("voxera_reply_chat", false) == true ||
            intent?.getBooleanExtra("voxera_open_chat", false) == true
        ) {
            replyRequest += 1L
        }
    }
}
