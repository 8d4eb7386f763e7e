package com.dordalix.voxera.nativepreview

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.runBlocking

/**
 * The signed-in Voxera session of this process. Compose observes it; any thread may read it.
 */
object NativeQaSession {
    var value by mutableStateOf<VoxeraApiGateway.Session?>(null)
        private set
    var restoreFinished by mutableStateOf(false)
        private set
    /** Sign-in, the Voxera session and the Aegis enrollment all completed in this process. */
    var setupComplete by mutableStateOf(false)
        private set

    /** Restores the sealed session off the main thread, then publishes it on the main thread. */
    fun restoreAsync(context: Context) {
        val app = context.applicationContext
        Thread {
            val restored = runBlocking { restoreSession(app) }
            Handler(Looper.getMainLooper()).post {
                if (value == null) value = restored
                restoreFinished = true
            }
        }.start()
    }

    /** Seals the session with the Keystore, then makes it current; throws when it can't be sealed. */
    fun accept(context: Context, session: VoxeraApiGateway.Session) {
        NativeSessionStore(context.applicationContext).save(session)
        value = session
    }

    /** Forgets the session here and on disk; throws when the sealed copy can't be removed. */
    fun discard(context: Context) {
        value = null
        setupComplete = false
        NativeSessionStore(context.applicationContext).clear()
    }

    fun finishedSetup() {
        setupComplete = true
    }
}
