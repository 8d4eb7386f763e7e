package com.dordalix.voxera.nativepreview

import android.content.Context
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl

/**
 * Gives this test's app its own WorkManager, as the manifest's androidx.startup provider does on a
 * phone (Robolectric starts no providers); [dropAppWorkManager] removes it after the test, so
 * later tests start without one.
 */
fun useAppWorkManager(context: Context) =
    WorkManagerImpl.setDelegate(WorkManagerImpl(context.applicationContext, Configuration.Builder().build()))

fun dropAppWorkManager() = WorkManagerImpl.setDelegate(null)
