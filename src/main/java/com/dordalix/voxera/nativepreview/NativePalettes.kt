/*
 * Fixed set of colour schemes with a lookup that falls back to the default when given an unknown
 * or null id.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.ui.graphics.Color

object NativePalettes {
    const val defaultId = "titanium_blue"
    /**
     * Arguments follow the constructor order: background, surface, primary, secondary, content.
     * Only the last two entries are light.
     */
    val all = listOf(
        NativePalette(defaultId, "Titanium Blue", Color(0xFF07121F), Color(0xFF11273A), Color(0xFF22BBAE), Color(0xFFE8C77B), Color(0xFFBDD6E7)),
        NativePalette("emerald_chrome", "Emerald Chrome", Color(0xFF071B1A), Color(0xFF133A32), Color(0xFF4ADEAE), Color(0xFFD9E6DD), Color(0xFFE0F9EC)),
        NativePalette("black_gold", "Black Gold Executive", Color(0xFF100E0B), Color(0xFF272118), Color(0xFFFFCF70), Color(0xFFE6B96C), Color(0xFFFFF2D8)),
        NativePalette("royal_purple", "Royal Purple", Color(0xFF130E25), Color(0xFF292142), Color(0xFFBB9CFF), Color(0xFFE9B7F7), Color(0xFFF0E8FF)),
        NativePalette("soft_ocean", "Soft Ocean", Color(0xFFF1F8FD), Color(0xFFE2EDF4), Color(0xFF146982), Color(0xFF80552B), Color(0xFF213B49), true),
        NativePalette("soft_lavender", "Soft Lavender", Color(0xFFF7F2FC), Color(0xFFECE3F6), Color(0xFF7951AD), Color(0xFF965E52), Color(0xFF3D3152), true)
    )
    /**
     * For example, get(null) or get("missing") finds no match and returns the titanium_blue entry.
     */
    fun get(id: String?) = all.firstOrNull { it.id == id } ?: all.first { it.id == defaultId }
}
