/*
 * Renders the SOS screen: a card for each emergency-contact slot read from an encrypted on-device
 * store, and buttons that open confirmation dialogs. Each dialog is driven by one remembered
 * state: the slot being edited, the SMS and family flags, or the number to call. The dialog shows
 * while its value is set, and every button in it clears that value. After each save or removal,
 * the whole list is reloaded from the store, so the cards show what was stored rather than what
 * was typed. The family alert needs a session and a client id from a pending-request store before
 * the coroutine sends it.
 */
package com.dordalix.voxera.nativepreview

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Free SOS: three emergency contacts kept encrypted on this device, an SOS for the Voxera Family
 * group after an explicit confirmation, and the Android SMS app and dialer for the contacts, where
 * the user sends or calls.
 */
@Composable
fun NativeSosScreen() {
    val context = LocalContext.current
    // Read on each composition; null means nobody is signed in, which disables the family alert
    // and shows the sign-in hint.
    val session = NativeQaSession.value
    val scope = rememberCoroutineScope()
    val locale = LocalVoxeraLocale.current
    val gateway = remember { VoxeraApiGateway("https://edge-gateway.example") }
    val store = remember { EncryptedEmergencyContacts(context) }
    // Keeps the client id of a family SOS that has not gone through yet, so a retry can reuse it.
    val pendingSos = remember { NativeSosPendingRequestStore(context) }
    fun text(key: String) = NativeSafetyUiText.text(locale, key)
    // One entry per slot, in slot order, as the store returns it; an empty slot is a blank string.
    val contacts = remember { mutableStateOf((0 until NativeEmergencyContactRules.REQUIRED_CONTACTS).map(store::load)) }
    val editSlot = remember { mutableStateOf<Int?>(null) }
    val draft = remember { mutableStateOf("") }
    val confirmSms = remember { mutableStateOf(false) }
    val confirmFamily = remember { mutableStateOf(false) }
    val confirmCall = remember { mutableStateOf<String?>(null) }
    // Keyed on the user id, so the family status and busy flag start fresh when the signed-in
    // account changes.
    val familySosStatus = remember(session?.userId) { mutableStateOf("") }
    val familySosBusy = remember(session?.userId) { mutableStateOf(false) }

    // The picked number only fills the draft; it still has to pass the Save button's checks before
    // it is stored.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = result.data?.data ?: return@rememberLauncherForActivityResult
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        // Only the first row's number column is read; if the query returns null or no row, the
        // draft is left as it was.
        context.contentResolver.query(uri, arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) draft.value = cursor.getString(0).orEmpty()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(text("sos_title"), style = MaterialTheme.typography.titleLarge)
        Text(text("sos_intro"), style = MaterialTheme.typography.bodyMedium)
        contacts.value.forEachIndexed { slot, number ->
            ElevatedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("${text("sos_contact")} ${slot + 1}", style = MaterialTheme.typography.titleMedium)
                    Text(number.ifBlank { text("sos_unconfigured") })
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The draft is seeded with the slot's current number before the dialog
                        // opens, so editing starts from the stored value.
                        TextButton(onClick = { draft.value = number; editSlot.value = slot }) {
                            Text(text(if (number.isBlank()) "common_add" else "common_edit"))
                        }
                        if (number.isNotBlank()) {
                            // Clearing a slot means saving an empty string; a failed save is
                            // swallowed, and the reload shows whatever the store still holds.
                            TextButton(onClick = {
                                runCatching { store.save(slot, "") }
                                contacts.value = (0 until NativeEmergencyContactRules.REQUIRED_CONTACTS).map(store::load)
                            }) { Text(text("common_remove")) }
                            // Only records the number; the dialer opens after the call dialog
                            // below is confirmed.
                            TextButton(onClick = { confirmCall.value = number }) { Text(text("common_call")) }
                        }
                    }
                }
            }
        }
        // Stays disabled until the contact rules accept the whole list, so the SMS is only
        // prepared when every slot is filled.
        Button(
            onClick = { confirmSms.value = true },
            enabled = NativeEmergencyContactRules.isComplete(contacts.value),
        ) { Text(text("sos_prepare")) }
        Text(text("sos_family_notice"), style = MaterialTheme.typography.bodySmall)
        if (session == null) Text(text("sos_login_family"))
        // The busy flag keeps the button off while a send runs, which stops a second tap from
        // starting a parallel request.
        Button(
            onClick = { confirmFamily.value = true },
            enabled = session != null && !familySosBusy.value,
        ) { Text(text(if (familySosBusy.value) "sos_sending_family" else "sos_alert_family")) }
        if (familySosStatus.value.isNotBlank()) Text(familySosStatus.value)
        Text(text("sos_final_notice"), style = MaterialTheme.typography.bodySmall)
    }

    editSlot.value?.let { slot ->
        val normalized = NativeEmergencyContactRules.normalize(draft.value)
        // Save closes the dialog only on success; a failure shows the exception's message in a
        // toast and leaves the dialog open, and the list is reloaded either way.
        AlertDialog(
            onDismissRequest = { editSlot.value = null },
            title = { Text(text("sos_edit_contact")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = draft.value,
                        onValueChange = { draft.value = it.take(24) },
                        label = { Text(text("phone_number")) },
                        singleLine = true,
                    )
                    OutlinedButton(onClick = {
                        picker.launch(Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI))
                    }) { Text(text("sos_select_android")) }
                }
            },
            confirmButton = {
                // Only a valid number that no other slot holds can be saved.
                TextButton(
                    onClick = {
                        runCatching { store.save(slot, draft.value) }
                            .onSuccess { editSlot.value = null }
                            .onFailure { Toast.makeText(context, it.localizedMessage ?: it.toString(), Toast.LENGTH_LONG).show() }
                        contacts.value = (0 until NativeEmergencyContactRules.REQUIRED_CONTACTS).map(store::load)
                    },
                    enabled = normalized != null && !NativeEmergencyContactRules.isDuplicate(contacts.value, slot, normalized),
                ) { Text(text("common_save")) }
            },
            dismissButton = { TextButton(onClick = { editSlot.value = null }) { Text(text("common_cancel")) } },
        )
    }

    if (confirmSms.value) {
        AlertDialog(
            onDismissRequest = { confirmSms.value = false },
            title = { Text(text("sos_confirm_recipients")) },
            text = { Text(text("sos_confirm_recipients_desc") + "\n\n" + contacts.value.joinToString("\n")) },
            confirmButton = {
                TextButton(onClick = {
                    confirmSms.value = false
                    // The recipients are the ones the user has just reviewed; Android's SMS app
                    // sends nothing until the user presses Send there.
                    val recipients = contacts.value.mapIndexedNotNull { slot, number ->
                        NativeEmergencyContactRules.normalize(number)?.let {
                            // Labels use the slot position plus one: slot 0 becomes contact 1. A
                            // stored number that fails normalization is dropped and not addressed.
                            NativeEmergencyRecipient(it, "${text("sos_contact")} ${slot + 1}", explicitlyConfirmed = true)
                        }
                    }
                    val to = recipients.filter { it.explicitlyConfirmed }.joinToString(";") { Uri.encode(it.normalizedPhone) }
                    val sms = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$to"))
                        .putExtra("sms_body", NativeFamilyAlertsText.text(locale, "sos_help"))
                    try {
                        // Opens the messaging app with the recipients and a localized help text
                        // filled in.
                        context.startActivity(sms)
                    } catch (_: ActivityNotFoundException) {
                        // No app handles smsto on this device; the user is told with a toast
                        // instead.
                        Toast.makeText(context, NativeSmsHistoryText.text(locale, "no_composer"), Toast.LENGTH_LONG).show()
                    }
                }) { Text(text("sos_review_sms")) }
            },
            dismissButton = { TextButton(onClick = { confirmSms.value = false }) { Text(text("common_cancel")) } },
        )
    }

    if (confirmFamily.value) {
        // This dialog closes before any work starts. The session is the one captured at
        // composition, and nothing is sent if it is null.
        AlertDialog(
            onDismissRequest = { confirmFamily.value = false },
            title = { Text(text("sos_confirm_emergency")) },
            text = { Text(text("sos_confirm_emergency_desc")) },
            confirmButton = {
                TextButton(onClick = {
                    confirmFamily.value = false
                    val active = session ?: return@TextButton
                    familySosBusy.value = true
                    familySosStatus.value = text("sos_sending_family")
                    scope.launch {
                        // A request that did not succeed keeps its client id, so a retry is the
                        // same SOS for the server.
                        val clientId = try {
                            // Keyed by the user id, so each account has its own pending request.
                            pendingSos.loadOrCreate(active.userId)
                        } catch (error: RuntimeException) {
                            // Only a RuntimeException from the store is caught here; it clears
                            // busy and shows its message, so the button can be pressed again.
                            familySosStatus.value = error.message.orEmpty()
                            familySosBusy.value = false
                            return@launch
                        }
                        // The status and busy states are passed along, so the outcome is reported
                        // in the same two places the screen already shows.
                        sendFamilySos(pendingSos, active, clientId, gateway, familySosStatus, familySosBusy)
                    }
                }) { Text(text("sos_send")) }
            },
            dismissButton = { TextButton(onClick = { confirmFamily.value = false }) { Text(text("common_cancel")) } },
        )
    }

    // Shown while a number is set; cancelling, or dismissing outside the dialog, clears it.
    confirmCall.value?.let { number ->
        AlertDialog(
            onDismissRequest = { confirmCall.value = null },
            title = { Text(text("sos_confirm_call")) },
            text = { Text(text("sos_call_desc") + "\n\n" + number) },
            confirmButton = {
                TextButton(onClick = {
                    confirmCall.value = null
                    try {
                        // ACTION_DIAL only fills in the dialer; the call starts when the user
                        // presses call there. If no dialer exists, nothing is shown.
                        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)))
                    } catch (_: ActivityNotFoundException) {
                    }
                }) { Text(text("sos_open_dialer")) }
            },
            dismissButton = { TextButton(onClick = { confirmCall.value = null }) { Text(text("common_cancel")) } },
        )
    }
}
