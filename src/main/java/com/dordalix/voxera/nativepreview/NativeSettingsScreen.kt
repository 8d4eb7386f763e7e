/*
 * Renders the settings page from values the caller owns. The locale preference, palette id and
 * large-text flag come in as parameters, and every change goes out through a callback, so the
 * screen keeps no persistent state of its own. Palettes and languages become radio-style rows from
 * SettingsChoice, where a row is selected when its id or tag equals the passed value. The only
 * local state is whether the permissions section is expanded, and it resets when the screen leaves
 * composition.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * Settings: appearance (the six NativePalettes), language (stored by the caller under
 * locale_preference, which NativeBackgroundLocale reads), larger text, replaying the guide and the
 * Android permissions.
 */
@Composable
internal fun NativeSettingsScreen(
    localePreference: String,
    paletteId: String,
    largeText: Boolean,
    onLocale: (String) -> Unit,
    onPalette: (String) -> Unit,
    onLargeText: (Boolean) -> Unit,
    onReplayGuide: () -> Unit,
) {
    val locale = LocalVoxeraLocale.current
    var permissionsOpen by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(NativeLocaleText.text(locale, "appearance_title"), style = MaterialTheme.typography.titleLarge)
        Text(NativeLocaleText.text(locale, "palette_description"), style = MaterialTheme.typography.bodyMedium)
        // A palette id that matches no entry in NativePalettes.all leaves every palette row
        // unselected.
        NativePalettes.all.forEach { palette ->
            SettingsChoice(paletteId == palette.id, palette.name, { onPalette(palette.id) }) {
                Surface(Modifier.size(24.dp), shape = CircleShape, color = palette.primary) {}
            }
        }
        HorizontalDivider()
        Text(NativeLocaleText.text(locale, "language"), style = MaterialTheme.typography.titleLarge)
        Text(NativeLocaleText.text(locale, "language_description"), style = MaterialTheme.typography.bodyMedium)
        // The system row is selected when the preference equals NativeLocales.SYSTEM; explicit
        // languages are compared against each option's tag.
        SettingsChoice(localePreference == NativeLocales.SYSTEM, NativeLocaleText.text(locale, "system_language"), { onLocale(NativeLocales.SYSTEM) })
        NativeLocales.options.forEach { option ->
            SettingsChoice(localePreference == option.tag, option.nativeName, { onLocale(option.tag) })
        }
        HorizontalDivider()
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(NativeLocaleText.text(locale, "large_text"), style = MaterialTheme.typography.titleMedium)
                Text(NativeLocaleText.text(locale, "large_text_description"), style = MaterialTheme.typography.bodyMedium)
            }
            // The switch reflects only the passed flag, so it changes position once the caller
            // feeds back the new value.
            Switch(checked = largeText, onCheckedChange = onLargeText)
        }
        HorizontalDivider()
        OutlinedButton(onClick = onReplayGuide, modifier = Modifier.fillMaxWidth()) {
            Text(NativeLocaleText.text(locale, "replay_guide"))
        }
        OutlinedButton(onClick = { permissionsOpen = !permissionsOpen }, modifier = Modifier.fillMaxWidth()) {
            Text(NativeLocaleText.text(locale, "android_permissions"))
        }
        // The permission center is composed inline below the button, and only while the section is
        // expanded.
        if (permissionsOpen) NativePermissionCenterScreen()
    }
}

/**
 * The whole row is selectable with the radio role, so a tap anywhere calls onClick. The
 * RadioButton gets a null onClick, so it only displays the state.
 */
@Composable
private fun SettingsChoice(selected: Boolean, label: String, onClick: () -> Unit, swatch: @Composable () -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().selectable(selected = selected, role = Role.RadioButton, onClick = onClick).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Spacer(Modifier.width(12.dp))
        // The swatch defaults to empty, which leaves the two spacers side by side on the language
        // rows.
        swatch()
        Spacer(Modifier.width(12.dp))
        Text(label)
    }
}
