/*
 * Reads the stored locale preference, defaulting to "system" when absent, and resolves it with
 * NativeLocales against the JVM's default language tag.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context
import java.util.Locale

internal object NativeBackgroundLocale {
    fun resolve(context: Context): String {
        val preference = context
            .getSharedPreferences("voxera_native_qa_ui", Context.MODE_PRIVATE)
            .getString("locale_preference", "system")
            ?: "system"
        return NativeLocales.resolve(preference, Locale.getDefault().toLanguageTag())
    }
}
