package com.dordalix.voxera.nativepreview

import android.location.Location
import androidx.core.util.Consumer
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

// Resumes the waiting coroutine with the received location, unless it has already completed or been cancelled.
class ContinuationLocationConsumer(private val continuation: CancellableContinuation<Location?>): Consumer<Location?> { override fun accept(value: Location?) { if (continuation.isActive) continuation.resume(value) } }
