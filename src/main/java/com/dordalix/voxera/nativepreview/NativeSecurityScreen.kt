/*
 * Checks this device's security state with the server and displays it, with controls to recheck
 * and to approve another device. checkNativeSecurity runs on IO: it enrolls the device, registers
 * push, and maps the enrollment result into a NativeSecurityStatus, falling back to the local
 * identity fingerprint when enrollment does not succeed. NativeSecurityScreen reruns that check
 * whenever its check counter changes. It treats the device as active only when the link status is
 * exactly active and the identity is bound, and only an active device sees the approval form.
 */
package com.dordalix.voxera.nativepreview

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What the security destination shows after checking with the server. */
internal data class NativeSecurityStatus(
    val linkStatus: String,
    val identityBound: Boolean,
    val fingerprint: String?,
    val pushRegistered: Boolean,
)

/**
 * Registers this device's keys again (the server verifies the prekey signatures against the
 * identity and answers the link status) and this installation's notification token.
 */
internal suspend fun checkNativeSecurity(
    app: android.content.Context,
    session: VoxeraApiGateway.Session,
): NativeSecurityStatus = withContext(Dispatchers.IO) {
    /**
     * Enrollment alone decides the link and identity fields. A push failure or exception only
     * makes pushRegistered false, because runCatching turns it into null.
     */
    val enrollment = enrollDevice(app, session)
    val push = runCatching { NativePushRegistration.register(app, session) }.getOrNull()
    // A device that is not active shows its own identity's fingerprint, for an active device to approve.
    fun own() = runCatching {
        AegisV3IdentityStore(app).loadExisting(session.userId, session.deviceId).let { identity ->
            AegisV3IdentityFingerprint.sha256(identity.identityPublic).also { identity.clearTemporarySecrets() }
        }
    }.getOrNull()
    /**
     * Rejected and Unavailable put their reason text where the link status goes, so linkStatus
     * holds a server status only on success.
     */
    when (enrollment) {
        is NativeOperation.Success -> NativeSecurityStatus(enrollment.value.linkStatus, true, enrollment.value.identitySha256, push is NativeOperation.Success)
        is NativeOperation.Rejected -> NativeSecurityStatus(enrollment.reason, false, own(), push is NativeOperation.Success)
        is NativeOperation.Unavailable -> NativeSecurityStatus(enrollment.reason, false, own(), push is NativeOperation.Success)
    }
}

/** The Security destination: package, build, device, Aegis V3 link and identity, notifications. */
@Composable
fun NativeSecurityScreen() {
    val locale = LocalVoxeraLocale.current
    val context = LocalContext.current
    val app = context.applicationContext
    val session = NativeQaSession.value
    // Incrementing check reruns the LaunchedEffect below, and status stays null until the first
    // check returns.
    var check by remember { mutableIntStateOf(0) }
    var status by remember { mutableStateOf<NativeSecurityStatus?>(null) }
    var busy by remember { mutableStateOf(false) }
    var candidateDevice by remember { mutableStateOf("") }
    var candidateFingerprint by remember { mutableStateOf("") }
    var approval by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    fun t(key: String) = NativeCallSecurityText.text(locale, key)

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(t("security_title"), style = MaterialTheme.typography.titleLarge)
        if (session == null) {
            Text(t("security_login"))
            return@Column
        }
        // A key change cancels a running check before it clears busy; the new run then sets and
        // clears busy itself.
        LaunchedEffect(session, check) {
            busy = true
            status = checkNativeSecurity(app, session)
            busy = false
        }
        val current = status
        // Active requires the exact string active and a bound identity, and the non-success
        // branches always set identityBound to false.
        val active = current != null && current.linkStatus == "active" && current.identityBound
        Text(
            when {
                busy || current == null -> t("security_loading")
                active -> t("security_active")
                else -> t("security_inactive")
            },
        )
        SecurityRow(t("package_label"), app.packageName)
        // Debug or release is read from the installed package's debuggable flag, not from a build
        // constant.
        SecurityRow(t("build_label"), t(if (app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) "build_debug" else "build_release"))
        SecurityRow(t("device_label"), "${Build.MANUFACTURER} ${Build.MODEL} · ${session.deviceId}")
        if (current != null) {
            SecurityRow(t("link_label"), current.linkStatus)
            // Only the first 16 characters of the fingerprint appear in this row; the full value
            // is printed below when approval is pending.
            SecurityRow(t("identity_bound"), t(if (current.identityBound) "yes" else "no") + (current.fingerprint?.let { " · ${it.take(16)}" } ?: ""))
            SecurityRow(t("push_registered"), t(if (current.pushRegistered) "yes" else "no"))
            if (!active && current.fingerprint != null) {
                Text(t("approval_pending").replace("{device}", session.deviceId.toString()))
                Text(current.fingerprint, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // An active device approves another device of the account by its number and fingerprint.
        if (active) {
            OutlinedTextField(candidateDevice, { candidateDevice = it }, label = { Text(t("approve_device")) }, singleLine = true)
            OutlinedTextField(candidateFingerprint, { candidateFingerprint = it }, label = { Text(t("approve_fingerprint")) })
            Button(
                enabled = !busy,
                onClick = {
                    scope.launch {
                        busy = true
                        // A blank or non-numeric entry becomes device 0, which is passed on as is.
                        val device = candidateDevice.trim().toIntOrNull() ?: 0
                        val result = withContext(Dispatchers.IO) {
                            // Approval runs on IO with the trimmed fingerprint. Success shows
                            // approve_done with the returned value, and any other outcome shows
                            // its reason text.
                            AegisV3ApprovalCoordinator(app).approve(session, "https://staging-api.example", device, candidateFingerprint.trim())
                        }
                        approval = when (result) {
                            is NativeOperation.Success -> t("approve_done").replace("{device}", result.value.toString())
                            is NativeOperation.Rejected -> result.reason
                            is NativeOperation.Unavailable -> result.reason
                        }
                        busy = false
                    }
                },
            ) { Text(t("approve")) }
            if (approval.isNotEmpty()) Text(approval)
        }
        // This is disabled while busy, like the approve button, so a check and an approval never
        // run at the same time from this screen.
        Button(enabled = !busy, onClick = { check += 1 }) { Text(t("verify_identity")) }
        // Opens the system app-details page for this package, and FLAG_ACTIVITY_NEW_TASK lets
        // startActivity work from a context that is not an activity.
        OutlinedButton(
            onClick = {
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", app.packageName, null))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            },
        ) { Text(t("inspect_permissions")) }
        Text(t("security_notice"), style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Lays out one label and its value side by side.
 */
@Composable
private fun SecurityRow(label: String, value: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, style = MaterialTheme.typography.labelLarge)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}
