/*
 * Sums confirmed sync counts and rejects negatives or any sum past Int.MAX_VALUE; after one
 * retryNeeded call, result reports Unavailable instead of the count, with no way to clear it.
 */
package com.dordalix.voxera.nativepreview

class NativeV3BackgroundRetryPolicy {
  private var retryRequired = false
  private var confirmedCount = 0

  fun confirmed(count: Int) {
    require(count >= 0 && confirmedCount <= Int.MAX_VALUE - count) {
      "v3_invalid_sync_progress"
    }
    confirmedCount += count
  }

  fun retryNeeded() {
    retryRequired = true
  }

  fun result(): NativeOperation<Int> =
      if (retryRequired) {
        NativeOperation.Unavailable(
            "V3: sincronizacion parcial; hay operaciones pendientes de reintento."
        )
      } else {
        NativeOperation.Success(confirmedCount)
      }
}
