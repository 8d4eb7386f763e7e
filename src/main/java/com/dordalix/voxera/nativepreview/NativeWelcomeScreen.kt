package com.dordalix.voxera.nativepreview

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** The label key of NativeOnboardingCopy for each of its supported language choices. */
private val languageKeys = mapOf(
    "system" to "languageSystem", "en" to "languageEnglish", "es" to "languageSpanish",
    "fr" to "languageFrench", "de" to "languageGerman", "it" to "languageItalian",
    "pt" to "languagePortuguese", "ja" to "languageJapanese", "zh" to "languageChinese",
    "ar" to "languageArabic",
)

/**
 * The first screen of a fresh install: the animated globe, the welcome texts of
 * NativeOnboardingCopy in the onboarding language (stored under onboarding_language, which
 * NativeOnboardingCopy.preferredTag and the sign-in screen read), and the two ways on.
 */
@Composable
internal fun NativeWelcomeScreen(onStart: () -> Unit, onExistingAccount: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember(context) { context.getSharedPreferences(NATIVE_UI_PREFERENCES, Context.MODE_PRIVATE) }
    var language by remember { mutableStateOf(NativeOnboardingCopy.preferredTag(context)) }
    var choosing by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        NativeAnimatedGlobe()
        Text(
            NativeOnboardingCopy.text(language, "welcomeTitle"),
            style = MaterialTheme.typography.headlineMedium,
            textAlign = TextAlign.Center,
        )
        Text(NativeOnboardingCopy.text(language, "onboardingE2ee"), textAlign = TextAlign.Center)
        Text(NativeOnboardingCopy.text(language, "onboardingCallerId"), textAlign = TextAlign.Center)
        Text(NativeOnboardingCopy.text(language, "onboardingControl"), textAlign = TextAlign.Center)
        Box {
            TextButton(onClick = { choosing = true }) {
                Text(
                    NativeOnboardingCopy.text(language, "languageTitle") + ": " +
                        NativeOnboardingCopy.languageName(language, languageKeys[language] ?: "languageSystem")
                )
            }
            DropdownMenu(expanded = choosing, onDismissRequest = { choosing = false }) {
                NativeOnboardingCopy.supported.forEach { tag ->
                    DropdownMenuItem(
                        text = { Text(NativeOnboardingCopy.languageName(language, languageKeys.getValue(tag))) },
                        onClick = {
                            language = tag
                            prefs.edit().putString("onboarding_language", tag).apply()
                            choosing = false
                        },
                    )
                }
            }
        }
        Button(onClick = onStart, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)) {
            Text(NativeOnboardingCopy.text(language, "welcomeStart"))
        }
        OutlinedButton(onClick = onExistingAccount, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)) {
            Text(NativeOnboardingCopy.text(language, "welcomeExisting"))
        }
    }
}
