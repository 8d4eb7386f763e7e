/*
 * Runs a three-page first-run guide covering permissions, Aegis enrollment status and then feature
 * shortcuts, with the visible page held in Compose state and restored from NativeFtueState. Every
 * page change goes through finish, which persists the target before updating the screen, so a
 * failed save leaves the page unchanged and shows a message instead. Enrollment runs in a
 * LaunchedEffect only while page 1 is shown and a session exists, and its outcome becomes a
 * localized status line. Opening a feature card first saves the guide as DONE, then calls that
 * card's navigation callback.
 */
package com.dordalix.voxera.nativepreview

import android.Manifest
import android.app.role.RoleManager
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.FamilyRestroom
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun NativeFtueGuideScreen(
    onFinish: () -> Unit,
    onOpenChat: () -> Unit,
    onOpenCalls: () -> Unit,
    onOpenSms: () -> Unit,
    onOpenFamily: () -> Unit,
) {
    val context = LocalContext.current
    val locale = LocalVoxeraLocale.current
    val session = NativeQaSession.value
    // Any saved value above 2 is shown as page 2, so the when below always lands on a real page.
    var step by remember { mutableIntStateOf(NativeFtueState.step(context).coerceAtMost(2)) }
    var message by remember { mutableStateOf("") }
    // Used as the key of the readiness values below, so incrementing it forces them to be
    // recomputed after a permission or role result.
    var refreshKey by remember { mutableIntStateOf(0) }
    // Keyed on locale, so a language change resets the status to the pending text in the new
    // language. The effect below, also keyed on locale, then reruns and replaces it.
    val aegisStatus = remember(locale) { mutableStateOf(ftueText(locale, "check_pending")) }
    rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        message = if (granted) ftueText(locale, "permission_granted") else ftueText(locale, "permission_denied")
        refreshKey += 1
    }
    rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        refreshKey += 1
        message = ftueText(locale, "call_role_updated")
    }
    // Enrolls the signed-in session with Aegis while the security step is shown.
    LaunchedEffect(step, session?.accessToken, locale) {
        // On pages 0 and 2, or without a session, the status text is left as it is.
        if (step != 1 || session == null) return@LaunchedEffect
        aegisStatus.value = ftueText(locale, "aegis_verifying")
        // Enrollment runs on the IO dispatcher, and its result comes back to the effect's
        // coroutine before the state is written.
        val operation = withContext(Dispatchers.IO) {
            AegisV3EnrollmentCoordinator(context.applicationContext).enroll(session, "https://api-gateway.example")
        }
        // A Success counts as active only when linkStatus is exactly "active"; any other link
        // status shows the not-active text.
        aegisStatus.value = when (operation) {
            is NativeOperation.Success -> if (operation.value.linkStatus == "active") ftueText(locale, "aegis_active") else ftueText(locale, "aegis_not_active")
            is NativeOperation.Rejected -> ftueText(locale, "aegis_rejected")
            is NativeOperation.Unavailable -> ftueText(locale, "aegis_unavailable")
        }
    }
    // getSystemService can return null, which callScreeningReady checks before using it.
    val roleManager = remember { context.getSystemService(RoleManager::class.java) }
    // True only when the manager exists and the call-screening role is both available and held.
    val callScreeningReady = remember(refreshKey) {
        roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING) &&
            roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
    }
    val notificationReady = remember(refreshKey) {
        // Below API 33 there is no runtime notification permission, so it is treated as granted.
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }
    val contactsReady = remember(refreshKey) {
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
    }

    // Example: on page 1, finish(2) saves 2 and then shows page 2. finish(DONE) shows min(DONE, 2)
    // and calls onFinish, but only if the save succeeded.
    fun finish(target: Int) {
        if (NativeFtueState.save(context, target)) {
            step = target.coerceAtMost(2)
            message = ""
            if (target == NativeFtueState.DONE) onFinish()
        } else {
            message = ftueText(locale, "save_progress_failed")
        }

    }

    // Saves completion before navigating, so a failed save keeps the user on the guide with an
    // error message.
    fun finishAndOpen(action: () -> Unit) {
        if (NativeFtueState.save(context, NativeFtueState.DONE)) action() else message = ftueText(locale, "save_guide_failed")

    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(ftueText(locale, "guide_title"), style = MaterialTheme.typography.headlineSmall)
        // The format receives a 1-based number, so page 0 reads as step 1.
        Text(NativeFtueText.format(locale, "step_of", "step", (step + 1).toString()))
        // Progress is 1/3, 2/3 and then full for pages 0, 1 and 2.
        LinearProgressIndicator(progress = { (step + 1) / 3f }, modifier = Modifier.fillMaxWidth())

        // The else branch covers page 2 and any other value.
        when (step) {
            0 -> {
                Text(ftueText(locale, "permissions_title"), style = MaterialTheme.typography.titleLarge)
                Text(ftueText(locale, "permissions_intro"))
                NativePermissionCenterScreen()
                Button(onClick = { finish(1) }, modifier = Modifier.fillMaxWidth(), enabled = true) { Text(ftueText(locale, "continue_security")) }
            }
            1 -> {
                Text(ftueText(locale, "aegis_title"), style = MaterialTheme.typography.titleLarge)
                Text(ftueText(locale, "aegis_intro"))
                Text(aegisStatus.value)
                Text(ftueText(locale, "aegis_identity_notice"))
                // Going back also persists the target, so a later relaunch resumes on that page.
                OutlinedButton(onClick = { finish(0) }, enabled = true) { Text(ftueText(locale, "back_permissions")) }
                Button(onClick = { finish(2) }, enabled = true) { Text(ftueText(locale, "learn_features")) }
            }
            else -> {
                Text(ftueText(locale, "learn_title"), style = MaterialTheme.typography.titleLarge)
                VoxeraGuideDestination(ftueText(locale, "explore_calls"), ftueText(locale, "calls_help"), Icons.Filled.Call) { finishAndOpen(onOpenCalls) }
                VoxeraGuideDestination(NativeMenuText.text(locale, "sms_inbox_title"), NativeMenuText.text(locale, "sms_inbox_desc"), Icons.Filled.Sms) { finishAndOpen(onOpenSms) }
                VoxeraGuideDestination(ftueText(locale, "open_chat"), ftueText(locale, "chat_help"), Icons.AutoMirrored.Filled.Chat) { finishAndOpen(onOpenChat) }
                VoxeraGuideDestination(NativeMenuText.text(locale, "family_title"), ftueText(locale, "family_help"), Icons.Filled.FamilyRestroom) { finishAndOpen(onOpenFamily) }
                TextButton(onClick = { finish(1) }, modifier = Modifier.fillMaxWidth(), enabled = true) { Text(ftueText(locale, "back_previous")) }
                TextButton(onClick = { finish(NativeFtueState.DONE) }, modifier = Modifier.fillMaxWidth(), enabled = true) { Text(ftueText(locale, "finish_guide")) }
            }
        }
        // finish clears the message after each successful save.
        if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.secondary)
        // Skip is offered on pages 0 and 1; page 2 has its own finish button.
        if (step < 2) TextButton(onClick = { finish(NativeFtueState.DONE) }, enabled = true) { Text(ftueText(locale, "skip_guide")) }
        Text(ftueText(locale, "repeat_guide"), style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun VoxeraGuideDestination(title: String, body: String, icon: ImageVector, onClick: () -> Unit) {
    // The whole card is the click target, not just the icon or the title.
    ElevatedCard(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) {
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon is decorative, so it has no content description; the title text carries the
            // meaning.
            Icon(icon, contentDescription = null, modifier = Modifier.size(28.dp), tint = MaterialTheme.colorScheme.primary)
            // weight(1f) gives the text column all the width left after the icon.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(body, style = MaterialTheme.typography.bodyMedium, maxLines = 3)
            }
        }
    }
}

/**
 * Shorthand used throughout the guide for the FTUE string table.
 */
private fun ftueText(locale: String, key: String): String = NativeFtueText.text(locale, key)
