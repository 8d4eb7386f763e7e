/*
 * Turns typed phone text into an E.164 string with libphonenumber, or null if the text is not
 * digits with an optional leading plus, cannot be parsed, or is not a valid number. All three
 * functions use one shared PhoneNumberUtil and first strip spaces, parentheses, dots and hyphens.
 * combine checks against a chosen dial code and combineForRegion against an ISO region.
 * normalizeContact reads plus-prefixed text as international and hands anything else to
 * combineForRegion.
 */
package com.dordalix.voxera.nativepreview

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil

object NativePhoneInput {
    private val util = PhoneNumberUtil.getInstance()

    fun combine(raw: String, selectedDialCode: String): String? {
        val dial = selectedDialCode.trim()
        // The dial code must be a plus and one to three digits with no leading zero, such as
        // "+52".
        if (!dial.matches(Regex("\\+[1-9][0-9]{0,2}"))) return null
        var national = raw.trim().replace(Regex("[\\s().-]"), "")
        if (!national.matches(Regex("\\+?[0-9]+"))) return null
        if (!national.startsWith("+")) {
            // El número puede incluir el indicativo del país sin "+".
            if (dial == "+1" && national.length == 11 && national.startsWith("1")) national = national.drop(1)
            else if (dial == "+52" && national.length == 12 && national.startsWith("52")) national = national.drop(2)
            // Example: dial "+1" and "1 (555) 123-4567" strip to 11 digits, drop the leading 1,
            // and become "+15551234567".
            national = dial + national
        }
        return try {
            val parsed = util.parse(national, "ZZ")
            val digits = dial.substring(1).toIntOrNull() ?: return null
            // A number typed with its own plus prefix is rejected when that prefix names a
            // different country than the selected dial code.
            if (parsed.countryCode != digits || !util.isValidNumber(parsed)) null
            else util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164)
        } catch (_: NumberParseException) { null }
    }

    fun combineForRegion(raw: String, countryIso: String): String? {
        val region = countryIso.uppercase()
        val cc = util.getCountryCodeForRegion(region)
        if (cc <= 0) return null
        var value = raw.trim().replace(Regex("[\\s().-]"), "")
        if (!value.matches(Regex("\\+?[0-9]+"))) return null
        if (!value.startsWith("+")) {
            val prefix = cc.toString()
            // Only for codes 1 and 52: "525512345678" (prefix plus 10 digits) gets a plus and is
            // parsed as international. Any other input is parsed as a national number for the
            // region.
            if ((prefix == "1" || prefix == "52") && value.length == prefix.length + 10 && value.startsWith(prefix)) {
                value = "+$value"
            }
        }
        return try {
            val parsed = util.parse(value, region)
            if (parsed.countryCode != cc || !util.isValidNumberForRegion(parsed, region)) null
            else util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164)
        } catch (_: NumberParseException) { null }
    }

    fun normalizeContact(raw: String, countryIso: String): String? {
        val value = raw.trim().replace(Regex("[\\s().-]"), "")
        if (!value.matches(Regex("\\+?[0-9]+"))) return null
        if (!value.startsWith("+")) return combineForRegion(value, countryIso)
        return try {
            val parsed = util.parse(value, "ZZ")
            if (!util.isValidNumber(parsed)) null else util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164)
        } catch (_: NumberParseException) { null }
    }
}
