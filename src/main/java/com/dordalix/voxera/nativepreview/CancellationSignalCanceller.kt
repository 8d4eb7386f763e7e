package com.dordalix.voxera.nativepreview

import android.os.CancellationSignal

// Cancels the pending location request when the waiting coroutine is cancelled.
class CancellationSignalCanceller(private val cancellationSignal: CancellationSignal): (Throwable?) -> Unit { override fun invoke(throwable: Throwable?) { cancellationSignal.cancel() } }
