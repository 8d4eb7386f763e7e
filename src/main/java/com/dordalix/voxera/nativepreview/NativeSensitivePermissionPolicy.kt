/*
 * Decides whether the app may ask for call-log or SMS read access. purpose maps the permission to
 * a category, canRequest checks which default roles the app holds through RoleManager, and
 * eligible combines those flags.
 */
package com.dordalix.voxera.nativepreview

import android.Manifest
import android.app.role.RoleManager
import android.content.Context

object NativeSensitivePermissionPolicy {
    enum class Purpose { CALL_LOG, SMS }

    fun purpose(permission: String): Purpose? = when (permission) {
        Manifest.permission.READ_CALL_LOG -> Purpose.CALL_LOG
        Manifest.permission.READ_SMS -> Purpose.SMS
        else -> null
    }

    /**
     * Either override flag grants eligibility on its own; otherwise CALL_LOG needs the dialer or
     * assistant role, and SMS needs the SMS or assistant role.
     */
    fun eligible(
        purpose: Purpose,
        defaultPhone: Boolean,
        defaultSms: Boolean,
        defaultAssistant: Boolean,
        playExceptionApproved: Boolean,
        privatePreviewDebug: Boolean,
    ): Boolean = privatePreviewDebug || playExceptionApproved || when (purpose) {
        Purpose.CALL_LOG -> defaultPhone || defaultAssistant
        Purpose.SMS -> defaultSms || defaultAssistant
    }

    fun canRequest(context: Context, permission: String): Boolean {
        val purpose = purpose(permission) ?: return false
        val roleManager = context.getSystemService(RoleManager::class.java)
        // A missing RoleManager, an unavailable role or any exception counts as not held.
        fun roleHeld(role: String) = try {
            roleManager != null && roleManager.isRoleAvailable(role) && roleManager.isRoleHeld(role)
        } catch (e: Exception) {
            false
        }
        return eligible(
            purpose = purpose,
            defaultPhone = roleHeld(RoleManager.ROLE_DIALER),
            defaultSms = roleHeld(RoleManager.ROLE_SMS),
            defaultAssistant = roleHeld(RoleManager.ROLE_ASSISTANT),
            playExceptionApproved = false,
            privatePreviewDebug = false,
        )
    }
}
