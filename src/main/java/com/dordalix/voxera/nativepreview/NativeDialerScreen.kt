/*
 * Builds the caller-ID tab of Calls in Compose. One number field drives several actions: a server
 * lookup and spam reports when signed in, a local contact search, a hand-off to the phone app,
 * on-device blocking and the family call-control permissions. Each action sets a busy flag and
 * launches a submission on the composition's coroutine scope; the submission writes its results
 * into MutableState values that the layout reads. A refresh counter keys the remembered device
 * checks (screening role, block list, family permissions), so they are read again after the system
 * screens return and after each block change.
 */
package com.dordalix.voxera.nativepreview

import android.Manifest
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The dialer's texts (and those of its lookup, report and contact submissions). */
internal fun nativeDialerText(locale: String, key: String): String = NativeCallSecurityText.text(locale, key)

/**
 * The caller-ID tab of Calls: look a number up (name and community spam score), report it, find its
 * saved contact, hand it to the phone app, block or allow it on this device, and the family call
 * control permissions.
 */
@Composable
fun NativeDialerScreen() {
    val context = LocalContext.current
    val locale = LocalVoxeraLocale.current
    // Read on each composition; a null session disables lookup, reports and family controls below.
    val session = NativeQaSession.value
    val scope = rememberCoroutineScope()
    // Remembered without keys, so every recomposition reuses the same gateway.
    val gateway = remember { VoxeraApiGateway("https://edge-gateway.example") }
    // Keyed on context, so these helpers are rebuilt only when the composition's context changes.
    val contactLookup = remember(context) { NativeContactPhotoLookup(context) }
    val blockStore = remember(context) { NativeCallBlockStore(context.applicationContext) }
    // getSystemService may return null. Every use of roleManager below is null-safe, so a missing
    // service reads as the role being unavailable.
    val roleManager = remember(context) { context.getSystemService(RoleManager::class.java) }
    // number is plain composed state. The values below are MutableState objects passed to the
    // submissions, which write their results back into them.
    var number by remember { mutableStateOf("") }
    val lookupName = remember { mutableStateOf("") }
    val riskDescription = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    // Shared by lookup and reports: while either runs, the buttons of both stay disabled.
    val lookupBusy = remember { mutableStateOf(false) }
    val contact = remember { mutableStateOf<NativeContactMatch?>(null) }
    val contactStatus = remember { mutableStateOf("") }
    val contactBusy = remember { mutableStateOf(false) }
    // Non-null while the report dialog is open; it holds 'scam' or 'telemarketing'.
    var reportCategory by remember { mutableStateOf<String?>(null) }
    // Bumped after the role or permission screens return and after each block change, so the
    // checks below read the device again.
    var refresh by remember { mutableIntStateOf(0) }
    // Recomputed from the field on each composition; when it is null, reports and blocking are
    // unavailable.
    val international = NativeCallHistoryActionPolicy.internationalNumber(number)
    // Keyed only on refresh, so the role is checked again after the role screen returns.
    val roleAvailable = remember(refresh) { roleManager?.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING) == true }
    val roleHeld = remember(refresh) { roleAvailable && roleManager?.isRoleHeld(RoleManager.ROLE_CALL_SCREENING) == true }
    // Also keyed on the E.164 number, so editing the field checks the block list again.
    val blocked = remember(international, refresh) { international != null && blockStore.contains(international) }
    val blockedCount = remember(refresh) { blockStore.count() }
    val familyControl = remember(refresh) { NativeFamilyCallControl.hasRequiredPermissions(context) }
    // Both launchers ignore their result and only bump refresh, which makes the keyed checks read
    // role and permissions again.
    val roleLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { refresh++ }
    val familyLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { refresh++ }

    // Sets contactBusy before launching, so the button is disabled at once; the submission
    // receives contactBusy together with the states it fills.
    fun searchContact() {
        contactBusy.value = true
        scope.launch { ContactLookupSubmission(contactLookup, number, contact, locale, contactStatus, contactBusy).run() }
    }
    // Runs the search only if the system dialog grants READ_CONTACTS; a refusal shows the denied
    // text instead.
    val contactsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) searchContact() else contactStatus.value = nativeDialerText(locale, "contact_denied")
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(nativeDialerText(locale, "caller_title"), style = MaterialTheme.typography.titleLarge)
        Text(nativeDialerText(locale, "caller_intro"), style = MaterialTheme.typography.bodyMedium)
        // Every change is cut to 32 characters.
        OutlinedTextField(
            value = number,
            onValueChange = { number = it.take(32) },
            label = { Text(nativeDialerText(locale, "phone_number")) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Only the number (in E.164 form) is sent, and only when signed in.
        Button(
            enabled = NativeCallHistoryActionPolicy.canLookUp(number, session != null) && !lookupBusy.value,
            onClick = {
                val active = session ?: return@Button
                lookupBusy.value = true
                message.value = ""
                scope.launch {
                    // The submission receives lookupBusy together with the name, risk and message
                    // states it fills.
                    CallerIdLookupSubmission(gateway, active, international.orEmpty(), locale, lookupName, riskDescription, message, lookupBusy).run()
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(nativeDialerText(locale, if (lookupBusy.value) "lookup_searching" else "lookup_action")) }
        if (session == null) Text(nativeDialerText(locale, "lookup_login"), style = MaterialTheme.typography.bodySmall)
        if (lookupName.value.isNotBlank()) Text(lookupName.value, style = MaterialTheme.typography.titleMedium)
        if (riskDescription.value.isNotBlank()) Text(riskDescription.value, style = MaterialTheme.typography.bodySmall)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each pair holds the category sent with a report and the text key of its button. A
            // tap only opens the confirmation dialog; nothing is sent yet.
            listOf("scam" to "report_scam", "telemarketing" to "report_telemarketing").forEach { (category, label) ->
                OutlinedButton(
                    enabled = session != null && international != null && !lookupBusy.value,
                    onClick = { reportCategory = category },
                    modifier = Modifier.weight(1f),
                ) { Text(nativeDialerText(locale, label)) }
            }
        }
        // Enabled once the field holds any digit, whether or not the user is signed in or the
        // number has an E.164 form.
        OutlinedButton(
            enabled = number.any(Char::isDigit),
            onClick = {
                try {
                    // ACTION_DIAL only fills in the phone app's keypad. startActivity throws when
                    // no app handles it, and the catch turns that into a message.
                    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number.trim(), null)))
                } catch (_: Exception) {
                    message.value = nativeDialerText(locale, "phone_app_missing")
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(nativeDialerText(locale, "open_dialer")) }
        if (message.value.isNotBlank()) Text(message.value, style = MaterialTheme.typography.bodySmall)

        HorizontalDivider()
        // Asks for READ_CONTACTS only when it is not yet granted; the launcher's callback then
        // runs the same search.
        OutlinedButton(
            enabled = number.isNotBlank() && !contactBusy.value,
            onClick = {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) searchContact()
                else contactsLauncher.launch(Manifest.permission.READ_CONTACTS)
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(nativeDialerText(locale, if (contactBusy.value) "contact_searching" else "contact_search")) }
        // Shown only after a search has set a match; the photo is left out when no thumbnail
        // decoded.
        contact.value?.let { match ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                match.avatar?.let { Image(it, nativeDialerText(locale, "contact_photo"), Modifier.size(48.dp).clip(CircleShape)) }
                Text(match.displayName, style = MaterialTheme.typography.titleMedium)
            }
        }
        if (contactStatus.value.isNotBlank()) Text(contactStatus.value, style = MaterialTheme.typography.bodySmall)

        HorizontalDivider()
        Text(nativeDialerText(locale, "filter_title"), style = MaterialTheme.typography.titleSmall)
        Text(nativeDialerText(locale, "filter_desc"), style = MaterialTheme.typography.bodySmall)
        // Three cases: the device lacks the call-screening role, the role is not held yet (the
        // button opens the system request), or the role is held.
        when {
            !roleAvailable -> Text(nativeDialerText(locale, "screening_unsupported"))
            !roleHeld -> OutlinedButton(
                onClick = { roleManager?.let { roleLauncher.launch(it.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)) } },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(nativeDialerText(locale, "authorize_caller")) }
            else -> Text(nativeDialerText(locale, "role_authorized"))
        }
        // Blocking needs the call-screening role (which enforces the list) and an E.164 number.
        if (international != null && NativeCallHistoryActionPolicy.canBlock(number, roleHeld)) {
            // blocked is captured at composition, so the coroutine acts on the state shown when
            // the button was tapped.
            OutlinedButton(
                onClick = {
                    scope.launch {
                        message.value = try {
                            // Removal goes through removeBlockedNumber, while adding runs the
                            // store call on the IO dispatcher here.
                            if (blocked) removeBlockedNumber(blockStore, international)
                            else withContext(Dispatchers.IO) { blockStore.add(international) }
                            nativeDialerText(locale, if (blocked) "block_removed" else "block_added")
                        } catch (error: CancellationException) {
                            throw error
                        } catch (_: Exception) {
                            nativeDialerText(locale, if (blocked) "unblock_failed" else "block_failed")
                        }
                        // Bumped after both success and failure, so blocked and blockedCount are
                        // read again.
                        refresh++
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(nativeDialerText(locale, if (blocked) "allow_number" else "block_number")) }
        }
        // The count changes on screen only when refresh is bumped.
        Text("${nativeDialerText(locale, "blocked_count")}: $blockedCount", style = MaterialTheme.typography.bodyMedium)
        Text(nativeDialerText(locale, "blocked_hmac"), style = MaterialTheme.typography.bodySmall)

        HorizontalDivider()
        Text(nativeDialerText(locale, "family_calls_title"), style = MaterialTheme.typography.titleSmall)
        Text(nativeDialerText(locale, "family_calls_privacy"), style = MaterialTheme.typography.bodySmall)
        when {
            // Signed-out users see a sign-in hint before the device-support and permission checks
            // apply.
            session == null -> Text(nativeDialerText(locale, "family_calls_login"))
            !NativeFamilyCallControl.supported() -> Text(nativeDialerText(locale, "family_control_unsupported"))
            // A guardian's hang-up request can end an alerted call only with these two grants.
            !familyControl -> OutlinedButton(
                onClick = { familyLauncher.launch(arrayOf(Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_PHONE_STATE)) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(nativeDialerText(locale, "family_authorize_control")) }
            else -> Text(nativeDialerText(locale, "family_allow_hangup"))
        }
        // Shown in every family-control case, including signed out.
        Text(nativeDialerText(locale, "family_hangup_scope"), style = MaterialTheme.typography.bodySmall)
    }

    // The dialog closes before sending. If the session or the E.164 number is gone by then, the
    // tap only dismisses the dialog.
    reportCategory?.let { category ->
        AlertDialog(
            onDismissRequest = { reportCategory = null },
            title = { Text(nativeDialerText(locale, "report_title")) },
            text = {
                Text("${nativeDialerText(locale, "report_confirm")} $international. ${nativeDialerText(locale, "report_category")} ${nativeDialerText(locale, "category_$category")}.")
            },
            confirmButton = {
                TextButton(onClick = {
                    reportCategory = null
                    val active = session ?: return@TextButton
                    val reported = international ?: return@TextButton
                    lookupBusy.value = true
                    scope.launch { CallerSpamReportSubmission(gateway, active, reported, category, locale, message, lookupBusy).run() }
                }) { Text(nativeDialerText(locale, "report_send")) }
            },
            dismissButton = { TextButton(onClick = { reportCategory = null }) { Text(nativeDialerText(locale, "cancel")) } },
        )
    }
}
