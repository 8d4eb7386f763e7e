/*
 * Part of the backend replacement: accounts keyed by phone number, their devices (one per app
 * installation) and the devices' access and refresh tokens.
 */
package com.dordalix.voxera.backend

import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class Accounts {
    class Account(val userId: String, val phone: String) {
        val devices = ConcurrentHashMap<String, Device>()
    }

    class Device(val account: Account, val deviceId: Int) {
        @Volatile var accessToken = ""
        @Volatile var refreshToken = ""
        @Volatile var pushToken: String? = null
    }

    private val byPhone = ConcurrentHashMap<String, Account>()
    private val byAccess = ConcurrentHashMap<String, Device>()
    private val byRefresh = ConcurrentHashMap<String, Device>()
    private val random = SecureRandom()

    fun byUserId(userId: String): Account? = byPhone.values.firstOrNull { it.userId == userId }
    fun byPhone(phone: String): Account? = byPhone[phone]
    fun byAccessToken(token: String): Device? = byAccess[token]
    fun all(): Collection<Account> = byPhone.values

    /** Signs the installation's device of the phone's account in (creating both when new) with fresh tokens. */
    @Synchronized
    fun signIn(phone: String, installationId: String): JSONObject {
        val account = byPhone.getOrPut(phone) { Account(UUID.randomUUID().toString(), phone) }
        val device = account.devices.getOrPut(installationId) {
            val id = account.devices.size + 1
            require(id <= 127) { "too_many_devices" }
            Device(account, id)
        }
        return issue(device)
    }

    @Synchronized
    fun refresh(refreshToken: String): JSONObject? = byRefresh[refreshToken]?.let(::issue)

    private fun issue(device: Device): JSONObject {
        byAccess.remove(device.accessToken)
        byRefresh.remove(device.refreshToken)
        device.accessToken = token()
        device.refreshToken = token()
        byAccess[device.accessToken] = device
        byRefresh[device.refreshToken] = device
        return JSONObject()
            .put("userId", device.account.userId)
            .put("deviceId", device.deviceId)
            .put("accessToken", device.accessToken)
            .put("refreshToken", device.refreshToken)
            .put("expiresIn", SESSION_SECONDS)
    }

    private fun token(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    companion object {
        const val SESSION_SECONDS = 3600
    }
}
