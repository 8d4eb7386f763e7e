/*
 * Sets up the default push registration at process start, and swallows any exception so startup
 * goes on.
 */
package com.dordalix.voxera.nativepreview

import android.app.Application

class NativeVoxeraApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        runCatching { NativePushRegistration.ensureDefault(applicationContext) }
    }
}
