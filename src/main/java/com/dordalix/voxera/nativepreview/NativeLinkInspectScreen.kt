/*
 * Checks a single link in two stages. The structure check runs on the device every time the field
 * changes. A remote reputation check runs only after the user confirms a consent dialog, and only
 * when signed in. Text shared into the screen is reduced to its first link, which pre-fills the
 * field. Editing the field clears any previous verdict or error. A remote result that comes back
 * after the field was edited is dropped, so the verdict always matches the link on screen.
 */
package com.dordalix.voxera.nativepreview

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Checks one link: first its structure on the device (LinkSafety), then, only after the user
 * authorizes sending this URL alone, its reputation and destination with Voxera. initialText may be
 * a whole shared message; only its first link is taken.
 */
@Composable
fun NativeLinkInspectScreen(initialText: String?, onBack: () -> Unit) {
    val context = LocalContext.current
    val locale = LocalVoxeraLocale.current
    val scope = rememberCoroutineScope()
    val session = NativeQaSession.value
    // Recomputed only when a new shared text arrives. The field is keyed the same way, so it
    // resets to the new link.
    val initialLink = remember(initialText) { SmsSharedLinkExtractor.firstLink(initialText) }
    var url by remember(initialText) { mutableStateOf(initialLink.orEmpty()) }
    var consent by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var verdict by remember { mutableStateOf<RemoteLinkVerdict?>(null) }
    var remoteError by remember { mutableStateOf<String?>(null) }
    // Every check uses the trimmed value; a URL with surrounding spaces is checked without them.
    val link = url.trim()
    // The remote check is offered only for a non-empty link that passes the device-side structure
    // check.
    val checkable = remember(link) { link.isNotEmpty() && LinkSafety.assess(link).safeToPreview }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
            Text(NativeSafetyUiText.text(locale, "sms_link_title"), style = MaterialTheme.typography.titleLarge)
        }
        Text(NativeSafetyUiText.text(locale, "sms_structure_intro"), style = MaterialTheme.typography.bodyMedium)
        // Shown only when the screen was opened with shared text: it says whether a usable link
        // was found in it.
        if (initialText != null) {
            Text(NativeSafetyUiText.text(locale, if (initialLink != null) "sms_shared_message" else "sms_no_valid_link"), style = MaterialTheme.typography.bodySmall)
        }
        // Capped at 2048 characters. Any edit drops the last verdict and error so they never
        // describe a different URL.
        OutlinedTextField(
            value = url,
            onValueChange = { url = it.take(2048); verdict = null; remoteError = null },
            label = { Text(NativeSafetyUiText.text(locale, "sms_url_label")) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        if (link.isNotEmpty()) NativeLinkStructureNotes(link, locale)
        Text(NativeSafetyUiText.text(locale, "sms_local_disclaimer"), style = MaterialTheme.typography.bodySmall)
        if (session == null) {
            Text(NativeSafetyUiText.text(locale, "sms_login_remote"), style = MaterialTheme.typography.bodySmall)
        } else {
            // This button only opens the consent dialog; nothing is sent until the dialog is
            // confirmed.
            Button(enabled = checkable && !busy, onClick = { consent = true }) { Text(NativeSafetyUiText.text(locale, "sms_verify_remote")) }
        }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        verdict?.let { result ->
            Text(result.status, style = MaterialTheme.typography.titleMedium, color = if (result.verifiedNoKnownThreats) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
            // Long destinations are cut to 180 characters and each hop to 120. A chain is listed
            // only when it has more than one entry.
            result.finalUrl?.let { Text(it.take(180), style = MaterialTheme.typography.bodySmall) }
            if (result.redirectChain.size > 1) Text(result.redirectChain.joinToString(" → ") { it.take(120) }, style = MaterialTheme.typography.bodySmall)
            result.signals.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
            Text(NativeSafetyUiText.text(locale, "sms_head_notice"), style = MaterialTheme.typography.bodySmall)
        }
        remoteError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Opens the system SMS composer with no recipient; if none exists, the error line reports
        // it.
        OutlinedButton(onClick = {
            try {
                context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")))
            } catch (_: ActivityNotFoundException) {
                remoteError = NativeSmsHistoryText.text(locale, "no_composer")
            }
        }) { Text(NativeSafetyUiText.text(locale, "sms_compose_android")) }
    }
    // Also requires a session, so signing out while the dialog is open closes it.
    if (consent && session != null) {
        AlertDialog(
            onDismissRequest = { consent = false },
            title = { Text(NativeSafetyUiText.text(locale, "sms_authorize_title")) },
            text = { Text(NativeSafetyUiText.text(locale, "sms_authorize_consent")) },
            confirmButton = {
                TextButton(onClick = {
                    consent = false
                    busy = true
                    verdict = null
                    remoteError = null
                    scope.launch {
                        // The link captured at confirmation is sent on the IO dispatcher together
                        // with the session token.
                        val result = withContext(Dispatchers.IO) { AuthenticatedLinkCheck("https://edge.example").check(link, session.accessToken) }
                        // If the field no longer holds the checked link, the result is discarded.
                        // busy is still cleared below, so the button becomes usable again.
                        if (url.trim() == link) when (result) {
                            is NativeOperation.Success -> verdict = result.value
                            is NativeOperation.Rejected -> remoteError = result.reason
                            is NativeOperation.Unavailable -> remoteError = result.reason
                        }
                        busy = false
                    }
                }) { Text(NativeSafetyUiText.text(locale, "sms_authorize_analyze")) }
            },
            dismissButton = { TextButton(onClick = { consent = false }) { Text(NativeSafetyUiText.text(locale, "common_cancel")) } },
        )
    }
}

/** The device-side structure check of one link: refused, its warnings, or none. */
@Composable
internal fun NativeLinkStructureNotes(link: String, locale: String) {
    // The assessment is cached per link and rerun only when the text changes.
    val assessment = remember(link) { LinkSafety.assess(link) }
    if (!assessment.safeToPreview) Text(NativeSafetyUiText.text(locale, "sms_invalid_link"), color = MaterialTheme.colorScheme.error)
    assessment.warnings.forEach { warning ->
        Text("• $warning", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
    }
    // The all-clear line appears only when the link passes and has no warnings, so it never shows
    // next to an error.
    if (assessment.safeToPreview && assessment.warnings.isEmpty()) {
        Text(NativeSafetyUiText.text(locale, "sms_no_structural"), style = MaterialTheme.typography.bodySmall)
    }
}
