/*
 * Builds the selectable country list from libphonenumber's regions and guesses the user's country
 * from the SIM, the network or the default locale.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import android.telephony.TelephonyManager
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Locale

object NativeCountries {
    private val util = PhoneNumberUtil.getInstance()
    val all: List<NativeCountry> by lazy {
        util.supportedRegions.mapNotNull { iso ->
            val code = util.getCountryCodeForRegion(iso)
            // Drops regions without a positive dial code or a two-letter code; the name is
            // localized to the current default locale.
            if (code <= 0 || iso.length != 2) null else NativeCountry(iso, Locale.Builder().setRegion(iso).build().getDisplayCountry(Locale.getDefault()), "+$code")
        }.sortedBy { it.display }
    }
    fun find(iso: String?): NativeCountry? = all.firstOrNull { it.iso.equals(iso, ignoreCase = true) }
    fun detect(context: android.content.Context): NativeCountry? {
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // Tries the SIM, then the network, then the locale, and returns the first one that matches
        // a known country; telephony errors count as no value.
        return listOfNotNull(
            runCatching { telephony?.simCountryIso }.getOrNull(),
            runCatching { telephony?.networkCountryIso }.getOrNull(),
            Locale.getDefault().country
        ).firstNotNullOfOrNull(::find)
    }
}
