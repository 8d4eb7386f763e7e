/*
 * Gates family hangup requests on server permission, sign-in, no pending request and a valid alert
 * id.
 */
package com.dordalix.voxera.nativepreview

fun canRequestFamilyHangup(
    alertId: String,
    serverAllowed: Boolean,
    signedIn: Boolean,
    requestInProgress: Boolean,
): Boolean = serverAllowed &&
    signedIn &&
    !requestInProgress &&
    NativeCallProtectionPolicy.validAlertId(alertId)
