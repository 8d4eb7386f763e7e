/*
 * Shows a button labelled with the selected country's flag and dial code, or a globe when none is
 * chosen, which opens a dialog listing NativeCountries.all. Typing in the dialog's text field
 * narrows that list, and tapping a row hands the country to onSelect and closes the dialog. The
 * open flag and the query are remembered state, so they persist across recompositions.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun NativeCountrySelector(
    selected: NativeCountry?,
    language: String,
    onSelect: (NativeCountry) -> Unit
) {
    val openDialog = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    // Clearing the query before opening makes the dialog start with the full, unfiltered list.
    OutlinedButton(onClick = {
        query.value = ""
        openDialog.value = true
    }) {
        Text(
            selected?.let { "${it.flag} ${it.dial} ▾" } ?: "🌐 ▾"
        )
    }
    if (openDialog.value) {
        // Keyed on the query text, so the list is filtered again only when the text changes. For
        // example, " de " trims to "de" and keeps each country whose display name or iso contains
        // "de" in any case.
        val filtered = remember(query.value) {
            val q = query.value.trim()
            NativeCountries.all.filter {
                // A query that is empty or only spaces keeps every country.
                q.isBlank() ||
                    it.display.contains(q, ignoreCase = true) ||
                    it.iso.contains(q, ignoreCase = true) ||
                    it.dial.contains(q)
            }
        }
        AlertDialog(
            onDismissRequest = { openDialog.value = false },
            confirmButton = {
                TextButton(onClick = { openDialog.value = false }) {
                    // The OK button only closes the dialog; it never changes the selection.
                    Text(NativeCountryPickerText.text(language, "ok"))
                }
            },
            title = {
                Text(NativeOnboardingCopy.countryPrompt(language))
            },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    OutlinedTextField(
                        value = query.value,
                        onValueChange = { query.value = it.take(48) },
                        label = { Text(NativeOnboardingCopy.text(language, "mobileNumber")) },
                        singleLine = true
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    LazyColumn(modifier = Modifier.heightIn(max = 390.dp)) {
                        // Rows are keyed by iso, so the list needs iso codes to be unique.
                        items(filtered, key = { it.iso }) { country ->
                            Text(
                                NativeCountryPickerText.countryRow(country),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // The chosen country is reported before the dialog is
                                        // closed.
                                        onSelect(country)
                                        openDialog.value = false
                                    }
                                    .padding(horizontal = 4.dp, vertical = 12.dp)
                            )
                        }
                    }
                }
            }
        )
    }
}
