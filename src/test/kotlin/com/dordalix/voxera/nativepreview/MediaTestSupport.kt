package com.dordalix.voxera.nativepreview

import android.content.Context
import android.view.View
import android.view.ViewGroup
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue

/** A signed-in account with its Aegis device enrolled. */
fun enrolledAccount(context: Context, phone: String): VoxeraApiGateway.Session {
    val session = signIn(context, phone)
    assertTrue(runBlocking { enrollDevice(context, session) } is NativeOperation.Success)
    return session
}

/** A finds B by number and both run their handshake passes (switching the current account) until confirmed. */
fun connectAccounts(context: Context, a: VoxeraApiGateway.Session, b: VoxeraApiGateway.Session, phoneB: String): ChatRecipient = runBlocking {
    val api = VoxeraApiGateway("https://messaging-gateway.example")
    NativeQaSession.accept(context, a)
    val recipient = (discoverRecipient(api, a, phoneB) as NativeOperation.Success).value!!
    recordSearchedRecipient(context, a, recipient)
    assertEquals(NativeOperation.Success(false), secureRecipient(context, a, recipient))
    NativeQaSession.accept(context, b)
    assertTrue(AegisV3BackgroundSync.run(context) is NativeOperation.Success)
    NativeQaSession.accept(context, a)
    assertEquals(NativeOperation.Success(true), secureRecipient(context, a, recipient))
    NativeQaSession.accept(context, b)
    assertTrue(AegisV3BackgroundSync.run(context) is NativeOperation.Success)
    recipient
}

/** The views of a given type under a view, depth first. */
inline fun <reified T : View> View.descendants(): List<T> = allViews().filterIsInstance<T>()

fun View.allViews(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).allViews() } } ?: emptyList())

/**
 * FileProvider keeps each authority's roots for the life of the process, and under Robolectric
 * every test gets another data folder in the same process: forget them between tests.
 */
fun resetFileProviderRoots() {
    val cache = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
    cache.isAccessible = true
    synchronized(cache.get(null)) { (cache.get(null) as MutableMap<*, *>).clear() }
}
