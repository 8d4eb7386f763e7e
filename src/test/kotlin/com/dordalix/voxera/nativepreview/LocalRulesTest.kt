/*
 * Checks the local rules that run without a backend: link assessment, SMS risk and category
 * heuristics, turning a phone number into E.164 form for a region, and the saved guide step. Each
 * test calls the object under test directly and asserts what it returns. Only the guide test needs
 * an Android context, which Robolectric supplies, and it expects a fresh preferences store to read
 * step 0.
 */
package com.dordalix.voxera.nativepreview

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The local rules that sign-in, the SMS screens, the link check and the guide rest on. */
@RunWith(RobolectricTestRunner::class)
class LocalRulesTest {
    @Test
    fun linkCheckFlagsAndRefuses() {
        val plain = LinkSafety.assess("https://example.com/a")
        assertTrue(plain.safeToPreview)
        assertTrue(plain.warnings.isEmpty())
        val ip = LinkSafety.assess("http://192.168.0.1/login")
        assertTrue(ip.safeToPreview)
        // A plain http link to a bare private IP is still previewable, but the test expects
        // exactly two warnings, so adding or removing a warning rule changes this count.
        assertEquals(2, ip.warnings.size)
        // Credentials in the authority, and a javascript: scheme, make the link unpreviewable
        // instead of only raising a warning.
        assertFalse(LinkSafety.assess("https://user:pw@bank.example/").safeToPreview)
        assertFalse(LinkSafety.assess("javascript:alert(1)").safeToPreview)
    }

    @Test
    fun smsRiskAndCategory() {
        val scam = "URGENTE: tu cuenta BBVA fue bloqueada, comparte tu código de verificación y haz un depósito"
        assertEquals("high", NativeScamRules.risk(scam))
        assertEquals("fraud", NativeSmsClassifier.category(scam))
        assertEquals("otp", NativeSmsClassifier.category("Tu código de verificación es 482913"))
        assertEquals("low", NativeScamRules.risk("Nos vemos mañana a las 5"))
    }

    @Test
    fun phoneNumberToE164() {
        // The region code is matched in either case ("mx" or "MX"). A spaced national number and
        // one that already carries the 52 prefix both give the same +52 result.
        assertEquals("+525512345678", NativePhoneInput.combineForRegion("55 1234 5678", "mx"))
        assertEquals("+525512345678", NativePhoneInput.combineForRegion("525512345678", "MX"))
        // Input with letters and a number too short for the region both give null, never a partial
        // number.
        assertNull(NativePhoneInput.combineForRegion("12ab", "MX"))
        assertNull(NativePhoneInput.combineForRegion("5512", "MX"))
    }

    @Test
    fun guideStepIsClamped() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        assertEquals(0, NativeFtueState.step(context))
        // Saving 9, past the last step, reads back as DONE, so step() clamps the stored value;
        // restart() sets it back to 0.
        NativeFtueState.save(context, 9)
        assertEquals(NativeFtueState.DONE, NativeFtueState.step(context))
        NativeFtueState.restart(context)
        assertEquals(0, NativeFtueState.step(context))
    }
}
