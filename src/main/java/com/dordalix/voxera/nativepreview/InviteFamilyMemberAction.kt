/*
 * Requests a family invite code off the main thread, then writes the code, a status line and a
 * cleared busy flag into Compose state.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class InviteFamilyMemberAction(private val api: VoxeraApiGateway, private val session: VoxeraApiGateway.Session, private val issuedInvite: MutableState<String?>, private val locale: String, private val status: MutableState<String>, private val busy: MutableState<Boolean>) {
    suspend operator fun invoke() {
        // Only the gateway call runs on the IO dispatcher; the state writes after it resume on the
        // caller's context.
        val operation = withContext(Dispatchers.IO) { api.inviteFamilyMember(session.accessToken) }
        // Any operation that is not a Success yields a null body, so the shown invite is cleared.
        val body = if (operation is NativeOperation.Success) operation.value else null
        // A blank or missing invite code clears the shown invite.
        issuedInvite.value = body?.optString("code").orEmpty().takeIf { it.isNotBlank() }
        status.value = errorText(operation, localizedText(locale, "ok"))
        busy.value = false
    }
}

private fun localizedText(locale: String, key: String): String = NativeFamilyLocationText.text(locale, key)
