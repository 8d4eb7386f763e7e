package com.dordalix.voxera.nativepreview

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue

/** Accounts of one backend replacement in one app sandbox, switched with NativeQaSession.accept. */
class ChatTestSupport(private val context: Context) {
    val api get() = VoxeraApiGateway("https://messaging-gateway.example")

    fun enrolled(phone: String): VoxeraApiGateway.Session {
        val session = signIn(context, phone)
        assertEquals("active", (runBlocking { enrollDevice(context, session) } as NativeOperation.Success).value.linkStatus)
        return session
    }

    /** A background sync pass as the given account. */
    fun sync(session: VoxeraApiGateway.Session): NativeOperation<Int> {
        NativeQaSession.accept(context, session)
        return AegisV3BackgroundSync.run(context)
    }

    /** a finds b by number and both sides run their passes until the session is confirmed. */
    fun connect(a: VoxeraApiGateway.Session, b: VoxeraApiGateway.Session, phoneB: String): ChatRecipient = runBlocking {
        NativeQaSession.accept(context, a)
        val recipient = (discoverRecipient(api, a, phoneB) as NativeOperation.Success).value!!
        assertEquals(b.userId, recipient.user)
        recordSearchedRecipient(context, a, recipient)
        assertEquals(NativeOperation.Success(false), secureRecipient(context, a, recipient)) // hello sent
        assertTrue(sync(b) is NativeOperation.Success) // b answers with its challenge
        NativeQaSession.accept(context, a)
        assertEquals(NativeOperation.Success(true), secureRecipient(context, a, recipient)) // a confirms
        assertTrue(sync(b) is NativeOperation.Success) // b takes a's final MAC
        recipient
    }
}
