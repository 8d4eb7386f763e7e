/*
 * Keeps a first-run step counter in private shared preferences, clamped to 0 through DONE on both
 * read and write.
 */
package com.dordalix.voxera.nativepreview

import android.content.Context

object NativeFtueState {
    const val DONE = 3

    private const val FILE = "voxera_ftue_native_v2"

    fun step(context: Context): Int =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getInt("step", 0)
            .coerceIn(0, DONE)

    /**
     * commit writes synchronously and returns whether it succeeded; restart just stores step 0.
     */
    fun save(context: Context, value: Int): Boolean =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .putInt("step", value.coerceIn(0, DONE))
            .commit()

    fun restart(context: Context): Boolean = save(context, 0)
}
